package com.valmeza.livingdetection.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ifaa.esfaceauth.R;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.Harness;
import com.valmeza.livingdetection.ShadowVoicePool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FaceAuthActivityTest {
    private static final String TOKEN = Harness.token("inner-token", "http://127.0.0.1:1");
    private Harness h;

    @Before
    public void setUp() {
        h = new Harness();
    }

    private String title() {
        return ((TextView) h.screen.findViewById(R.id.tv_face_status)).getText().toString();
    }

    private int background() {
        return ((ColorDrawable) h.screen.findViewById(R.id.linearLayout).getBackground()).getColor();
    }

    @Test
    public void goodFramesWalkBothActionsToSuccess() throws Exception {
        h.verifyInit("{livingType: 12, language: 'EN', navigate: true}");
        h.start(TOKEN);
        assertEquals("Initializing, please wait", title());
        h.start(Harness.token("second-token", "http://127.0.0.1:1"));
        assertEquals("ELD_FAILED", h.answers.remove(0).getString("code"));

        h.frames(128, 3);
        assertEquals(1, h.screen.breadcrumbsView.getCurrentStep());
        h.frames(128, 3);
        JSONObject answer = h.answer();
        assertEquals("ELD_SUCCESS", answer.getString("code"));
        assertEquals(TOKEN, answer.getString("token"));
        JSONObject verifyMsg = JSONObject.parseObject(answer.getString("data"));
        assertEquals("inner-token", verifyMsg.getString("token"));
        assertEquals(12, verifyMsg.getIntValue("livingType"));
    }

    /** Frames 100 ms apart, as the colour timing needs, until the callback answers. */
    private Set<Integer> colourFrames(int luma) throws Exception {
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 30 && h.answers.isEmpty(); i++) {
            Thread.sleep(100);
            h.frames(luma, 1);
            colours.add(background());
        }
        return colours;
    }

    @Test
    public void colourfulActionShowsThreeColoursAtFullBrightness() throws Exception {
        h.verifyInit("{livingType: 6}");
        h.start(TOKEN);
        h.frames(128, 1);
        assertEquals(1.0f, h.screen.getWindow().getAttributes().screenBrightness, 0f);
        Set<Integer> colours = colourFrames(128);
        assertTrue(colours.containsAll(java.util.Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)));
        assertEquals("ELD_SUCCESS", h.answer().getString("code"));
    }

    @Test
    public void lightAttackAsksToGoOnAndCancelEnds() throws Exception {
        h.verifyInit("{livingType: 6}");
        h.start(TOKEN);
        h.frames(128, 1);
        Thread.sleep(100);
        h.frames(250, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        h.frames(128, 1);
        assertEquals("ELD_CANCEL", h.answer().getString("code"));
    }

    @Test
    public void nonStrictModeSkipsTheColours() throws Exception {
        h.verifyInit("{livingType: 6}");
        EsLivingDetectionManager.s_isUseStrictMode = false;
        h.start(TOKEN);
        h.frames(128, 1);
        Thread.sleep(100);
        h.frames(250, 2);
        assertEquals("ELD_SUCCESS", h.answer().getString("code"));
    }

    @Test
    public void backButtonCancels() throws Exception {
        h.verifyInit("{livingType: 2}");
        h.start(TOKEN);
        h.screen.findViewById(R.id.btn_back).performClick();
        h.frames(128, 1);
        assertEquals("ELD_CANCEL", h.answer().getString("code"));
    }

    @Test
    public void leavingTheScreenExits() throws Exception {
        h.verifyInit("{livingType: 2}");
        h.start(TOKEN);
        h.controller.pause().stop();
        assertEquals("ELD_EXIT", h.answer().getString("code"));
    }

    @Test
    public void deniedCameraEndsInPermission() throws Exception {
        shadowOf(h.host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        h.verifyInit("{livingType: 2}");
        h.start(TOKEN);
        h.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("ELD_PERMISSION", h.answer().getString("code"));
    }

    /** Whether a whole detection in this language played its prompts from this asset folder only. */
    private boolean promptsPlayFrom(String language, String folder) throws Exception {
        h = new Harness();
        ShadowVoicePool.played.clear();
        h.verifyInit("{livingType: 12, language: '" + language + "'}");
        EsLivingDetectionManager.s_isPlayAudio = true;
        h.start(TOKEN);
        h.frames(128, 6);
        h.answer();
        Set<Long> offsets = new HashSet<>();
        for (String clip : h.host.getAssets().list(folder)) {
            offsets.add(h.host.getAssets().openFd(folder + "/" + clip).getStartOffset());
        }
        long complete = h.host.getAssets().openFd(folder + "/complete.wav").getStartOffset();
        for (int i = 0; i < 100 && !ShadowVoicePool.played.contains(complete); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        return ShadowVoicePool.played.size() > 1 && offsets.containsAll(ShadowVoicePool.played);
    }

    @Test
    public void promptsPlayInTheScreensLanguage() throws Exception {
        assertTrue(promptsPlayFrom("EN", "voice"));
        assertTrue(promptsPlayFrom("CN", "voice_cn"));
        assertTrue(promptsPlayFrom("JP", "voice_jp"));
    }

    @Test
    public void darkFramesAskForMoreLight() {
        h.verifyInit("{livingType: 2}");
        h.start(TOKEN);
        h.frames(20, 1);
        assertEquals("光线太暗，请在光线充足的环境下检测", title());
    }
}
