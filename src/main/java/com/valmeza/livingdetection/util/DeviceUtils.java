/*
 * Sets the activity window's brightness from a value on a 0..255 scale.
 */
package com.valmeza.livingdetection.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class DeviceUtils {

    /** 设置当前窗口亮度，brightness 取值 0..255 */
    public static void setScreenBrightness(Activity activity, int brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Clamps the value to 0..255, then scales it to the 0..1 float the window uses; e.g. 300
        // becomes 1.0 and 128 becomes about 0.502.
        lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        window.setAttributes(lp);
    }
}
