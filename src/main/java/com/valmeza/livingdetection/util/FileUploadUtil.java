/*
 * Uploads a recorded file to a storage host with a multipart form POST whose fields come from a
 * Base64-encoded JSON policy. The async entry point starts a background thread that polls the
 * camera's shared isFileFinished flag until recording ends or a timeout passes, then runs the
 * synchronous upload on that same thread. The synchronous path decodes the policy, builds the
 * form, executes the request and reports success only for HTTP status 200; any parse, file or
 * network exception is logged and yields false.
 */
package com.valmeza.livingdetection.util;

import android.util.Base64;

import com.valmeza.livingdetection.camera.CameraHelper;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FileUploadUtil {

    /**
     * 同步上传文件
     *
     * @param filePath 文件路径
     * @param ossPolicy Base64编码的OSS策略
     */
    public static boolean uploadFile(String filePath, String ossPolicy) {

        // A null path or policy returns false before any decoding or network work.
        if (filePath == null || ossPolicy == null) {
            return false;
        }

        boolean result = false;
        try {
            byte[] decode = Base64.decode(ossPolicy, Base64.DEFAULT);
            // The decoded bytes become a string in the platform default charset, and a missing key
            // makes getString throw, which the catch below turns into false.
            String ossPolicyJson = new String(decode);
            //拿到json数据进行赋值
            JSONObject dataJson = new JSONObject(ossPolicyJson);
            String accessid = dataJson.getString("accessid");
            String signature = dataJson.getString("signature");
            //阿里云存储的路径
            String url = dataJson.getString("host");
            String fileName = dataJson.getString("fileName");
            String dir = dataJson.getString("dir");
            String policy = dataJson.getString("policy");
            //阿里云存储的路径+默认文件名称
            String name = dir + fileName;
            File uploadFile = new File(filePath);

            // 上传前检查文件大小
            MyLog.debug("上传前检查文件，文件大小：" + uploadFile.length() + " bytes");

            OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("key", name)
                    .addFormDataPart("policy", policy)
                    .addFormDataPart("OSSAccessKeyId", accessid)
                    .addFormDataPart("success_action_status", "200")
                    .addFormDataPart("signature", signature)
                    .addFormDataPart("file", name, RequestBody.create(MediaType.parse("video/mp4"), uploadFile))
                    .build();

            MyLog.debug("开始构建上传请求，文件大小：" + uploadFile.length() + " bytes");

            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", multipartBody)
                    .build();

            MyLog.debug("开始执行上传请求，文件大小：" + uploadFile.length() + " bytes");

            Response response = client.newCall(request).execute();
            // The body is read only to consume it, and just the headers and status code are used
            // afterwards.
            response.body().string();

            // 记录响应头信息
            MyLog.debug("文件上传结果： " + response.headers().toString());

            if (response.code() == 200) {
                result = true;
                MyLog.debug("文件上传成功，文件大小：" + uploadFile.length() + " bytes");
            } else {
                MyLog.error("文件上传失败，文件大小：" + uploadFile.length() + " bytes");
            }
        } catch (Exception e) {
            MyLog.error("文件上传发生异常：" + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 等待文件稳定（录像完成且文件不再被写入）
     * @param filePath 文件路径
     * @return 文件是否稳定可用
     */
    private static boolean waitForFileStable(final String filePath) {
        long startTime = System.currentTimeMillis();
        // The wait is capped at 100 seconds, which with 200 ms polls is about 500 checks before
        // giving up.
        final int MAX_WAIT_TIME = 100 * 1000; // 最大等待时间

        try {
            // 等待录像完成
            while (!CameraHelper.isFileFinished) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed > MAX_WAIT_TIME) {
                    MyLog.warn("等待文件稳定超时：" + filePath);
                    return false;
                }
                MyLog.debug("等待录像结束中... 已等待 " + elapsed + "ms");
                Thread.sleep(200); // 每200ms检查一次
            }

            // After the flag flips, a fixed 300 ms pause gives the writer time to flush before the
            // upload opens the file.
            Thread.sleep(300); // 额外等待确保文件完全写入
            MyLog.debug("录像已完成，文件稳定：" + filePath);
            return true;

        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up this thread see the interruption,
            // and the file is then reported as not ready.
            Thread.currentThread().interrupt();
            MyLog.error("等待文件稳定时被中断：" + e.getMessage());
            return false;
        } catch (Exception e) {
            MyLog.error("等待文件稳定时发生异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 异步上传文件，等待录像完成后再上传
     * @param filePath 文件路径
     * @param ossPolicy OSS策略
     */
    public static void uploadFileAsync(final String filePath, final String ossPolicy) {
        MyLog.debug("开始执行异步文件上传");

        // The upload's boolean result never reaches the caller and shows only in uploadFile's own
        // log lines.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 等待文件稳定（录像完成）
                if (!waitForFileStable(filePath)) {
                    MyLog.error("文件未就绪，取消上传");
                    return;
                }

                // 开始上传
                uploadFile(filePath, ossPolicy);
            }
        }).start();
    }
}
