/*
 * Drives a camera2 device for preview and frame capture. start() makes a background HandlerThread,
 * registers as the TextureView's listener and, once the surface exists, openCamera picks the
 * camera, orientation and preview size and opens it there. The state callback then creates a
 * session that feeds both the preview surface and a YUV ImageReader, and each image is converted
 * to NV21 and handed to the CameraListener. When EsLivingDetectionManager's static recording flag
 * is set, opening also starts the shared VideoEncoder/MediaUtil recording, and stop() finishes it,
 * may queue an upload and sets the static isFileFinished. mStateLock guards the camera objects and
 * thread, mRecordLock guards recording state, and the volatile mStarted and mPaused flags are read
 * without a lock on the camera thread.
 */
package com.valmeza.livingdetection.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.EsVideoManager;
import com.valmeza.livingdetection.util.FileUploadUtil;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.videorecorder.AudioEncoder;
import com.valmeza.livingdetection.videorecorder.EncoderParams;
import com.valmeza.livingdetection.videorecorder.MediaUtil;
import com.valmeza.livingdetection.videorecorder.VideoEncoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 封装：在后台线程打开摄像头，预览到 TextureView，同时通过 ImageReader 读取
 * YUV_420_888 帧转为 NV21 回调；开启录像时每帧同时交给 VideoEncoder 写入 MP4。
 */
public class CameraHelper implements TextureView.SurfaceTextureListener {

    // 期望的预览尺寸
    private static final int PREFERRED_WIDTH = 640;
    /**
     * Together with PREFERRED_WIDTH, this is both the target and the fallback size for
     * choosePreviewSize.
     */
    private static final int PREFERRED_HEIGHT = 480;
    // 录像帧率
    private static final int RECORD_FRAME_RATE = 15;

    /** 录像文件是否已写完（FileUploadUtil 上传前等待此标志） */
    public static volatile boolean isFileFinished = false;

    private final Context mContext;
    private final TextureView mTextureView;
    private final CameraListener mCameraListener;
    private final String mSpecificCameraId;
    /**
     * Either a Surface.ROTATION_* constant (0 to 3) or a value already in degrees;
     * displayOrientation tells them apart.
     */
    private final int mRotation;

    /**
     * Guards mCameraDevice, mCaptureSession, mImageReader, mPreviewSurface, mPreviewRequest, the
     * thread and handler, and mOpenRequested across the caller's and camera threads.
     */
    private final Object mStateLock = new Object();
    /**
     * Frame encoding and the start and stop of recording all take this lock, so no frame reaches
     * VideoEncoder while stopRecording is tearing it down.
     */
    private final Object mRecordLock = new Object();

    /**
     * A new thread for each start(). It runs the open task, the device and session callbacks and
     * the image listener, and stop() quits it.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private String mCameraId;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest mPreviewRequest;
    private ImageReader mImageReader;
    private Surface mPreviewSurface;
    /**
     * Written on the background thread in openCamera and then used for the texture buffer, the
     * ImageReader and the recording size.
     */
    private Size mPreviewSize;
    private boolean mIsFront;
    /**
     * Computed from the sensor orientation and mRotation, and passed to the listener in
     * onCameraOpened.
     */
    private int mDisplayOrientation;

    // start() 到 stop() 之间为 true
    private volatile boolean mStarted = false;
    // 已发起打开摄像头
    private boolean mOpenRequested = false;
    // 暂停预览时忽略帧
    private volatile boolean mPaused = false;

    // 录像状态（受 mRecordLock 保护）
    private boolean mRecording = false;
    /**
     * The recording size is fixed when recording starts; frames of any other size are not encoded.
     */
    private int mRecordWidth;
    private int mRecordHeight;

    /**
     * Reached only through Builder.build(), which guarantees a context and a preview view.
     */
    private CameraHelper(Builder builder) {
        mContext = builder.context;
        mTextureView = builder.previewView;
        mCameraListener = builder.cameraListener;
        mSpecificCameraId = builder.specificCameraId;
        mRotation = builder.rotation;
    }

    /**
     * 指定 id 的摄像头是否存在
     */
    public static boolean isCameraCanUse(Context context, String id) {
        // True only when the id appears in the current camera list; a null argument, a missing
        // service or any exception gives false.
        if (context == null || id == null) {
            return false;
        }
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return false;
            }
            for (String cameraId : manager.getCameraIdList()) {
                if (id.equals(cameraId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            MyLog.error("获取摄像头列表失败：" + e.getMessage());
        }
        return false;
    }

    /**
     * 启动：预览画面就绪后在后台线程打开摄像头；重复调用无效
     */
    public void start() {
        // Under the lock, a second start() while running is ignored. A fresh start resets the
        // pause and open flags and gets its own thread and handler.
        synchronized (mStateLock) {
            if (mStarted) {
                MyLog.debug("摄像头已启动，忽略重复启动");
                return;
            }
            mStarted = true;
            mPaused = false;
            mOpenRequested = false;
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
        // The listener is registered before the availability check, so a surface that appears
        // later still triggers openCamera. When both paths fire, the mOpenRequested flag lets only
        // one of them open the camera.
        mTextureView.setSurfaceTextureListener(this);
        if (mTextureView.isAvailable()) {
            openCamera();
        } else {
            MyLog.debug("预览画面未就绪，等待 SurfaceTexture");
        }
    }

    /**
     * 停止：结束录像，关闭会话、摄像头、ImageReader 与后台线程；可重复调用
     */
    public void stop() {
        // mStarted is cleared first, under the lock, so a posted open task, a late onOpened or a
        // late onConfigured sees false and closes whatever it receives.
        HandlerThread thread;
        synchronized (mStateLock) {
            if (!mStarted) {
                return;
            }
            mStarted = false;
        }
        MyLog.debug("关闭摄像头");
        // Recording ends before the device closes; because stopRecording takes mRecordLock, it
        // also waits for any frame that is being encoded at that moment.
        stopRecording();
        synchronized (mStateLock) {
            try {
                // Closes the session, device, reader and surface in that order. An exception is
                // logged, and every reference is cleared regardless.
                if (mCaptureSession != null) {
                    mCaptureSession.close();
                }
                if (mCameraDevice != null) {
                    mCameraDevice.close();
                }
                if (mImageReader != null) {
                    mImageReader.close();
                }
                if (mPreviewSurface != null) {
                    mPreviewSurface.release();
                }
            } catch (Exception e) {
                MyLog.error("关闭摄像头出错：" + e.getMessage());
            }
            mCaptureSession = null;
            mCameraDevice = null;
            mImageReader = null;
            mPreviewSurface = null;
            mPreviewRequest = null;
            // The thread is taken under the lock but quit and joined outside it, so callbacks that
            // need mStateLock can finish while stop() waits.
            thread = mBackgroundThread;
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        if (thread != null) {
            // quitSafely lets messages already queued run first; the join below waits at most one
            // second.
            thread.quitSafely();
            // 在摄像头线程内调用（如检测完成回调中）时不能等待自身
            if (thread != Thread.currentThread()) {
                try {
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The listener is told of the close on every stop() that gets past the started check, even
        // if the camera never opened.
        if (mCameraListener != null) {
            mCameraListener.onCameraClosed();
        }
    }

    /**
     * 暂停预览：停止重复请求，期间到达的帧被忽略
     */
    public void pausePreview() {
        // The flag is set before the lock is taken, so the image thread starts dropping frames at
        // once. Without a session yet, onConfigured sees the flag and skips the repeating request.
        mPaused = true;
        synchronized (mStateLock) {
            if (mCaptureSession != null) {
                try {
                    mCaptureSession.stopRepeating();
                } catch (Exception e) {
                    MyLog.error("暂停预览失败：" + e.getMessage());
                }
            }
        }
        MyLog.debug("暂停预览");
    }

    /**
     * 恢复预览
     */
    public void resumePreview() {
        // Before a session exists only the flag changes, and onConfigured then starts the
        // repeating request itself.
        mPaused = false;
        synchronized (mStateLock) {
            if (mCaptureSession != null && mPreviewRequest != null) {
                try {
                    mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
                } catch (Exception e) {
                    MyLog.error("恢复预览失败：" + e.getMessage());
                }
            }
        }
        MyLog.debug("恢复预览");
    }

    /**
     * 在后台线程读取摄像头参数、选择预览尺寸并打开摄像头
     */
    private void openCamera() {
        // The camera is opened at most once per start(); the handler is read under the lock
        // because stop() nulls it.
        Handler handler;
        synchronized (mStateLock) {
            if (!mStarted || mOpenRequested) {
                return;
            }
            mOpenRequested = true;
            handler = mBackgroundHandler;
        }
        handler.post(() -> {
            // Checked again on the camera thread, because stop() may run between posting and
            // running this task.
            if (!mStarted) {
                return;
            }
            try {
                CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                mCameraId = chooseCameraId(manager);
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                mIsFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                mDisplayOrientation = displayOrientation(sensorOrientation == null ? 0 : sensorOrientation);
                mPreviewSize = choosePreviewSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
                MyLog.debug("打开摄像头 id=" + mCameraId + "，预览尺寸=" + mPreviewSize + "，旋转=" + mDisplayOrientation);
                // Device callbacks arrive on the same background handler, one after another with
                // the open task.
                manager.openCamera(mCameraId, mStateCallback, handler);
            } catch (CameraAccessException | RuntimeException e) {
                MyLog.error("打开摄像头失败：" + e.getMessage());
                if (mCameraListener != null) {
                    mCameraListener.onCameraError(e);
                }
            }
        });
    }

    /**
     * Returns the requested id only if it exists, otherwise the first front-facing camera,
     * otherwise the first id. An empty list throws.
     */
    private String chooseCameraId(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        if (mSpecificCameraId != null && Arrays.asList(ids).contains(mSpecificCameraId)) {
            return mSpecificCameraId;
        }
        // 未指定时优先前置摄像头
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }
        if (ids.length == 0) {
            throw new IllegalStateException("没有可用的摄像头");
        }
        return ids[0];
    }

    /**
     * 从 SurfaceTexture 支持的输出尺寸中选最接近 640x480 的；没有尺寸表时用 640x480
     */
    private static Size choosePreviewSize(StreamConfigurationMap map) {
        // Scores each size by |w-640| + |h-480|: 640x480 scores 0, 720x480 scores 80 and 1280x720
        // scores 880. On a tie the earlier size wins.
        Size best = new Size(PREFERRED_WIDTH, PREFERRED_HEIGHT);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            return best;
        }
        int bestScore = Integer.MAX_VALUE;
        for (Size size : sizes) {
            int score = Math.abs(size.getWidth() - PREFERRED_WIDTH) + Math.abs(size.getHeight() - PREFERRED_HEIGHT);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    /**
     * 根据传感器方向与屏幕旋转计算预览画面需要旋转的角度
     */
    private int displayOrientation(int sensorOrientation) {
        // rotation 为 Surface.ROTATION_* 时换算为角度
        int degrees = mRotation <= Surface.ROTATION_270 ? mRotation * 90 : mRotation;
        // For example, a front camera with sensor 270 and rotation 0 gives (360 - 270) % 360 = 90,
        // and a back camera with sensor 90 and ROTATION_90 gives 0.
        if (mIsFront) {
            return (360 - (sensorOrientation + degrees) % 360) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Runs on the background handler passed to openCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (mStateLock) {
                // A device that opens after stop() is closed at once and never stored.
                if (!mStarted) {
                    camera.close();
                    return;
                }
                mCameraDevice = camera;
            }
            MyLog.debug("摄像头已打开");
            try {
                // If session setup fails, the error goes to the listener, and neither
                // onCameraOpened nor recording happens.
                createPreviewSession();
            } catch (Exception e) {
                MyLog.error("创建预览会话失败：" + e.getMessage());
                if (mCameraListener != null) {
                    mCameraListener.onCameraError(e);
                }
                return;
            }
            if (mCameraListener != null) {
                // Called once the session has been requested, which may be before onConfigured
                // runs.
                mCameraListener.onCameraOpened(camera, mCameraId, mPreviewSize, mDisplayOrientation, mIsFront);
            }
            // Recording starts after the listener is notified and uses the preview size chosen in
            // openCamera.
            startRecording();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            MyLog.warn("摄像头连接断开");
            camera.close();
            synchronized (mStateLock) {
                // The field is cleared only if it still holds this device, so a late callback
                // cannot wipe a newer one. The session and reader stay until stop().
                if (mCameraDevice == camera) {
                    mCameraDevice = null;
                }
            }
            if (mCameraListener != null) {
                mCameraListener.onCameraClosed();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            MyLog.error("摄像头出错，错误码：" + error);
            camera.close();
            synchronized (mStateLock) {
                if (mCameraDevice == camera) {
                    mCameraDevice = null;
                }
            }
            if (mCameraListener != null) {
                mCameraListener.onCameraError(new Exception("摄像头出错，错误码：" + error));
            }
        }
    };

    /**
     * Runs under mStateLock. The texture buffer is sized to the preview so that the preview
     * surface and the ImageReader get frames of the same size from one repeating request. The
     * reader holds at most 2 images.
     */
    @SuppressWarnings("deprecation")
    private void createPreviewSession() throws CameraAccessException {
        synchronized (mStateLock) {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            if (texture == null) {
                throw new IllegalStateException("预览 SurfaceTexture 不可用");
            }
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewSurface = new Surface(texture);
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            builder.addTarget(mImageReader.getSurface());
            mPreviewRequest = builder.build();
            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    mSessionCallback, mBackgroundHandler);
        }
    }

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            synchronized (mStateLock) {
                // A session that arrives after stop() or after the device was lost is closed
                // rather than kept.
                if (!mStarted || mCameraDevice == null) {
                    session.close();
                    return;
                }
                mCaptureSession = session;
                // While paused the session is still stored, so resumePreview can start the
                // repeating request later.
                if (mPaused) {
                    return;
                }
                try {
                    session.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
                    MyLog.debug("预览已开始");
                } catch (Exception e) {
                    MyLog.error("开始预览失败：" + e.getMessage());
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            MyLog.error("预览会话配置失败");
            if (mCameraListener != null) {
                mCameraListener.onCameraError(new Exception("预览会话配置失败"));
            }
        }
    };

    /**
     * acquireLatestImage returns the newest frame and drops older ones. Closing the image in
     * finally returns its slot, and without that the 2-image reader would stop giving frames.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = reader -> {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image != null) {
                onImageAvailable(image);
            }
        } catch (Exception e) {
            MyLog.error("读取预览帧失败：" + e.getMessage());
        } finally {
            if (image != null) {
                image.close();
            }
        }
    };

    /**
     * 处理一帧 YUV_420_888 图像：转为 NV21，录像时先交给视频编码器，再回调监听者
     */
    void onImageAvailable(Image image) {
        // Package-private; it ignores frames after stop() or while paused.
        if (!mStarted || mPaused) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The conversion runs outside mRecordLock, so only the encode call is serialized with
        // recording changes.
        byte[] nv21 = yuv420ToNV21(image);
        synchronized (mRecordLock) {
            if (mRecording) {
                // The size check keeps the encoder fed only frames of the size it was set up for.
                if (width == mRecordWidth && height == mRecordHeight) {
                    // 前置摄像头向左旋转，后置向右旋转
                    VideoEncoder.getInstance().encoderH264(nv21, mIsFront ? 1 : 0);
                } else {
                    MyLog.warn("帧尺寸 " + width + "x" + height + " 与录像尺寸不一致，跳过录像");
                }
            }
        }
        if (mCameraListener != null) {
            // The listener gets the same array that was just passed to the encoder, on the camera
            // thread and outside both locks.
            mCameraListener.onImageData(nv21, width, height);
        }
    }

    /**
     * YUV_420_888 -> NV21（YYYY... VUVU...），按各平面的 rowStride / pixelStride 取数据
     */
    private static byte[] yuv420ToNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // The output is w*h luma bytes plus a V,U pair per 2x2 block; 640x480 gives 307200 +
        // 153600 = 460800 bytes, and odd edges lose their last chroma column or row.
        byte[] nv21 = new byte[width * height + 2 * (width / 2) * (height / 2)];

        // Y
        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            int base = row * yRowStride;
            // With a pixel stride of 1, each row is copied in bulk from a duplicate so the plane
            // buffer's own position stays unchanged; rowStride skips any padding at the end of a
            // row.
            if (yPixelStride == 1) {
                ByteBuffer line = yBuffer.duplicate();
                line.position(base);
                line.get(nv21, pos, width);
                pos += width;
            } else {
                for (int col = 0; col < width; col++) {
                    nv21[pos++] = yBuffer.get(base + col * yPixelStride);
                }
            }
        }

        // VU 交错
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();
        // Reads use absolute indexes with each plane's own strides, so both planar (pixel stride
        // 1) and interleaved (pixel stride 2) chroma layouts come out as V then U.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                nv21[pos++] = vBuffer.get(row * vRowStride + col * vPixelStride);
                nv21[pos++] = uBuffer.get(row * uRowStride + col * uPixelStride);
            }
        }
        return nv21;
    }

    /**
     * 开启录像时：准备 MP4 文件与视频（及音频）编码器
     */
    private void startRecording() {
        // Does nothing unless the static recorder flag is set; the flag is read when the camera
        // opens.
        if (!EsLivingDetectionManager.s_isOpenVideoRecorder) {
            return;
        }
        synchronized (mRecordLock) {
            if (mRecording) {
                return;
            }
            try {
                // Earlier videos are removed before the new file path is set when the manager asks
                // for it.
                if (EsLivingDetectionManager.s_isDeleteVideoInNextAuth) {
                    EsVideoManager.RemoveAllLDTVideo(mContext);
                }
                MediaUtil mediaUtil = MediaUtil.getDefault();
                // The file path is derived from the current token held in
                // EsLivingDetectionManager.
                mediaUtil.setPath(EsVideoManager.getLivingDetectVideoPath(mContext, EsLivingDetectionManager.__currentToken));
                mediaUtil.initMuxer();
                int width = mPreviewSize.getWidth();
                int height = mPreviewSize.getHeight();
                // The bit rate is width x height x 3, so 640x480 gives 921,600 bit/s at 15 fps.
                VideoEncoder.getInstance()
                        .setEncoderParams(new EncoderParams(width, height, width * height * 3, RECORD_FRAME_RATE))
                        .StartEncodeH264Data();
                // isFileFinished is cleared before mRecording becomes true and set again only in
                // stopRecording.
                isFileFinished = false;
                if (mediaUtil.isAudioEnabled()) {
                    AudioEncoder.getInstance().startEncodeAacData();
                }
                mRecordWidth = width;
                mRecordHeight = height;
                mRecording = true;
                MyLog.debug("开始录像：" + mediaUtil.getPath());
            } catch (Exception e) {
                MyLog.error("开始录像失败：" + e.getMessage());
            }
        }
    }

    /**
     * 结束录像：停止编码器、写完 MP4，需要时交给上传，最后标记文件完成
     */
    private void stopRecording() {
        // Only the first stop after a successful start does anything; mRecording is cleared first
        // under the lock, so no frame is encoded after this point.
        synchronized (mRecordLock) {
            if (!mRecording) {
                return;
            }
            mRecording = false;
            MediaUtil mediaUtil = MediaUtil.getDefault();
            String path = mediaUtil.getPath();
            // The audio flag is read before MediaUtil is released and written back to the default
            // instance afterwards, so the setting carries over to the next recording.
            boolean audioEnabled = mediaUtil.isAudioEnabled();
            try {
                VideoEncoder.getInstance().stopEncodeH264();
                if (audioEnabled) {
                    AudioEncoder.getInstance().stopEncodeAac();
                }
                VideoEncoder.getInstance().releaseEncoder();
                mediaUtil.stopMuxer();
                mediaUtil.releaseMuxer();
                // 丢弃本次的轨道状态，下次录像重新添加轨道
                mediaUtil.release();
                MediaUtil.getDefault().setAudioEnabled(audioEnabled);
                MyLog.debug("录像结束：" + path);
            } catch (Exception e) {
                MyLog.error("结束录像失败：" + e.getMessage());
            }
            // The upload is queued only when a non-empty policy exists, and it runs
            // asynchronously.
            String ossPolicy = EsLivingDetectionManager.__ossPolicy;
            if (ossPolicy != null && !ossPolicy.isEmpty()) {
                FileUploadUtil.uploadFileAsync(path, ossPolicy);
            }
            // Set even when stopping threw, so a waiting upload is never blocked forever.
            isFileFinished = true;
        }
    }

    // ---------------- TextureView.SurfaceTextureListener ----------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        MyLog.debug("预览画面就绪 " + width + "x" + height);
        // Does nothing if start() has not been called or the camera was already requested.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The listener and camera id are optional, since every listener call checks for null. Rotation
     * defaults to 0.
     */
    public static final class Builder {
        private CameraListener cameraListener;
        private String specificCameraId;
        private Context context;
        private TextureView previewView;
        private int rotation;

        public Builder cameraListener(CameraListener listener) {
            this.cameraListener = listener;
            return this;
        }

        public Builder specificCameraId(String id) {
            this.specificCameraId = id;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder previewOn(TextureView view) {
            this.previewView = view;
            return this;
        }

        /** 屏幕旋转（Surface.ROTATION_*） */
        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public CameraHelper build() {
            if (context == null || previewView == null) {
                throw new IllegalStateException("context 与 previewOn 必须设置");
            }
            return new CameraHelper(this);
        }
    }
}
