/*
 * The start: what a uni-app host does with the module, and no more, run under Robolectric with the
 * stand-ins of stubs/ (camera device, video codec, local server). Prints every answer.
 *   mvn -B -Pexample test
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.stubs.FakeCamera;
import com.valmeza.livingdetection.stubs.FakeVideoCodec;
import com.valmeza.livingdetection.stubs.LocalServer;
import com.valmeza.livingdetection.uniappmodule.EsLivingDetectionModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    @Test
    public void run() throws Exception {
        LocalServer server = LocalServer.start();
        // 宿主页面与摄像头
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The module opens the camera screen, so the permission is granted before any call that
        // can start it.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FakeCamera.install(page);
        FakeVideoCodec.install();
        EsLivingDetectionModule module = new EsLivingDetectionModule();
        // The module starts activities from this page, which is why the next started activity is
        // read from the page's shadow below.
        module.mWXSDKInstance = new WXSDKInstance(page);

        module.Init();
        System.out.println("Init: called");
        System.out.println("verifyInit: " + module.verifyInit(JSONObject.parseObject(
                "{livingType: 12, isRecordVideo: true, isAutoUploadVerify: true, language: 'EN'}")));

        JSONObject options = new JSONObject();
        // The token option is itself a JSON string of the {token, baseURL} form that LDTToken
        // reads.
        options.put("token", "{\"token\":\"demo-token\",\"baseURL\":\"" + server.baseURL() + "\"}");
        AtomicReference<Object> answer = new AtomicReference<>();
        module.startLivingDetect(options, answer::set);

        FaceAuthActivity screen = Robolectric.buildActivity(FaceAuthActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        FakeCamera camera = FakeCamera.attach(screen.getWindow().getDecorView());
        // At most 200 rounds of about 20 ms each, stopping as soon as the callback has set an
        // answer. Idling the main looper lets posted callbacks run between frames.
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            camera.pushFrame(FakeCamera.frame(640, 480, 128), 640, 480);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("startLivingDetect: " + answer.get());
        System.out.println("getLivingDetectVideo: " + module.getLivingDetectVideo(options));
        server.stop();
    }
}
