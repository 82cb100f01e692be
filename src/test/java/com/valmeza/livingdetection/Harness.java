package com.valmeza.livingdetection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.stubs.FakeCamera;
import com.valmeza.livingdetection.stubs.FakeVideoCodec;
import com.valmeza.livingdetection.uniappmodule.EsLivingDetectionModule;
import com.valmeza.livingdetection.util.LogManager;
import com.valmeza.livingdetection.videorecorder.MediaUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A uni-app host page with the module on it, as the tests drive it. */
public class Harness {
    public static final int W = 640, H = 480;
    public final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    public final EsLivingDetectionModule module = new EsLivingDetectionModule();
    public final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    public ActivityController<FaceAuthActivity> controller;
    public FaceAuthActivity screen;
    public FakeCamera camera;

    public Harness() {
        EsLivingDetectionManager.isRunning = false;
        EsLivingDetectionManager.s_isOpenVideoRecorder = false;
        EsLivingDetectionManager.s_isAutoUploadVerifyMsg = false;
        EsLivingDetectionManager.s_isUseStrictMode = true;
        EsLivingDetectionManager.s_isPlayAudio = false;
        FaceAuthActivity.currentInstance = null;
        MediaUtil.getDefault().release();
        LogManager.init(host, false);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install(host);
        FakeVideoCodec.install();
        module.mWXSDKInstance = new WXSDKInstance(host);
    }

    public JSONObject verifyInit(String options) {
        return module.verifyInit(JSONObject.parseObject(options));
    }

    public static String token(String inner, String baseURL) {
        JSONObject token = new JSONObject();
        token.put("token", inner);
        token.put("baseURL", baseURL);
        return token.toJSONString();
    }

    /** startLivingDetect, then brings up the screen it started, if any. */
    public void start(String token) {
        JSONObject options = new JSONObject();
        options.put("token", token);
        module.startLivingDetect(options, data -> answers.add((JSONObject) data));
        showScreen();
    }

    /** Brings up the screen that the host was last asked to start, if any. */
    public void showScreen() {
        Intent next = shadowOf(host).getNextStartedActivity();
        if (next != null) {
            controller = Robolectric.buildActivity(FaceAuthActivity.class, next).setup();
            screen = controller.get();
            camera = FakeCamera.attach(screen.getWindow().getDecorView());
        }
    }

    /** Frames through the camera stand-in, which hands them to the screen's onImageData. */
    public void frames(int luma, int count) {
        for (int i = 0; i < count; i++) {
            camera.pushFrame(FakeCamera.frame(W, H, luma), W, H);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callback's answer, waiting for background threads up to 10 s. */
    public JSONObject answer() throws InterruptedException {
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        return answers.isEmpty() ? null : answers.get(0);
    }
}
