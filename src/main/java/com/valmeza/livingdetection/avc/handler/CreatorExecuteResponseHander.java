/*
 * Callback for a video job: result, progress or failure message.
 */
package com.valmeza.livingdetection.avc.handler;

/**
 * 视频生成任务的结果回调（均在主线程回调）
 */
public interface CreatorExecuteResponseHander<T> {

    void onSuccess(T result);

    void onProgress(int progress);

    void onFailure(String msg);
}
