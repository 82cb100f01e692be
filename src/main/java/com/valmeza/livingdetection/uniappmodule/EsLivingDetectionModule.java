/*
 * Exposes the detection SDK to a Weex/uni-app JavaScript page. verifyInit checks the options,
 * copies recording, upload and style settings into the manager's static state, and creates a new
 * manager for the page's context. It then returns the manager's code, msg and data as JSON.
 * startLivingDetect and getLivingDetectVideo depend on the manager field set by verifyInit, and
 * they answer ELD_FAILED while it is null. startLivingDetect answers through a JS callback when
 * detection finishes, while the other methods return their JSON directly.
 */
package com.valmeza.livingdetection.uniappmodule;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLDTInitConfig;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.MyLog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;

public class EsLivingDetectionModule extends WXModule {
    /**
     * Replaced on each verifyInit call that gets past the livingType check and reaches
     * construction; an exception thrown earlier leaves the previous manager in place.
     */
    EsLivingDetectionManager manager;
    String TAG = "EsLivingDetectionModule";

    /**
     * Exceptions from the manager's Init are only logged, so the JS caller gets no failure signal.
     */
    @JSMethod(uiThread = false)
    public void Init(){
        MyLog.debug("EsLivingDetectionManager.Init()");
        try {
            EsLivingDetectionManager.Init();
        } catch (Exception e) {
            MyLog.debug(e.getMessage());
        }
    }

    /**
     * 初始化入口
     * @param options
     * @return
     */
    @JSMethod(uiThread = false)
    public JSONObject verifyInit(JSONObject options) {
        MyLog.debug("verifyInit options:"+options.toJSONString());
        JSONObject result = new JSONObject();
        try {
            // A missing livingType returns ELD_PARAME_ERROR before any flag, style value or
            // manager is changed.
            if(!(options.containsKey("livingType"))) {
                result.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.name());
                result.put("msg", "缺少livingType字段数据");
            } else {
                int livingType = options.getIntValue("livingType");
                EsLDTInitConfig initConfig =  new EsLDTInitConfig();

                EsLivingDetectResult detectResult;

                // isRecordVideo ends up in the init message that JNIUtil builds, because that
                // message reads this flag.
                if(options.containsKey("isRecordVideo")){//设置是否开启录屏
                    EsLivingDetectionManager.s_isOpenVideoRecorder = options.getBoolean("isRecordVideo");
                }
                if(options.containsKey("isAutoUploadVerify")){//是否自动上传活体数据
                    EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBoolean("isAutoUploadVerify");
                }

                    /*界面参数设置*/
                if(options.containsKey("textColor")){
                    // Each style setter runs only when its key is present, so a missing key leaves
                    // that style value as it was; colors are passed on as raw strings and
                    // circleBackWidth as an Integer.
                    EsLivingDetectionManager.LivingViewStyleInstance().setTextColor(options.getString("textColor"));
                }
                if(options.containsKey("progressBgColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressBgColor(options.getString("progressBgColor"));
                }
                if(options.containsKey("progressStaGradient")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressStaGradient(options.getString("progressStaGradient"));
                }
                if(options.containsKey("backGroundColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setBackGroundColor(options.getString("backGroundColor"));
                }
                if(options.containsKey("progressEndGradient")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressEndGradient(options.getString("progressEndGradient"));
                }
                if(options.containsKey("circleBackWidth")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setCircleBackWidth(options.getInteger("circleBackWidth"));
                }
                if(options.containsKey("progressColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressColor(options.getString("progressColor"));
                }
                if(options.containsKey("visitedStepBorderDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepBorderDotColor(options.getString("visitedStepBorderDotColor"));
                }
                if(options.containsKey("visitedStepFillDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepFillDotColor(options.getString("visitedStepFillDotColor"));
                }
                if(options.containsKey("nextStepBorderDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setNextStepBorderDotColor(options.getString("nextStepBorderDotColor"));
                }
                if(options.containsKey("nextStepFillDotColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setNextStepFillDotColor(options.getString("nextStepFillDotColor"));
                }
                if(options.containsKey("visitedStepSeparatorColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setVisitedStepSeparatorColor(options.getString("visitedStepSeparatorColor"));
                }
                if(options.containsKey("nextStepSeparatorColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setNextStepSeparatorColor(options.getString("nextStepSeparatorColor"));
                }
                if(options.containsKey("exitIcon")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setExitIcon(options.getString("exitIcon"));
                }
                if(options.containsKey("isAutoUploadVerifyMsg")){
                    // This runs after isAutoUploadVerify and overrides it.
                    EsLivingDetectionManager.s_isAutoUploadVerifyMsg = options.getBooleanValue("isAutoUploadVerifyMsg");
                }

                // takeMultiImg is stored only on this call's initConfig, unlike the flags above,
                // which are static.
                if(options.containsKey("takeMultiImg")){//是否连拍
                    initConfig.setTakePhotoEveryType(options.getBooleanValue("takeMultiImg"));
                }


                // The page context is cast to Activity; if it is not one, the ClassCastException
                // is caught below and reported as ELD_EXCEPTION.
                manager = new EsLivingDetectionManager((Activity) mWXSDKInstance.getContext());
                // getBoolean gives null for an absent key, so the upload-log flag is changed only
                // when the option is given.
                Boolean uploadLog = options.getBoolean("uploadLogOnError");
                if(uploadLog!=null){
                    manager.setUploadLogFlag(uploadLog);
                }

                initConfig.setLivingType(livingType);
                // Matching ignores case and anything unrecognised falls back to CN, e.g. "en"
                // gives EN and "fr" gives CN; without the key, no language is set on the config.
                if(options.containsKey("language")) {
                    String language = options.getString("language");

                    EsTitleLanguage languageType = EsTitleLanguage.CN;
                    if("CN".equalsIgnoreCase(language)){
                        languageType = EsTitleLanguage.CN;
                    }else if("EN".equalsIgnoreCase(language)){
                        languageType = EsTitleLanguage.EN;
                    }else if("TCN".equalsIgnoreCase(language)){
                        languageType = EsTitleLanguage.TCN;
                    }else if("KR".equalsIgnoreCase(language)){
                        languageType = EsTitleLanguage.KR;
                    }else if("JP".equalsIgnoreCase(language)){
                        languageType = EsTitleLanguage.JP;
                    }
                    initConfig.setTitleLanguage(languageType);
                }

                if(options.containsKey("keyType")){
                    initConfig.setKeyType(options.getString("keyType"));
                }
                if(options.containsKey("navigate")){
                    initConfig.setNavigate(options.getBoolean("navigate"));
                }
                // The manager's result is copied as is: its code becomes the enum text, and msg
                // and data are passed through.
                detectResult = manager.verifyInit(initConfig);
                result.put("code",detectResult.getCode().toString());
                result.put("msg",detectResult.getMsg());
                result.put("data", detectResult.getData());
            }
        } catch (Exception e) {
            // Any exception during parsing or initialisation overwrites code and msg with
            // ELD_EXCEPTION and the exception message.
            result.put("code", EsLivingDetectErrorCode.ELD_EXCEPTION.name());
            result.put("msg", e.getMessage());
        }
        MyLog.debug("verifyInit result: "+result.toJSONString());
        return result;
    }

    /**
     * Runs on the UI thread; the result arrives later through callback, not as a return value.
     */
    @JSMethod(uiThread = true)
    public void startLivingDetect(final JSONObject options, final JSCallback callback) {
        MyLog.debug("startLivingDetect options: "+options.toJSONString());
        final JSONObject response = new JSONObject();
        // Only an absent or null token is rejected; an empty string is passed on to the manager.
        String token = options.getString("token");
        if(token == null){
            response.put("code" , EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
            response.put("msg" , "传入token为空");
            callback.invoke(response);
            return;
        }

        // A null manager means verifyInit has not yet reached manager construction.
        if(manager == null){
            response.put("code" , EsLivingDetectErrorCode.ELD_FAILED.toString());
            response.put("msg" , "请先执行初始化");
            callback.invoke(response);
            return;
        }
        // The camera defaults to "1" (FRONT); only the exact, case-sensitive "REAR" selects "0",
        // so "rear" or any other value keeps the front camera.
        String cameraIdStr = "1";
        String cameraId = options.getString("cameraID");
        if(cameraId != null){
            if(cameraId.equals("FRONT")){
                cameraIdStr = "1";
            }else if(cameraId.equals("REAR")){
                cameraIdStr = "0";
            }
        }
        manager.startLivingDetect(cameraIdStr, token, new EsLivingDetectCallback() {
            @Override
            public void onFinish(EsLivingDetectResult result) {
                // videoPath stays an empty string when there is no video file or reading its path
                // throws.
                String filePath="";
                try {
                    if(result.getVideo()!=null)
                        filePath=result.getVideo().getAbsolutePath();

                } catch (Exception e) {
                    e.printStackTrace();
                    MyLog.error("发生异常 : "+ e.getMessage());
                }

                // The response object is created once per startLivingDetect call and filled here
                // when the manager reports completion.
                response.put("code" , result.getCode().toString());
                response.put("msg" , result.getMsg());
                response.put("data", result.getData());
                response.put("token" , result.getToken());
                response.put("videoPath", filePath);
                MyLog.debug("startLivingDetect result: "+response.toJSONString());

                callback.invoke(response);
            }
        });
    }

    /**
     * 根据token获取录屏视频文件的绝对路径
     * @param options
     * @return
     */
    @JSMethod(uiThread = false)
    public JSONObject getLivingDetectVideo(JSONObject options) {
        JSONObject result = new JSONObject();

        try {
            String token = options.getString("token");
            // Checked in order: token first, then manager, so a missing token is reported even
            // before initialisation.
            if (token == null) {
                result.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
                result.put("msg", "传入token为空");
            } else if (manager == null) {
                result.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                result.put("msg", "请先执行初始化");
            } else {
                File videoFile = manager.getVideoFile(token);
                // A null file and a null path are both reported as ELD_FAILED with no data field.
                String filePath = videoFile == null ? null : videoFile.getAbsolutePath();
                if (filePath == null) {
                    result.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                    result.put("msg", "获取失败");

                } else {
                    result.put("code", EsLivingDetectErrorCode.ELD_SUCCESS.toString());
                    result.put("msg", "获取成功");
                    result.put("data",filePath);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        MyLog.debug("verifyInit result: "+result.toJSONString());

        return result;
    }

}
