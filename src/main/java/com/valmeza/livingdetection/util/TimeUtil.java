/*
 * Formats the current wall-clock time as text for log lines.
 */
package com.valmeza.livingdetection.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /** 当前时间，格式 yyyy-MM-dd HH:mm:ss.SSS，用于日志 */
    public static String getCurrentTime() {
        // A new SimpleDateFormat on each call means no formatter is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
