package com.valmeza.livingdetection.camera;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * 摄像头状态与预览帧回调（除 onCameraClosed 外均在摄像头后台线程回调）
 */
public interface CameraListener {

    /**
     * 摄像头已打开
     *
     * @param camera             摄像头设备
     * @param cameraId           摄像头 id
     * @param previewSize        选定的预览尺寸（传感器方向，宽 >= 高）
     * @param displayOrientation 预览画面需要旋转的角度
     * @param isMirror           是否镜像（前置摄像头）
     */
    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    /** 摄像头已关闭 */
    void onCameraClosed();

    /** 摄像头出错 */
    void onCameraError(Exception e);

    /**
     * 预览帧
     *
     * @param nv21   NV21 数据
     * @param width  帧宽度
     * @param height 帧高度
     */
    void onImageData(byte[] nv21, int width, int height);
}
