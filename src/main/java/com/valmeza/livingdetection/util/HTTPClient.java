/*
 * Sends form-encoded POST requests to two fixed paths under the manager's shared service_base_url
 * and returns the response body as text. Both methods build the form body, create a client that
 * retries on connection failure, execute synchronously on the calling thread and log the body. Any
 * exception leaves the result null.
 */
package com.valmeza.livingdetection.util;

import com.valmeza.livingdetection.EsLivingDetectionManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HTTPClient {

    /**
     * The whole payload travels as a single form field named req, e.g. post("x") sends req=x to
     * the base URL plus "/clc/push".
     */
    public static String post(String req) {
        RequestBody body = new FormBody.Builder()
                .add("req",req)
                .build();
        OkHttpClient http = new OkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .build();

        Request.Builder builder = new Request.Builder()
           .url(EsLivingDetectionManager.service_base_url + "/clc/push");

        builder.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");

        builder.post(body);

        Request request = builder.build();
        Response response = null;
        String json = null;
        try{
            // execute blocks the calling thread, so on Android it must run off the main thread,
            // which rejects network calls.
            response = http.newCall(request).execute();
            json = response.body().string();
            MyLog.debug(json);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The token and the message are sent as two separate form fields to the upload path.
     */
    public static String postVerifyMsg(String token, String verifyMsg) {
        RequestBody body = new FormBody.Builder()
                .add("token",token)
                .add("verifyMsg",verifyMsg)
                .build();
        OkHttpClient http = new OkHttpClient().newBuilder()
            .retryOnConnectionFailure(true)
            .build();

        Request.Builder builder = new Request.Builder()
                .url(EsLivingDetectionManager.service_base_url + "/livingdetection/rpverifyh5/public/uploadVerifyMsg");

        builder.addHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");

        builder.post(body);

        Request request = builder.build();
        Response response = null;
        String json = null;
        try{
            response = http.newCall(request).execute();
            json = response.body().string();
            MyLog.debug(json);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return json;
    }
}
