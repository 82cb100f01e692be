/*
 * Runs a face living-detection session from setup to result, keeping its settings and session
 * state in static fields shared by all instances. The constructor stores the context and copies
 * model assets, so it must run before verifyInit or startLivingDetect, which both use that
 * context. verifyInit loads the blink model, runs native verification setup and switches the app's
 * resource locale. startLivingDetect checks and parses the token, reads detection settings for it,
 * then opens FaceAuthActivity with an internal callback. That callback may upload the verify
 * message on a network thread, then closes the screen, passes the result to the caller's callback
 * and clears isRunning.
 */
package com.valmeza.livingdetection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.bean.LDTToken;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.DetectionConfig;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.HTTPClient;
import com.valmeza.livingdetection.util.LogManager;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** 活体检测的Manager
 *
 */
public class EsLivingDetectionManager {

    /** 传入的token **/
    public static String _token = new String();

    /**摄像头选择**/
    public static String cameraID="1";

    /**上下文**/
    public static Context context;

    /** 权限提示标题 **/
    public static String permissionToastTitle = "";

    /** 权限提示内容 **/
    public static String permissionToastMsg = "";

    /** 标题语言 **/
    public static Locale currentLocale = Locale.SIMPLIFIED_CHINESE;

    /** 当前是否有人脸识别在执行 **/
    public static boolean isRunning = false;

    /** 是否在执行过程中显示退出按钮 **/
    public static int isExitButtonVisible = 0;

    /** 当前人脸识别类型 **/
    public static int sg_currentLivingType = 0x02;

    /** 执行结束是否将执行结果上传服务器（自动上传功能） **/
    public static boolean s_isAutoUploadVerifyMsg = false;

    /** 是否开启视频录制设置 **/
    public static boolean s_isOpenVideoRecorder = false;

    /** 执行结果是否自动返回APP **/
    public static boolean navigate = false;

    /** 下次认证是否删除视频 **/
    public static boolean s_isDeleteVideoInNextAuth = true;

    /** 是否开启严格模式 **/
    public static boolean s_isUseStrictMode = true;

    /** 当前流程的token **/
    public static String __currentToken;

    public static boolean s_isPlayAudio = false;

    /** 初始化配置 **/
    public static EsLDTInitConfig g_config = new EsLDTInitConfig();

    private static LivingViewStyle livingViewStyleInstance;
    /**
     * Builds the style object on the first call; every later call returns that same instance.
     */
    static public LivingViewStyle LivingViewStyleInstance() {
        if (livingViewStyleInstance == null) {
            livingViewStyleInstance = new LivingViewStyle();
        }
        return livingViewStyleInstance;
    }

    /** 服务器域名 **/
    public static String service_base_url = "https://edis.esandcloud.com";

    /** 当前流程的回调 **/
    public static EsLivingDetectCallback __currentCallback;

    public static String __ossPolicy;

    /**
     * The callback handed to FaceAuthActivity instead of the caller's. It adjusts the result and
     * tidies up before calling __currentCallback, so that field must be set before the activity
     * starts.
     */
    private static EsLivingDetectCallback __esLivingDetectCallback = new EsLivingDetectCallback() {
        @Override
        public void onFinish(final EsLivingDetectResult result) {
            // Only a successful result with auto upload turned on takes the upload path; every
            // other result is passed on at once in the else branch.
            if (EsLivingDetectErrorCode.ELD_SUCCESS == result.getCode() && s_isAutoUploadVerifyMsg) {
                // The values are copied into final locals so the Runnable below can use them.
                final EsLivingDetectErrorCode eldErrCode = result.getCode();
                final String verifyMsg = result.getData();
                final String ossToken = result.getToken();
                final String msg = result.getMsg();

                // Shows progress title "100" on the screen before the upload starts.
                FaceAuthActivity.currentInstance.updateTitle(100, EsLivingTitle.getTitleWithTitleEnum("100"));
                // The upload and the caller's callback run on the network executor, so the caller
                // gets the result on that thread, not on the UI thread.
                AppExecutors.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        EsLivingDetectResult realResult = new EsLivingDetectResult(eldErrCode,
                                msg, verifyMsg);
                        realResult.setToken(ossToken);
                        // A blank response counts as a timeout or server error; the result keeps
                        // the verify message as its data.
                        String response = HTTPClient.postVerifyMsg(ossToken, verifyMsg);
                        if (StringUtil.isBlank(response)) {
                            MyLog.error("上传verifyMsg 失败， " +
                                    "服务器超时或异常");
                        } else {
                            try {
                                JSONObject obj = JSONObject.parseObject(response);
                                String code = obj.getString("code");
                                String msg = obj.getString("msg");
                                // Only code "0000" replaces the data with recID. For example,
                                // {"code":"0000","recID":"R1"} gives data "R1", while any other
                                // code leaves the verify message in place and logs the code and
                                // msg.
                                if (!"0000".equals(code)) {
                                    MyLog.error(String.format("上传verifyMsg 失败 code:%s msg:%s", code, msg));
                                } else {
                                    realResult.setData(obj.getString("recID"));
                                }
                            } catch (Exception e) {
                                MyLog.error("上传verifyMsg 失败，返回内容无法解析：" + e.getMessage());
                            }
                        }
                        // 上传期间页面可能已被关闭
                        FaceAuthActivity screen = FaceAuthActivity.currentInstance;
                        if (screen != null) {
                            screen.updateTitle(100, EsLivingTitle.getTitleWithTitleEnum("101"));
                            screen.close();
                        }

                        // On this path the video is looked up by the token carried in the result,
                        // not by __currentToken.
                        if(s_isOpenVideoRecorder) {
                            File videoFile = EsVideoManager.getLDTVideo(context, ossToken);
                            if(videoFile!=null && videoFile.exists()){
                                MyLog.debug("设置视频文件到结果，文件大小：" + videoFile.length() + " bytes");
                            }
                            realResult.setVideo(videoFile);
                        }
                        __currentCallback.onFinish(realResult);
                        // Cleared only after the caller's callback returns, so a new session
                        // cannot start from inside that callback.
                        isRunning = false;
                    }
                });
            } else {
                // Failed results, and successes without auto upload, get the video looked up by
                // the session token and are delivered on the thread that called onFinish.
                if(s_isOpenVideoRecorder) {
                    result.setVideo(EsVideoManager.getLDTVideo(context, __currentToken));
                }
                EsLivingDetectionManager.__currentCallback.onFinish(result);
                // Passes the result code to LogManager, which decides whether to upload logs for a
                // failed run.
                LogManager.uploadLogIfFailed(result.getCode());
                if (FaceAuthActivity.currentInstance != null) {
                    FaceAuthActivity.currentInstance.close();
                }
                isRunning = false;
            }
        }
    };

    /**
     * Returns at once; native initialisation runs on the network executor and is skipped, with an
     * error logged, when the native library did not load.
     */
    public static void Init() {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                // 在后台线程初始化模型
                if (EsLivingDetection.loadLibrarySuccess) {
                    EsLivingDetection.init();
                }else{
                    MyLog.error("so 库加载失败");
                }
            }
        });
    }

    /**
     * @构造方法 复制模型到内部存储并设置模型路径
     * @param ctx  上下文对象
     */
    public EsLivingDetectionManager(Context ctx) {
        // Stored in a static field, so the latest constructed instance's context is the one every
        // static method and callback uses.
        context = ctx;
        if (EsLivingDetection.loadLibrarySuccess) {
            CopyModelToInternalStorage(context);
            Log.i("es_ldt", "================version:1.24.0================\n================b:master================\n================commit:feff76c1================");
        } else {
            MyLog.error("无法调用jni");
        }
    }

    /**
     * Initialises LogManager with the stored context and the upload-log flag.
     */
    public void setUploadLogFlag(boolean value) {
        LogManager.init(context,value);
    }

    /**
     * @初始化 按活体类型和标题语言初始化
     */
    public EsLivingDetectResult verifyInit(int livingType, EsTitleLanguage language) {
        // Wraps the two arguments in a config so that all three overloads share one path.
        EsLDTInitConfig esLDTInitConfig = new EsLDTInitConfig(language, livingType);
        return verifyInit(esLDTInitConfig);
    }

    /**
     * @初始化 按活体类型初始化，标题语言为中文
     */
    public EsLivingDetectResult verifyInit(int livingType) {
        // Uses Chinese titles by default.
        return verifyInit(livingType, EsTitleLanguage.CN);
    }

    /**
     * @初始化 按配置初始化模型并设置标题语言
     */
    public EsLivingDetectResult verifyInit(EsLDTInitConfig config) {
        EsLivingDetectResult result = new EsLivingDetectResult();
        try {
            if (!EsLivingDetection.loadLibrarySuccess) {
                result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, "so库加载失败", "");
                return result;
            }
            // Merges the given config into the shared g_config before anything else reads it.
            g_config.updateValues(config);
            navigate = g_config.navigate;

            // Native verification setup runs only if the blink model returns 1. Otherwise
            // ldtResult keeps process 0, so the result below is ELD_FAILED with the blink-model
            // message.
            int blinkInitSuc = EsLivingDetection.initBlinkModel();
            LDTResult ldtResult = new LDTResult(0, "", "");
            if (blinkInitSuc == 1) {
                ldtResult = EsLivingDetection.verifyInit(context, config.getLivingType(), config.getKeyType(), config.isTakePhotoEveryType());
            } else {
                ldtResult.msg = "眨眼模型初始化失败";
            }
            sg_currentLivingType = config.getLivingType();
            // Process 100 is the only value treated as success. The locale below is applied
            // whether or not setup succeeded.
            if (ldtResult.process == 100) {
                result.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, ldtResult.msg, ldtResult.data);
            } else {
                result.initWithCode(EsLivingDetectErrorCode.ELD_FAILED, ldtResult.msg, ldtResult.data);
            }

            EsTitleLanguage titleLang = config.getTitleLanguage();
            Resources resources = context.getResources();
            Configuration resConfig = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();

            // Maps each title language to a locale; any other value falls back to the device
            // default.
            if(titleLang == EsTitleLanguage.CN){
                resConfig.locale = Locale.SIMPLIFIED_CHINESE;
            }else if(titleLang == EsTitleLanguage.JP){
                resConfig.locale = Locale.JAPANESE;
            }else if(titleLang == EsTitleLanguage.KR){
                resConfig.locale = Locale.KOREAN;
            }else if(titleLang == EsTitleLanguage.EN){
                resConfig.locale = Locale.ENGLISH;
            }else if(titleLang == EsTitleLanguage.TCN){
                resConfig.locale = Locale.TAIWAN;
            }else if(titleLang == EsTitleLanguage.THA){
                resConfig.locale = new Locale("th", "TH");
            }else{
                resConfig.locale = Locale.getDefault();
            }
            currentLocale = resConfig.locale;
            // Writes the locale into the app's Resources so that later string lookups, such as the
            // activity's titles, use the chosen language.
            resources.updateConfiguration(resConfig, dm);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, "异常 ： " + e.getMessage(), "");
            return result;
        }
    }

    /**
     * Sets the shared camera id used by later sessions, then continues as the two-argument
     * overload.
     */
    public void startLivingDetect(String cameraID, String token,   EsLivingDetectCallback callback){
        EsLivingDetectionManager.cameraID = cameraID;
        startLivingDetect(token, callback);
    }

    /**
     * @进入活体检测（入口）
     * @param token 服务端下发的token
     */
    public void startLivingDetect(String token, EsLivingDetectCallback EsLivingDetectCallback) {
        // Logs only the token's length, never its contents.
        MyLog.error("token length : " + (token == null ? 0 : token.length()));
        // The checks run in order: library loaded, non-blank token, no session running. Each
        // failure calls the callback at once on the caller's thread and returns.
        if (!EsLivingDetection.loadLibrarySuccess) {
            EsLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, "so库加载失败", ""));
            return;
        }

        // token为空返回失败结果
        if (token == null || token.trim().equals("")) {
            EsLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token为空", ""));
            return;
        }

        if (isRunning) {
            EsLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED, "活体检测正在执行", ""));
            return;
        }
        String encoder_token ;
        try {
            encoder_token = new String(token.getBytes(StandardCharsets.UTF_8) );
            // The token is parsed as JSON. A parse exception and a missing inner token both report
            // the same parameter error.
            LDTToken tokenObject = LDTToken.fromJsonStr(encoder_token);
            // A base URL in the token replaces the shared service URL for this and later sessions.
            if(tokenObject.getBaseURL()!=null){
                EsLivingDetectionManager.service_base_url = tokenObject.getBaseURL();
            }
            if(tokenObject.getToken() ==null){
                EsLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token解析失败", ""));
                return;
            }
            // _token is set only once parsing has succeeded, so a bad token leaves the previous
            // value in place.
            EsLivingDetectionManager._token = encoder_token;
        }catch (Exception e){
            e.printStackTrace();
            EsLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PARAME_ERROR, "传入的token解析失败", ""));
            return;
        }
        LogManager.setBusinessId(encoder_token);

        __currentToken = encoder_token;
        __currentCallback = EsLivingDetectCallback;
        // Reads per-token detection settings from the native layer, including the living type that
        // replaces the one set in verifyInit.
        DetectionConfig configFromToken = EsLivingDetection.getConfigFromToken(context, _token);
        sg_currentLivingType = configFromToken.sg_livingTypeList;
        // -1 means the token does not set this option, so the current setting stays; 0 turns it
        // off and any other value turns it on. For example, isUploadVideo 2 enables recording.
        if (configFromToken.isUploadVideo != -1) {
            s_isOpenVideoRecorder = configFromToken.isUploadVideo != 0;
        }
        if(configFromToken.isUseStrictMode != -1) {
            s_isUseStrictMode = configFromToken.isUseStrictMode != 0;
        }

        // Passes the internal callback, not the caller's, so every result first goes through the
        // upload and cleanup logic above.
        FaceAuthActivity.startFaceAuthActivity(context, sg_currentLivingType, __esLivingDetectCallback);
    }

    /**
     * Returns false when no session is running or the activity is gone. Otherwise it finishes the
     * activity and clears isRunning; the callback is not called here.
     */
    public boolean stopCurrentLDT() {
        if (!isRunning) {
            MyLog.error("当前没有执行活体检测");
            return false;
        }
        if (FaceAuthActivity.currentInstance == null) {
            MyLog.error("FaceAuthActivity 实例已被销毁");
            return false;
        }
        FaceAuthActivity.currentInstance.finish();
        isRunning = false;
        return true;
    }

    public File getVideoFile(String token){
        // Looks up the recorded video for any token, using the shared context.
        return EsVideoManager.getLDTVideo(context, token);
    }

    // Method to copy the model file from assets to internal storage
    private void CopyModelToInternalStorage(Context context) {
        // The native model path is set before copying, even if the copy later fails.
        String modelDir = context.getFilesDir() + "/model/";
        EsLivingDetection.SetModelPath(modelDir);

        try {
            String[] assets = context.getAssets().list("model");
            for (String file : assets) {
                File modelFile = new File(modelDir, file);
                File targetDir = new File(modelDir);
                // Existing files are never overwritten, so a copy already in internal storage is
                // kept as it is.
                if (!modelFile.exists()) {
                    InputStream is = context.getAssets().open("model/" + file);

                    // Check if targetDir exists, if not, create it
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();  // Create directories if they don't exist
                    }

                    // try-with-resources closes both the asset stream and the output file, even
                    // when a write fails.
                    try (is; FileOutputStream fos = new FileOutputStream(modelFile)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException stops the loop, so assets after the failing one are not copied; it is
            // only logged.
            e.printStackTrace();
            Log.e("Es", "COPY MODEL ERROR");
        }
    }
}
