/*
 * Static helpers for the native side: a device ID lookup, and a JSON init message built from
 * device details and the manager's strict-mode and video-recording flags.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.InitMsg;
import com.valmeza.livingdetection.device.DeviceUtil;

/**
 * JAVA与NAVTIVE交互的接口拼装类
 */
public class JNIUtil {

    public static String getDeviceID(Context context) {
        return DeviceUtil.getDeviceID(context);
    }

    /**
     * The manager's static flags are read at call time, so any change made to them before this
     * call is included; strict mode is encoded as 1 or 0, and the root flag is always the string
     * "1".
     */
    public static String getInitMsg(Context context)
    {
        InitMsg initMsg = new InitMsg();
        initMsg.setSdkVersion("1.24.0");
        initMsg.setOsVersion(DeviceUtil.getSystemVersion());
        initMsg.setDeviceModel(DeviceUtil.getModel());
        initMsg.setAppName(DeviceUtil.getAppName(context));
        initMsg.setBundleId(DeviceUtil.getPackageName(context));
        initMsg.setDeviceId(DeviceUtil.getDeviceID(context));
        initMsg.setIsRoot("1");
        initMsg.setUseStrictMode(EsLivingDetectionManager.s_isUseStrictMode ? 1 : 0);
        initMsg.setNeedVideo(EsLivingDetectionManager.s_isOpenVideoRecorder);

        return initMsg.toJson();
    }
}
