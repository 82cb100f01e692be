/*
 * Keeps a static upload switch, set by init, and a business id, set by setBusinessId. When a
 * result is not success and the switch is on, uploadLogIfFailed queues work on the network pool.
 * That work uploads the log file, puts the business id and the returned log id into JSON, and
 * passes the JSON to HTTPClient.post.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

/**
 * 日志管理：检测失败时按需上传本地日志
 */
public class LogManager {
    /**
     * Volatile, so values set on one thread are seen by the network thread that reads them.
     */
    private static volatile boolean uploadOnError = false;
    private static volatile String businessId;

    public static void init(Context context, boolean uploadOnError) {
        MyLog.init(context);
        LogManager.uploadOnError = uploadOnError;
        MyLog.debug("日志上传开关：" + uploadOnError);
    }

    public static void setBusinessId(String id) {
        businessId = id;
    }

    /** 检测结果不是成功且开关打开时，在后台上传日志并推送业务ID与日志ID */
    public static void uploadLogIfFailed(EsLivingDetectErrorCode code) {
        if (code == EsLivingDetectErrorCode.ELD_SUCCESS || !uploadOnError) {
            return;
        }
        // The id is read now, so a later setBusinessId call does not change what this upload
        // reports.
        final String id = businessId;
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                String logId = MyLog.uploadLogFile();
                JSONObject json = new JSONObject();
                json.put("businessId", id);
                json.put("logId", logId);
                MyLog.info("检测失败，上传日志 logId：" + logId);
                HTTPClient.post(json.toJSONString());
            }
        });
    }
}
