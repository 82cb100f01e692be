package com.valmeza.livingdetection.avc;

/**
 * 编码进度回调
 */
public interface Processable {

    /**
     * @param progress 进度百分比 0..100
     */
    void onProcess(int progress);
}
