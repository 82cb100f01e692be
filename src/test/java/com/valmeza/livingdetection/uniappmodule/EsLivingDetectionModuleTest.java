package com.valmeza.livingdetection.uniappmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsLivingDetectionModuleTest {
    private Harness h;

    @Before
    public void setUp() {
        h = new Harness();
    }

    @Test
    public void verifyInitNeedsLivingType() {
        assertEquals("ELD_PARAME_ERROR", h.verifyInit("{language: 'EN'}").getString("code"));
    }

    @Test
    public void verifyInitAnswersTheInitMessage() {
        h.module.Init();
        JSONObject result = h.verifyInit("{livingType: 12, language: 'EN'}");
        assertEquals("ELD_SUCCESS", result.getString("code"));
        assertEquals("1.24.0", JSONObject.parseObject(result.getString("data")).getString("sdkVersion"));
    }

    @Test
    public void verifyInitRefusesUnknownActions() {
        assertEquals("ELD_FAILED", h.verifyInit("{livingType: 7}").getString("code"));
        assertEquals("ELD_FAILED", h.verifyInit("{livingType: 12345}").getString("code"));
    }

    @Test
    public void startNeedsATokenAndAnInit() {
        h.start(null);
        h.start(Harness.token("t1", "http://127.0.0.1:1"));
        assertEquals("ELD_PARAME_ERROR", h.answers.get(0).getString("code"));
        assertEquals("ELD_FAILED", h.answers.get(1).getString("code"));
        assertNull(h.screen);
    }

    @Test
    public void startRefusesATokenThatIsNotJson() {
        h.verifyInit("{livingType: 12}");
        h.start("not a token");
        assertEquals("ELD_PARAME_ERROR", h.answers.get(0).getString("code"));
        assertNull(h.screen);
    }

    @Test
    public void falseOptionsStayOff() {
        h.verifyInit("{livingType: 12, isAutoUploadVerify: true, isAutoUploadVerifyMsg: false, takeMultiImg: false}");
        assertFalse(EsLivingDetectionManager.s_isAutoUploadVerifyMsg);
        assertFalse(EsLivingDetectionManager.g_config.isTakePhotoEveryType());
    }

    @Test
    public void noVideoAnswersFailed() {
        h.verifyInit("{livingType: 12}");
        JSONObject options = new JSONObject();
        options.put("token", Harness.token("never-recorded", null));
        assertEquals("ELD_FAILED", h.module.getLivingDetectVideo(options).getString("code"));
    }
}
