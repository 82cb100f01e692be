/*
 * Runs one face liveness-detection session on screen: it waits for the camera view's first layout,
 * checks or requests the camera permission, and then starts the camera. Each camera frame goes to
 * the native EsLivingDetection engine, and onStatus turns the returned LDTResult code into UI
 * changes, voice prompts and one final callback. Session state lives in static fields:
 * startFaceAuthActivity fills them before launch, and the isExecutingLiveDetectProc flag gates all
 * further frame handling. The session ends through close(), a result of 100 or more, or onStop.
 * Each of these reports through the static EsLivingDetectCallback.
 */
package com.valmeza.livingdetection.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.EsLivingTitle.LivingTitleEnum;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.DeviceUtils;
import com.valmeza.livingdetection.util.LDTVoiceHelper;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.videorecorder.MediaUtil;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.valmeza.livingdetection.widget.BrightnessDialogView;
import com.valmeza.livingdetection.widget.CameraView;
import com.valmeza.livingdetection.widget.PopupView;
import com.ifaa.esfaceauth.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as both the global-layout listener that defers camera start and the CameraListener that
 * receives frames and camera errors.
 */
public class FaceAuthActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, CameraListener {

    private CameraView mCameraView;


    /**
     * Static so startFaceAuthActivity can hand it over before the instance exists. Every exit path
     * copies it to a local or checks it for null before calling onFinish.
     */
    private static EsLivingDetectCallback esLivingDetectCallback;

    private TextView textView;


    private ImageButton btn_back;
    /*for dynamic grant permission*/
    private final static int ACTION_REQUEST_PERMISSIONS = 0x001;
    /**
     * Filled in onGlobalLayout just before the permission check. Both branches there produce the
     * single CAMERA permission.
     */
    private static String[] NEEDED_PERMISSIONS;
    private LinearLayout livingNavigationBar;
    /**
     * Created only for multi-step type lists (sg_livingTypeList >= 10). It stays null for a single
     * check, so every use is null-guarded except playVoiceByLDTResult, which relies on livingCount
     * != 1 instead.
     */
    BreadcrumbsView breadcrumbsView;
    private boolean navigate;
    /**
     * 是否正在执行活体检测
     */
    private static boolean isExecutingLiveDetectProc = true;

    /**
     * Lets other classes ask whether a session is still consuming frames. The flag is static, so
     * it reflects the latest instance.
     */
    public static boolean isIsExecutingLiveDetectProc() {
        return isExecutingLiveDetectProc;
    }

    private LDTVoiceHelper ldtVoiceHelper;
    //配置
    private LivingViewStyle livingViewStyle;
    // 多活体
    private static int livingCount;
    /**
     * Each decimal digit is one liveness step, in order from the most significant digit. For
     * example, 123 means step types 1, 2 and 3, and livingCount holds the digit count.
     */
    private static int sg_livingTypeList;

    /**
     * Set in onCreate and cleared in onStop or onDestroy, so it points at the live screen only
     * while one exists.
     */
    public static FaceAuthActivity currentInstance = null;
    private LinearLayout linearLayout;
    private boolean shouldExitAfterDialogDismiss = false;
    private boolean mIsPopviewDisplay = false;
    long OVER_TIME = 30000L; // 结束超时(30秒)
    private boolean isExitButtonClick = false;
    private EsLivingDetection mEsLivingDetection;
    private View rootView;

    //语音是否可播放
    private Boolean mIsFirstPlay = true;
    /**
     * Remembers the last voice prompt so the type-6 sequence can re-arm the STAY prompt after
     * CLOSE_SCREEN.
     */
    private EsLivingTitle.LivingTitleEnum mLastPlayVoice = EsLivingTitle.LivingTitleEnum.NONE;
    private long lastPlayVoiceTime; // 上次语音播放时间，用于节流限制
    int CircularProgressViewCartoonTime = 500; // 进度条动画时间
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private Boolean mIsReColorPlay = false;
    /**
     * Counts -96 (unusable image) results. It is reset to 0 whenever color detection starts (-97)
     * or restarts (-95).
     */
    private int mNotAvailableImageNumber = 0;
    /**
     * While true, onStatus drops every result without UI or voice handling.
     */
    private Boolean mIsPauseColorDetect = false;

    /**
     * Created on the thread that builds the activity, so messages run on the main looper. Only
     * messages with arg1 == 1 act: they set the window brightness to full. Any other message is
     * ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1) {
                //将亮度调至最大
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = 1.0f;
                getWindow().setAttributes(layoutParams);
            }
        }

    };


    /**
     * Entry point for starting a session. It marks the manager as running, launches the screen and
     * stores the step list and callback in statics for the new instance to read.
     */
    public static void startFaceAuthActivity(Context context, int livingTypeList, EsLivingDetectCallback callback) {
        MyLog.debug("FaceAuthActivity startFaceAuthActivity");
        EsLivingDetectionManager.isRunning = true;
        Intent intent = new Intent(context, FaceAuthActivity.class);
        // Needed because the caller may pass a non-Activity context. Starting an activity from
        // such a context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // startActivity only queues the launch. From the main thread these assignments still
        // happen before onCreate and initView read them.
        sg_livingTypeList = livingTypeList;
        esLivingDetectCallback = callback;

        /*for multilivingtypeList*/
        livingCount = String.valueOf(livingTypeList).length();
    }

    /**
     * Resets the static running flag, loads the shared style and builds the views. It then picks
     * the voice pack and creates the native detector. initView must run after setContentView
     * because it looks up views from that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.debug("FaceAuthActivity onCreate");
        super.onCreate(savedInstanceState);
        currentInstance = FaceAuthActivity.this;
        isExecutingLiveDetectProc = true;
        livingViewStyle = EsLivingDetectionManager.LivingViewStyleInstance();

        setContentView(R.layout.activity_face_living_auth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		/*锁定屏幕方向*/
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // initView reads sg_livingTypeList and livingViewStyle, so both must already be set at
        // this point.
        initView();


        // 初始化LDTVoiceHelper
        Configuration config = getResources().getConfiguration();
        // Chinese is chosen by country while the others are chosen by language. zh_TW matches none
        // of these checks and falls back to "voice", while any locale with country CN gets
        // "voice_cn".
        if (config.locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            // 中文版
            ldtVoiceHelper = new LDTVoiceHelper(this, "voice_cn");
        } else if (config.locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            // 日文版
            ldtVoiceHelper = new LDTVoiceHelper(this, "voice_jp");
        } else if (config.locale.getLanguage().equals(Locale.KOREA.getLanguage())) {
            // 韩文版
            ldtVoiceHelper = new LDTVoiceHelper(this, "voice_kr");
        } else {
            // 英文版
            ldtVoiceHelper = new LDTVoiceHelper(this, "voice");
        }


        mEsLivingDetection = new EsLivingDetection();
        // Runs after mEsLivingDetection exists, so the native side can bind to this instance
        // before frames arrive.
        cacheJniReferences();
    }


    /**
     * Returns true for a null or empty array. Otherwise it returns the AND of every permission's
     * granted state, so a single denial gives false.
     */
    protected boolean checkPermissions(String[] permissions) {
        MyLog.debug("BaseActivity checkPermissions");
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean flag = true;
        for (String p : permissions) {
            // The loop keeps going after a denial. It ANDs each result rather than returning
            // early.
            flag &= ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }
        return flag;
    }

    /**
     * Gathers the denied permissions into a readable list of names and a comma-separated list of
     * permission strings, then forwards the overall grant flag to onRequestPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLog.debug("BaseActivity onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean flag = true;
        StringBuilder nopermission = new StringBuilder();
        StringBuilder permission = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            // Only CAMERA adds a name. Other denied permissions still add separators and clear the
            // flag.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (p.equals(Manifest.permission.CAMERA)) {
                    nopermission.append("相机权限");
                    permission.append(Manifest.permission.CAMERA);
                }
                // A separator follows each denied entry except the last array slot. A denied entry
                // followed only by granted ones therefore leaves a trailing separator, which the
                // trimming below removes.
                if (i < permissions.length - 1) {
                    nopermission.append("与");
                    permission.append(",");
                }
                flag = false;
            }
        }
        // Removes at most one trailing separator from each builder. For a lone denied CAMERA there
        // is nothing to strip.
        if (nopermission.length() > 0 && nopermission.charAt(nopermission.length() - 1) == '与') {
            nopermission.deleteCharAt(nopermission.length() - 1);
        }
        if (permission.length() > 0 && permission.charAt(permission.length() - 1) == ',') {
            permission.deleteCharAt(permission.length() - 1);
        }
        onRequestPermissionResult(requestCode, flag, nopermission.toString(), permission.toString());
    }

    /**
     * On a grant, starts the camera with the current display rotation. On a denial, closes the
     * screen and reports ELD_PERMISSION with the message and the denied permission list. In both
     * cases it dismisses the popup that onGlobalLayout showed.
     */
    protected void onRequestPermissionResult(int requestCode, boolean grant, String ungrantString, String ungrantPermission) {
        MyLog.debug("FaceAuthActivity onRequestPermissionResult");
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSIONS:
                if (grant) {
                    /*initCamera*/
                    int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
                    mCameraView.initCamera(EsLivingDetectionManager.cameraID, this, displayRotation);
                } else {
                    // close() posts finish() and stops the camera before the callback hears of the
                    // failure. The callback may therefore run while the screen is still finishing.
                    close();
                    String permissionResult = ungrantString + "未开启，请在“设置-隐私-权限管理”中授予App使用" + ungrantString;
                    EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PERMISSION, permissionResult, ungrantPermission);
                    if (esLivingDetectCallback != null) {
                        esLivingDetectCallback.onFinish(result);
                    } else {
                        MyLog.error("onRequestPermissionResult esLivingDetectCallback 已经被释放");
                    }
                }
                // 关闭权限提示弹窗
                if (mIsPopviewDisplay) {
                    // Hides the explanation popup shown alongside the system dialog. The popup
                    // flag ensures it is dismissed only once.
                    PopupView.dismissActive();
                    mIsPopviewDisplay = false;
                }
                break;
        }
    }

    //初始化
    private void initView() {
        // mIsFirstPlay is re-armed so the first voice prompt of the session can play.
        MyLog.debug("FaceAuthActivity initView");
        mIsFirstPlay = true;
        //主页面
        linearLayout = findViewById(R.id.linearLayout);
        mCameraView = findViewById(R.id.main_camera_view);
        // Camera start waits for this callback, which fires after the camera view has been
        // measured and laid out.
        mCameraView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        //多活体头部布局
        livingNavigationBar = findViewById(R.id.LivingNavigationBar);
        //文字显示框
        textView = findViewById(R.id.tv_face_status);
        //返回按钮
        btn_back = findViewById(R.id.btn_back);
        // The manager supplies the visibility constant directly. setBackBtnVisible later toggles
        // it during color detection.
        btn_back.setVisibility(EsLivingDetectionManager.isExitButtonVisible);
        // 加粗
        textView.getPaint().setFakeBoldText(true);
        //设置活体页面配置
        /*文字颜色*/
        textView.setTextColor(livingViewStyle.getTextColor());
        /*初始化起始语*/
        textView.setText(EsLivingTitle.getTitleWithTitleEnum("0"));
        //背景颜色
        linearLayout.setBackgroundColor(livingViewStyle.getBackGroundColor());
        btn_back.setBackgroundColor(livingViewStyle.getBackGroundColor());
        // Leaves the default icon when no bitmap is supplied and the resource id is -1. Otherwise
        // a supplied bitmap wins over decoding the raw resource.
        if (!(livingViewStyle.getExitIcon() == null && livingViewStyle.getExitIconID() == -1)) {
            /*退出按钮图标*/
            Bitmap exitBitmap;
            if (livingViewStyle.getExitIcon() == null) {
                InputStream i = getResources().openRawResource(livingViewStyle.getExitIconID());
                exitBitmap = BitmapFactory.decodeStream(i);
                try {
                    i.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                exitBitmap = livingViewStyle.getExitIcon();
            }
            btn_back.setImageBitmap(exitBitmap);
        }
        // Sets full screen brightness at startup. The -97 handler message later raises the window
        // attribute to 1.0 as well.
        DeviceUtils.setScreenBrightness(this, 255); // 屏幕一直保持最亮
        //初始化多活体进度条
        if (sg_livingTypeList >= 10) {
            // A list of 10 or more has at least two digits and therefore multiple steps. The view
            // is built even when hidden, because nextStep and getCurrentStep still drive step
            // tracking.
            breadcrumbsView = new BreadcrumbsView(this, sg_livingTypeList);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setLayoutDirection(LinearLayout.HORIZONTAL);
            params.gravity = Gravity.CENTER;
            breadcrumbsView.setLayoutParams(params);
            livingNavigationBar.addView(breadcrumbsView);
            navigate = EsLivingDetectionManager.navigate;
            // With navigation off the view is GONE but keeps counting steps.
            if (!navigate) {
                breadcrumbsView.setVisibility(View.GONE);
            }
        }
        // The back button does not call close() directly. It asks the native engine to stop, and
        // the resulting status (process 0) ends the session through onStatus.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //停止检测
                EsLivingDetection.stopDetect(FaceAuthActivity.this);
            }
        });

        // Used as the anchor view for the permission popup in onGlobalLayout.
        rootView = findViewById(android.R.id.content);
    }


    //全局监听
    @Override
    public void onGlobalLayout() {
        // The listener removes itself first so camera start-up runs only once, even though global
        // layout fires on every later layout pass.
        MyLog.debug("FaceAuthActivity onGlobalLayout");
        /*removelistener*/
        mCameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        /*callcamera*/
        if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
            // Both branches produce the same one-element CAMERA array. The recorder flag changes
            // only how it is built.
            List<String> permissionList = new ArrayList<String>();
            permissionList.add(Manifest.permission.CAMERA);

            NEEDED_PERMISSIONS = new String[permissionList.size()];
            for (int i = 0; i < permissionList.size(); i++) {
                NEEDED_PERMISSIONS[i] = permissionList.get(i);
            }
        } else {
            NEEDED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
        }

        // When the permission is missing, an explanatory popup appears beside the system dialog.
        // The camera then starts from onRequestPermissionResult.
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            //提示框
            PopupView.showPopup(this, EsLivingDetectionManager.g_config.permissionToastTitle, EsLivingDetectionManager.g_config.permissionToastMsg, rootView, getResources().getDisplayMetrics().widthPixels);
            mIsPopviewDisplay = true;
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);

        } else {
            int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
            // The display rotation is passed so the camera view can orient the preview and frames.
            mCameraView.initCamera(EsLivingDetectionManager.cameraID, this, displayRotation);
        }
    }


    /**
     * Only logs. Detection begins with the first onImageData call, not here.
     */
    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirrorPreview) {
        MyLog.debug("FaceAuthActivity onCameraOpened");
    }

    @Override
    public void onCameraClosed() {

    }

    /**
     * Reports ELD_EXCEPTION with the exception message to the callback. It does not close the
     * screen or clear the running flag.
     */
    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();

        MyLog.debug("FaceAuthActivity onCameraError:" + e.getMessage());
        EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, e.getMessage(), "");
        if (esLivingDetectCallback != null) {
            esLivingDetectCallback.onFinish(result);
        } else {
            MyLog.error("onCameraError esLivingDetectCallback 已经被释放");
        }
    }

    /**
     * 执行faceDetect
     */
    @Override
    public void onImageData(byte[] data, int width, int height) {
        // Frames arriving after the session ends are ignored. A null native result means there is
        // nothing to show for that frame.
        if (isExecutingLiveDetectProc) {
            LDTResult jniResult = mEsLivingDetection.processLivingDetection(this, data, width, height);
            if (jniResult != null) {
                onStatus(jniResult);
            }
        }
    }

    /**
     * 检测结果处理 <br>
     * 0 异常或用户中断 <br>
     * 大于等于100 检测完成 <br>
     * 其它正数 检测中，更新进度与提示 <br>
     * -94 光线攻击 <br>
     * -95 重新开始颜色检测 <br>
     * -96 不可用图片 <br>
     * -97 初始化颜色检测 <br>
     * -98 多活体切换下一步 <br>
     *
     * @param ldtResult
     */
    public void onStatus(LDTResult ldtResult) {
        // Repeats the running check because results can arrive after close(), for example from a
        // frame already inside the native call.
        if (!isExecutingLiveDetectProc) {
            MyLog.debug("onStatus: 已经完成，不再处理 process=" + ldtResult.process);
            return;
        }
        // Voice handling runs first for every code, including negatives and the final 100, and
        // playVoiceByLDTResult decides what actually plays.
        if (isExecutingLiveDetectProc == true && mIsPauseColorDetect == false) {
        /*setcfgvoice*/
            if (EsLivingDetectionManager.s_isPlayAudio == true) {
                playVoiceByLDTResult(ldtResult);
            }

            // The negative codes are checked with separate ifs rather than else-ifs. Each code
            // matches at most one branch, and none of them reports a final result.
            if (ldtResult.process < 0) {
                // Restores the configured text color the first time any negative code arrives,
                // using the instance field isFirst.
                if (isFirst) setTitleColor(livingViewStyle.getTextColor());
                isFirst = false;
                // Advances the step indicator. playVoiceByLDTResult derives the current step type
                // from getCurrentStep.
                if (ldtResult.process == -98 && breadcrumbsView != null) {
                    MyLog.debug("多活体进度条切换下一步：-98");
                    breadcrumbsView.nextStep();
                }
                // 初始化颜色检测
                if (ldtResult.process == -97) {
                    String colorData = ldtResult.data;
                    //重设颜色
                    mIsReColorPlay = false;
                    // A new color pass starts with a zero unusable-image count.
                    mNotAvailableImageNumber = 0;

                // The message has arg1 == 1, so the handler raises the window brightness to full
                // on the main thread.
                Message msg = new Message();
                msg.arg1 = 1; // 将亮度调至最大
                handler.sendMessage(msg);
                /*初始化颜色检测*/
                    mEsLivingDetection.initColorDetect();

                    // Hides the exit button while color detection runs. The -95 restart shows it
                    // again.
                    setBackBtnVisible(false);

                }

                // The counter is kept in Java and also pushed to the native side one at a time, so
                // both see every unusable frame.
                if (ldtResult.process == -96) {
                    mNotAvailableImageNumber++;
                    //add one
                    mEsLivingDetection.addNotAvailableImageNumber(1);
                    updateTitle(10, ldtResult.msg); // 不可用图片请及时提示
                }

                if (ldtResult.process == -95) {
                    // Restores the configured background, since color detection may have changed
                    // it through setBackgroundColorStr or setBackgroundColorInt.
                    setBackgroundColorInt(livingViewStyle.getBackGroundColor());
                    Message msg = new Message();
                    msg.obj = livingViewStyle.getBackGroundColor();
                    handler.sendMessage(msg);
                    setBackBtnVisible(true);
                    //重置多活体进度条
                    if (breadcrumbsView != null) {
                        // Posting runs the reset on the view's thread. If a step animation is
                        // still running, the reset waits 100 ms so the animation cannot overwrite
                        // the restarted state.
                        breadcrumbsView.post(() -> {
                            if (breadcrumbsView.animIsRunning) {
                                MyLog.debug("多活体进度条初始化延迟：-95");
                                breadcrumbsView.postDelayed(() -> {
                                    breadcrumbsView.resetToStart();
                                }, 100);
                            } else {
                                MyLog.debug("多活体进度条初始化不延迟：-95");
                                breadcrumbsView.resetToStart();
                            }
                        });
                    }
                    // The status text returns to its configured color and mIsReColorPlay marks
                    // that the color pass is being replayed.
                    setTitleColor(livingViewStyle.getTextColor());
                    mIsReColorPlay = true;
                    mNotAvailableImageNumber = 0;
                    updateTitle(10, ldtResult.msg); //颜色采集
                    // Ends the current native color pass before detection continues.
                    mEsLivingDetection.stopColorDetect(this);
                    // 录像
                    if (EsLivingDetectionManager.s_isOpenVideoRecorder) {
                        // Restarts recording so the saved video matches the restarted attempt.
                        MediaUtil.getDefault().restartRecording();
                    }

                }

                if (ldtResult.process == -94) {
                    // Strict mode stops and offers a retry. Otherwise the color step is skipped
                    // and the normal colors are restored.
                    if (EsLivingDetectionManager.s_isUseStrictMode) {
                        mIsReColorPlay = true;
                        mNotAvailableImageNumber = 0;
                        updateTitle(10, ldtResult.msg); //光线不足
                        mEsLivingDetection.stopColorDetect(this);
                        // Asks the native side how many retries remain. With none left, detection
                        // is stopped at once.
                        int remainingChecks = EsLivingDetection.getRemainingChecksCount(this);

                        if (remainingChecks > 0) {
                            if (mCameraView != null) {
                                // Freezes the preview while the dialog is open. Both dialog
                                // choices resume it with continueView.
                                mCameraView.pause();

                            }

                            // The dialog must be shown on the UI thread because onStatus can run
                            // on the frame thread.
                            runOnUiThread(() -> {
                                BrightnessDialogView.show(this, remainingChecks,
                                        new BrightnessDialogView.Callback() {
                                            @Override
                                            public void onResult(boolean continueChecking) {
                                                // Continuing only resumes the preview. The native
                                                // engine drives the next attempt.
                                                if (continueChecking) {

                                                    if (mCameraView != null) {
                                                        MyLog.warn("dialog选择继续");
                                                        MyLog.debug("录制系统已重启，准备继续录像");
                                                        mCameraView.continueView();
                                                    }
                                                } else {
                                                    MyLog.warn("dialog选择取消认证");
                                                    runOnUiThread(() -> {
                                                        // Canceling stops detection first and then resumes
                                                        // the preview. The stop makes the engine report
                                                        // process 0, which closes the screen.
                                                        EsLivingDetection.stopDetect(FaceAuthActivity.this);
                                                        if (mCameraView != null) {
                                                            MyLog.warn("dialog选择继续");
                                                            mCameraView.continueView();
                                                        }
                                                        MyLog.warn("dialog选择取消认证结束");
                                                    });

                                                }
                                            }
                                        });
                            });
                        } else {
                            EsLivingDetection.stopDetect(FaceAuthActivity.this);
                        }

                    } else {
                        // Tells the native engine to drop the color step, then resets background
                        // and text color to the configured style.
                        mEsLivingDetection.skipColorfulDetectJ(FaceAuthActivity.this);
                        setBackgroundColorInt(livingViewStyle.getBackGroundColor());
                        setTitleColor(livingViewStyle.getTextColor());
                    }
                }
            } else {
                // The native result decides whether the face outline guide is shown, for code 0,
                // progress values and 100 or more.
                if (ldtResult.isShowFaceOutline == 1) {
                    mCameraView.showFaceImage();
                } else {
                    mCameraView.hideFaceImage();
                }
                // The callback is copied to a local before close() so that close and the following
                // steps use one reference.
                EsLivingDetectCallback callback = esLivingDetectCallback;
                EsLivingDetectResult result = new EsLivingDetectResult();
                // Code 0 ends the session. An exact match on the engine's message for user
                // interruption gives ELD_CANCEL, and any other message gives ELD_EXCEPTION.
                if (ldtResult.process == 0) {
                    close();
                    isExecutingLiveDetectProc = false;
                    if (Objects.equals(ldtResult.msg, "用户主动中断检测")) {
                        result.initWithCode(EsLivingDetectErrorCode.ELD_CANCEL, ldtResult.msg, "");
                    } else {
                        result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, ldtResult.msg, "");
                    }
                    if (callback != null) {
                        callback.onFinish(result);
                    } else {
                        MyLog.error("onStatus esLivingDetectCallback 已经被释放");
                    }
                } else if (ldtResult.process >= 100) {
                    // The flag is cleared first so frames still in flight are dropped by
                    // onImageData and onStatus.
                    isExecutingLiveDetectProc = false;
                    mCameraView.showWaitingAni();
                    mCameraView.stop();
                    // Passes the process value as the progress so the ring shows complete, with
                    // the completion title from enum key "14".
                    updateTitle(ldtResult.process, EsLivingTitle.getTitleWithTitleEnum("14"));
                    // On success the native data string and the manager's token go to the caller.
                    // Unlike code 0, the activity is not finished here.
                    result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, "前端活体检测完成", ldtResult.data);
                    result.setToken(EsLivingDetectionManager._token);
                    if (callback != null) {
                        callback.onFinish(result);
                    } else {
                        MyLog.error("onStatus 1 esLivingDetectCallback 已经被释放");
                    }
                    MyLog.info("ldtResult.data:" + ldtResult.data);
                } else {
                    // Any other positive value is both the progress for the ring and the prompt to
                    // show.
                    updateTitle(ldtResult.process, ldtResult.msg);
                }
            }
        }
    }

    /**
     * update main thread title
     */
    public void updateTitle(int status, String title) {
        // Titles starting with "title_" are looked up by the text after the first underscore:
        // "title_5" shows getTitleWithTitleEnum("5"). The literal "color" updates only the
        // progress and keeps the current text. Anything else is shown as it is.
        Runnable runnable = () -> {
            mCameraView.setProgress(status, CircularProgressViewCartoonTime);
            if (title.startsWith("title_")) {
                String titleText = EsLivingTitle.getTitleWithTitleEnum(title.substring(title.indexOf("_") + 1));
                textView.setText(titleText);
            } else if (!title.equals("color")) {
                textView.setText(title);
            }
        };
        // Runs inline on the main thread so updates keep their order there. From other threads it
        // posts to the main-thread executor.
        if (Looper.myLooper() == Looper.getMainLooper()) // 当前线程是主线程
        {
            runnable.run(); // 直接执行
        } else {
            AppExecutors.getInstance().mainThread().execute(runnable); // 主线程执行
        }
    }

    /**
     * Lets onStatus restore the configured text color once, on the first negative status code.
     */
    boolean isFirst = true;

    /**
     * Overrides Activity.setTitleColor, so the color applies to the status text instead of the
     * window title. It always posts to the main thread, even when already on it.
     */
    @Override
    public void setTitleColor(int color) {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                textView.setTextColor(color);
            }
        });
    }

    /**
     * 设置背景色（字符串）
     */
    public void setBackgroundColorStr(String colorStr) {
        // Color.parseColor throws IllegalArgumentException for an unrecognized string. Here that
        // happens inside the UI runnable. The exit button gets the same color so it blends with
        // the background.
        runOnUiThread(() -> {
            linearLayout.setBackgroundColor(Color.parseColor(colorStr));
            btn_back.setBackgroundColor(Color.parseColor(colorStr));
            MyLog.debug("JNI设置背景色（字符串）: " + colorStr);
        });
    }

    /**
     * 设置背景色 (整型)
     */
    public void setBackgroundColorInt(int color) {
        // Unlike the string variant, this does not recolor the exit button.
        runOnUiThread(() -> {
            linearLayout.setBackgroundColor(color);
            MyLog.debug("JNI设置背景色（整型）: " + color);
        });
    }

    /**
     * Works out the current step type and prompt, then plays on a background executor so audio
     * never blocks frame processing. mIsFirstPlay allows one prompt per arming, and it is re-armed
     * after 4 s of silence, after a step change (-98) or after a light warning (-94).
     */
    public void playVoiceByLDTResult(LDTResult ldtResult) {
        String msg = ldtResult.msg;
        EsLivingTitle.LivingTitleEnum type = LivingTitleEnum.NONE;
        // 1.获取 livingType
        int livingType = sg_livingTypeList;
        // Picks the digit for the current step. For list 123 (livingCount 3), step 1 gives 123 /
        // 10^(3-2) = 12, and 12 % 10 = 2.
        if (livingCount != 1) { // 多活体
            // 计算当前活体类型 %10取当前活体步骤的个位
            livingType = (sg_livingTypeList / (int) Math.pow(10, livingCount - (breadcrumbsView.getCurrentStep() + 1))) % 10;
        }
        // 2.获取 type
        if (msg.startsWith("title_")) {
            // Prompt keys follow the "title_" format used by updateTitle. Other messages leave the
            // type as NONE, which plays nothing in the per-type branches.
            type = EsLivingTitle.transEnum(msg.substring(msg.indexOf("_") + 1));
        }
        LivingTitleEnum finalType = type;
        int finalLivingType = livingType;
        // The throttle state is read and written only inside this executor task, never by onStatus
        // directly.
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // The first call only starts the clock. Later calls re-arm playback once more than
                // 4000 ms have passed since the last prompt.
                if (lastPlayVoiceTime == 0) {
                    lastPlayVoiceTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - lastPlayVoiceTime > 4000) {
                        lastPlayVoiceTime = System.currentTimeMillis();
                        // 超过4秒后允许再次播放
                        mIsFirstPlay = true;
                    }
                }
                // Completion, step change and light warning always play, whatever mIsFirstPlay
                // says, and they reset the clock.
                if (ldtResult.process == 100) { // 完成
                    ldtVoiceHelper.playByName("complete");
                    lastPlayVoiceTime = System.currentTimeMillis();
                } else if (ldtResult.process == -98) { // 多活体切换下一步
                    ldtVoiceHelper.playByName("good");
                    lastPlayVoiceTime = System.currentTimeMillis();
                    mIsFirstPlay = true; //即将播放第一个语音、确保可以播放
                } else if (ldtResult.process == -94) { // 光线攻击
                    ldtVoiceHelper.playByTitleEnum(EsLivingTitle.LivingTitleEnum.ENV_LIGHT);
                    lastPlayVoiceTime = System.currentTimeMillis();
                    mIsFirstPlay = true;
                } else if (finalLivingType == 1 && mIsFirstPlay) {
                    if (finalType == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN || finalType == LivingTitleEnum.FARAWAY_SCREEN) {
                        mIsFirstPlay = false;
                        ldtVoiceHelper.playByTitleEnum(finalType);
                        mLastPlayVoice = finalType;
                        lastPlayVoiceTime = System.currentTimeMillis();
                    }
                } else if (finalLivingType == 2 && mIsFirstPlay) {//眨眨眼
                    if (finalType == EsLivingTitle.LivingTitleEnum.BLINK) {
                        ldtVoiceHelper.playByTitleEnum(finalType);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (finalLivingType == 3 && mIsFirstPlay) { //摇摇头
                    if (finalType == EsLivingTitle.LivingTitleEnum.SHAKE_HEAD) {
                        ldtVoiceHelper.playByTitleEnum(finalType);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (finalLivingType == 4 && mIsFirstPlay) { //点点头
                    if (finalType == EsLivingTitle.LivingTitleEnum.NOD) {
                        ldtVoiceHelper.playByTitleEnum(finalType);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (finalLivingType == 5 && mIsFirstPlay) { //张张嘴
                    if (finalType == EsLivingTitle.LivingTitleEnum.OPEN_MOUSE) {
                        ldtVoiceHelper.playByTitleEnum(finalType);
                        lastPlayVoiceTime = System.currentTimeMillis();
                        mIsFirstPlay = false;
                    }
                } else if (finalLivingType == 6) {
                    if (finalType == EsLivingTitle.LivingTitleEnum.CLOSE_SCREEN) {
                        if (mIsFirstPlay) {
                            ldtVoiceHelper.playByTitleEnum(finalType);
                            mIsFirstPlay = false; //记录上次播放的是靠近屏幕
                            mLastPlayVoice = finalType;
                            lastPlayVoiceTime = System.currentTimeMillis();
                        }
                    } else if (finalType == EsLivingTitle.LivingTitleEnum.STAY) {
                        // After STAY plays, mLastPlayVoice becomes STAY, so repeated STAY keys
                        // stay silent until the 4 s re-arm.
                        if (mLastPlayVoice == LivingTitleEnum.CLOSE_SCREEN) {
                            mIsFirstPlay = true;
                        }
                        if (mIsFirstPlay) {
                            ldtVoiceHelper.playByTitleEnum(finalType);
                            mLastPlayVoice = finalType;
                            mIsFirstPlay = false;
                            lastPlayVoiceTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE so the header layout keeps its size while the button is
     * hidden.
     */
    public void setBackBtnVisible(boolean visible) {
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    btn_back.setVisibility(View.VISIBLE);
                } else {
                    btn_back.setVisibility(View.INVISIBLE);
                }
            }
        });

    }


    /**
     * May be called from any thread. It resets native color detection, stops frame handling, stops
     * the camera and finishes on the main thread.
     */
    public void close() {
        // The reset runs first so the engine does not keep color state into a later session.
        EsLivingDetection.resetColorDetect(this);
        isExecutingLiveDetectProc = false;
        if (mCameraView != null) {
            mCameraView.stop();
        }
        // finish() is posted to the main thread because callers include onStatus on the frame
        // thread.
        AppExecutors.getInstance().mainThread().execute(() -> {
            finish();
        });
    }


    /**
     * Does nothing beyond the default. Leaving the screen is handled in onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Only a session still running when the screen becomes invisible is reported here.
        // Sessions that already ended through close or success skip this.
        if (isExecutingLiveDetectProc) {
            PopupView.dismissActive();
            close();
            EsLivingDetectResult result;
            // isExitButtonClick selects ELD_CANCEL. Otherwise the report is ELD_EXIT, meaning the
            // screen went to the background or the app quit.
            if (isExitButtonClick) {
                result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_CANCEL, "用户主动取消", "");
            } else {
                result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXIT, "程序退出/页面被置于后台 （页面不可见）", "");
            }

            // close() already cleared the running flag, so this report is the single final
            // callback for this path.
            EsLivingDetectCallback callback = esLivingDetectCallback;
            if (callback != null) {
                callback.onFinish(result);
            } else {
                MyLog.error("onStop esLivingDetectCallback 已经被释放");
            }
            isExecutingLiveDetectProc = false;
            currentInstance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview only when the camera view reports it is ready, so a resume before
        // camera start-up does nothing.
        if (null != mCameraView && mCameraView.ready()) {
            mCameraView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compared with this so that finishing an old instance does not clear a newer one that is
        // already current.
        if (currentInstance == this) {
            currentInstance = null;
        }
    }


    /**
     * Implemented natively and called once from onCreate.
     */
    public native void cacheJniReferences();

    /**
     * Empty override. Pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}
