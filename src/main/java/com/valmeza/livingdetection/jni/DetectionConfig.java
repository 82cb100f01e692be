/*
 * Plain holder of detection settings; sg_livingTypeList starts at 0 and the other two at -1.
 */
package com.valmeza.livingdetection.jni;

/**
 * 从token中解析出的检测配置，由native层创建并赋值；-1 表示token未设置
 */
public class DetectionConfig {
    public int sg_livingTypeList;
    public int isUploadVideo = -1;
    public int isUseStrictMode = -1;

    public DetectionConfig() {
    }
}
