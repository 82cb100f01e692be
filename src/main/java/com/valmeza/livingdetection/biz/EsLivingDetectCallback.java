/*
 * Single-method listener that receives the finished detection result.
 */
package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;

/**
 * 活体检测结束回调
 */
public interface EsLivingDetectCallback {
    void onFinish(EsLivingDetectResult result);
}
