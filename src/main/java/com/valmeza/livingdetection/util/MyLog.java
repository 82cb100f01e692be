/*
 * Logs each message to Android logcat and appends the same line to one log file, which can later
 * be read back, truncated or posted as JSON. init must run first to set the shared static logPath.
 * Until then, file operations return early or give a placeholder, but logcat output still happens.
 * The four level methods build the same timestamped line and differ only in logcat priority and in
 * the level prefix written to the file.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 异常信息本地记录
 *
 */
public class MyLog {

    private static final String logTag = "eSandLivingdetection";

    private static String logPath = null;

    /** 日志上传地址 **/
    public static String logUploadUrl = "https://logs.example/livingdetection/uploadLog";

    /**
     * Uses internal files storage when external storage is removable, and the app-specific
     * external files directory otherwise. Returns null when the chosen directory is unavailable,
     * which leaves logging to logcat only.
     */
    private static String getFilePath(Context context) {
        File appCacheDir = null;
        if (Environment.isExternalStorageRemovable()) {
            appCacheDir = context.getFilesDir();
        } else {
            appCacheDir = context.getExternalFilesDir(null);
        }
        if (appCacheDir != null) {
            return appCacheDir.getPath();
        } else {
            return null;
        }
    }

    public static void init(Context context) {
        logPath = getFilePath(context);
    }

    public static void info(String message) {
        // Example: message "start" becomes "[<time>]---> start" in logcat and "INFO [<time>]--->
        // start" in the file.
        String line = "[" + TimeUtil.getCurrentTime() + "]---> " + message;
        Log.i(logTag, line);
        write2File("INFO " + line);
    }

    public static void error(String message) {
        String line = "[" + TimeUtil.getCurrentTime() + "]---> " + message;
        Log.e(logTag, line);
        write2File("ERROR " + line);
    }

    public static void debug(String message) {
        String line = "[" + TimeUtil.getCurrentTime() + "]---> " + message;
        Log.d(logTag, line);
        write2File("DEBUG " + line);
    }

    public static void warn(String message) {
        String line = "[" + TimeUtil.getCurrentTime() + "]---> " + message;
        Log.w(logTag, line);
        write2File("WARN " + line);
    }

    /**
     * 追加一行到日志文件，init 之前不写
     */
    private static synchronized void write2File(String str) {
        // Synchronized so concurrent callers append whole lines one at a time. The directory is
        // recreated if missing, and the file is opened in append mode and closed after each line.
        if (logPath == null) {
            return;
        }
        File logPathFile = new File(logPath);
        if (!logPathFile.exists()) {
            logPathFile.mkdirs();
        }
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logPath + "/valmeZa.log", true)))) {
            bw.write(str);
            bw.newLine();
        } catch (IOException e) {
            // Failures go only to logcat and not through error(), which would call this method
            // again.
            Log.e(logTag, "MyLog write2File error:" + e.getMessage());
        }
    }

    /**
     * Returns "null" before init and "null debug" when the directory is missing. Otherwise it does
     * one read of up to as many chars as the stream reports available, and gives an empty string
     * if opening fails.
     */
    public static String getFileString() {
        if (logPath == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        String logFilePath = logPath + "/valmeZa.log";
        File logPathFile = new File(logPath);
        if (!logPathFile.exists()) {
            return "null debug";
        }
        FileInputStream mFileInputStream = null;
        BufferedReader mReader = null;
        try {
            mFileInputStream = new FileInputStream(logFilePath);
            mReader = new BufferedReader(new InputStreamReader(mFileInputStream));
            char[] buffer = new char[mFileInputStream.available()];
            mReader.read(buffer, 0, buffer.length);
            sb.append(buffer);
        } catch (IOException e) {
            // Errors go through error(), which also appends to this same file.
            error("MyLog write2File error:" + e.getMessage());
        } finally {
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                if (mReader != null) {
                    mReader.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
        return sb.toString();
    }

    public static void clearLog() {
        if (logPath == null) {
            return;
        }
        String logFilePath = logPath + "/valmeZa.log";
        File logPathFile = new File(logPath);
        if (!logPathFile.exists()) {
            logPathFile.mkdirs();
        }
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        try {
            // Opening with append set to false truncates the file to zero length. Writing the
            // empty string adds nothing.
            fos = new FileOutputStream(logFilePath, false);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write("");
        } catch (IOException e) {
            error("MyLog write2File error:" + e.getMessage());
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                error("MyLog write2File error:" + e.getMessage());
            }
        }
    }

    /**
     * Retries on connection failure, with 10 s connect and 20 s read timeouts. execute() sends
     * synchronously, so this blocks the calling thread.
     */
    public static String uploadLogFile() {
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        String log = MyLog.getFileString();
        // The id is returned whether or not the post succeeded, since IOException is caught and
        // ignored. The response is closed unread.
        String logId = UUID.randomUUID().toString();
        try {
            JSONObject param = new JSONObject();
            param.put("log", log);
            param.put("logId", logId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), param.toJSONString());
            Request.Builder builder = new Request.Builder().url(logUploadUrl);
            builder.post(body);
            Request request = builder.build();
            client.newCall(request).execute().close();
        } catch (IOException e) {
        }
        return logId;
    }
}
