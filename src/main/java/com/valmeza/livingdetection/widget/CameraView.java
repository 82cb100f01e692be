/*
 * Hosts the face-capture screen: a round camera preview with a mask, a progress ring, a face
 * outline that fades in and out, and a spinning waiting image. initCamera builds and starts a
 * CameraHelper that reports back to this view as its CameraListener; each callback is passed on to
 * the parent listener. When the camera opens, the preview size is used to resize every overlay and
 * to create the animators. Pause and resume also pause and resume the shared video encoder, and
 * the audio encoder when audio is enabled.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.videorecorder.AudioEncoder;
import com.valmeza.livingdetection.videorecorder.MediaUtil;
import com.valmeza.livingdetection.videorecorder.VideoEncoder;
import com.ifaa.esfaceauth.R;

public class CameraView extends RelativeLayout implements CameraListener {

	private Context mContext;

	private RoundTextureView mCameraTextureView;
	private XCRoundImageView mWaitProgressImageView;
	private CircularProgressView mCircleProgressView;
	private RoundMaskView mRoundMaskView;

	private ImageView mFaceOutLineView;
	private ObjectAnimator mShowFaceOutlineAni;
	private ObjectAnimator mHideFaceOutlineAni;
	private ObjectAnimator mShowCircleProgressAni;

	private CameraHelper mCameraHelper;

	/**
	 * Starts true, so the first showFaceImage call does nothing; only a hideFaceImage call arms
	 * the next fade-in.
	 */
	private boolean mIsFaceOutLineShow = true;

	private boolean mIsOpenCamera;


	private CameraListener mParentCameraListener;

	public CameraView(Context context) {
        super(context);
    }

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.camera_view_layout, this);
		mCameraTextureView = findViewById(R.id.texture_preview);
		mCircleProgressView =  findViewById(R.id.m_CircularProgressView);
		mRoundMaskView = findViewById(R.id.m_roundMaskView);
		mFaceOutLineView = findViewById(R.id.face_outline_mask);
		mWaitProgressImageView = findViewById(R.id.wait_progress);

		// 初始大小
		ViewGroup.LayoutParams lp = mCameraTextureView.getLayoutParams();
		DisplayMetrics disp = this.getResources().getDisplayMetrics();
		// Example: a 1920 px tall display gives a 1280 px square, and the height is then halved to
		// 640, so the overlays start at 1280 x 640 until the camera reports its size.
		lp.height = disp.heightPixels * 2 / 3;
		lp.width =  lp.height;
		lp.height = (int)(lp.height * 0.5f);
		mCircleProgressView.setLayoutParams(lp);
		mFaceOutLineView.setLayoutParams(lp);
	}

	/**
	 * 适配页面
	 */
	private void adjustViewSize(int cameraWidth, int cameraHeight) {
		// 父布局宽度的2/3
		ViewGroup parent = (ViewGroup)mCameraTextureView.getParent();
		int textureWidth = parent.getWidth();
		ViewGroup.LayoutParams layoutParams = mCameraTextureView.getLayoutParams();
		layoutParams.height = layoutParams.width = textureWidth * 2 / 3;

		// 适配摄像头尺寸 高度
		layoutParams.height = (int) (layoutParams.height * ( (float)cameraHeight / cameraWidth));
		mCameraTextureView.setLayoutParams(layoutParams);
		mRoundMaskView.setLayoutParams(layoutParams);
		mCircleProgressView.setLayoutParams(layoutParams);
		mRoundMaskView.turnRound();

		mFaceOutLineView.setLayoutParams(layoutParams);

		mWaitProgressImageView.setLayoutParams(layoutParams);
		mWaitProgressImageView.turnRound();

		mShowFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView,"alpha",0f,1.0f);
		mHideFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView,"alpha", 1.0f,0f);
		mShowFaceOutlineAni.setDuration(500);
		mHideFaceOutlineAni.setDuration(500);

		// Turns the waiting image a full 360 degrees each second at constant speed and repeats
		// until stopped.
		mShowCircleProgressAni = ObjectAnimator.ofFloat(mWaitProgressImageView,"rotation", 0f, 360f);
		mShowCircleProgressAni.setInterpolator(new LinearInterpolator());
		mShowCircleProgressAni.setRepeatCount(ValueAnimator.INFINITE);
		mShowCircleProgressAni.setDuration(1000);

	}

	/**
	 * 初始化摄像头
	 */
	public OPEN_CAMERA_STATE initCamera(String cameraId, CameraListener parentCameraListener, int rotation) {
		MyLog.debug("CameraView initCamera");
		boolean cameraCanUse = false;
		try {
			cameraCanUse = CameraHelper.isCameraCanUse(mContext, cameraId);
			MyLog.debug("cameraCanUse ： "+cameraCanUse);
			if(!cameraCanUse) {
				return OPEN_CAMERA_STATE.NO_CAMERA;
			}
			mParentCameraListener = parentCameraListener;
			mCameraHelper = new CameraHelper.Builder()
					.cameraListener(this)
					.specificCameraId(cameraId)
					.context(mContext)
					.previewOn(mCameraTextureView)
					.rotation(rotation)
					.build();
			MyLog.debug("即将打开摄像头");
			mCameraHelper.start();
			mIsOpenCamera = true;
			return OPEN_CAMERA_STATE.SUCCESS;
		} catch (Exception e) {
			return OPEN_CAMERA_STATE.FAIL;
		}
	}

	/**
	 * Can be called from any thread; off the main looper, the update is posted to the view's
	 * queue.
	 */
	public void setProgress(int progress, int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mCircleProgressView.setProgress(progress, duration);
		} else {
			post(() -> mCircleProgressView.setProgress(progress, duration));
		}
	}

	public enum OPEN_CAMERA_STATE {
		/**成功*/
		SUCCESS,
		/**失败*/
		FAIL,
		/**摄像头不可用*/
		NO_CAMERA
	}

	@Override
	public void onCameraOpened(CameraDevice camera, String cameraId, Size choiceSize, int rotation, boolean isMirror) {
		if(mParentCameraListener != null) {
			mParentCameraListener.onCameraOpened(camera, cameraId, choiceSize, rotation, isMirror);
		}

		// The posted runnable uses this copy of the width and height.
		final Size previewSize = new Size(choiceSize.getWidth(), choiceSize.getHeight());

		MyLog.debug("choice Size" + previewSize.getWidth() + "," + previewSize.getHeight());

		// 调整视图大小
		mCameraTextureView.post(() -> {
			if(rotation % 180 == 0) {
				adjustViewSize(previewSize.getWidth(), previewSize.getHeight());
			} else {
				adjustViewSize(previewSize.getHeight(), previewSize.getWidth());
			}
		});


	}

	@Override
	public void onCameraClosed() {
		if(mParentCameraListener != null) {
			mParentCameraListener.onCameraClosed();
		}
	}

	@Override
	public void onCameraError(Exception e) {
		MyLog.error("打开摄像头失败："+e.getMessage());
		if(mParentCameraListener != null) {
			mParentCameraListener.onCameraError(e);
		}
	}

	@Override
	public void onImageData(byte[] data, int width, int height) {
		if(mParentCameraListener != null) {
			mParentCameraListener.onImageData(data, width, height);
		}
	}

	/**
	 * 停止摄像头
	 */
	public void stop() {
		if(mCameraHelper != null) {
			mCameraHelper.stop();
		}
	}

	/**
	 * 打开摄像头
	 */
	public void start() {
		if(mCameraHelper != null) {
			mCameraHelper.start();
		} else {
			MyLog.info("相机没有初始化，请先初始化相机后执行开始");
		}
	}

	/**
	 * 暂停预览
	 */
	public void pause() {
		if(mCameraHelper != null) {
			mCameraHelper.pausePreview();
			if (MediaUtil.getDefault().isAudioEnabled()) {
				AudioEncoder.getInstance().pauseRecording();
			}
			VideoEncoder.getInstance().pauseRecording();
		}
	}

	/**
	 * 继续预览
	 */
	public void continueView() {
		if(mCameraHelper != null) {
			mCameraHelper.resumePreview();
			if (MediaUtil.getDefault().isAudioEnabled()) {
				AudioEncoder.getInstance().resumeRecording();
			}
			VideoEncoder.getInstance().resumeRecording();
		}
	}

	/**
	 * 显示脸部轮廓图
	 */
	public void showFaceImage() {
		if(mIsFaceOutLineShow) {
			return;
		}
		mIsFaceOutLineShow = true;
		// Ending the fade-out first sets alpha to 0, so the fade-in starts from a known value. A
		// fade-in that is already running is left alone.
		mFaceOutLineView.post(new Runnable() {
			@Override
			public void run() {
				if(mShowFaceOutlineAni.isRunning()) {
					return;
				}
				mHideFaceOutlineAni.end();

				mShowFaceOutlineAni.start();
			}
		});
	}

	/**
	 * 隐藏脸部轮廓图
	 */
	public void hideFaceImage() {
		if(!mIsFaceOutLineShow) {
			return;
		}
		mIsFaceOutLineShow = false;
		mFaceOutLineView.post(new Runnable() {
			@Override
			public void run() {
				if(mHideFaceOutlineAni.isRunning()) {
					return;
				}
				// Ending the fade-in jumps alpha to 1 before the fade-out starts from it.
				mShowFaceOutlineAni.end();
				mHideFaceOutlineAni.start();
			}
		});
	}

	/**
	 * 显示等待动画
	 */
	public void showWaitingAni() {
		post(()->{
			mWaitProgressImageView.setVisibility(VISIBLE);
			mShowCircleProgressAni.start();
		});
	}

	/**
	 * 是否准备好
	 */
	public boolean ready() {
		// True once initCamera has got past the availability check and built the helper, even if
		// start later threw.
		return mCameraHelper != null;
	}
}
