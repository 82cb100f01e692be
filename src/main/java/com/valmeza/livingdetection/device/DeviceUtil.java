/*
 * Static getters that read the device's ANDROID_ID secure setting, OS release and model from
 * Build, and the host app's label and package name from the given context.
 */
package com.valmeza.livingdetection.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备与应用信息
 */
public class DeviceUtil {

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAppName(Context context) {
        // The label is a CharSequence, so String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
