package com.valmeza.livingdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EsLivingDetectionManagerTest {

    @Test
    public void stopCurrentLDTTellsWhetherItStopped() {
        Harness h = new Harness();
        EsLivingDetectionManager manager = new EsLivingDetectionManager(h.host);
        assertFalse(manager.stopCurrentLDT());
        manager.verifyInit(2);
        List<EsLivingDetectResult> results = new ArrayList<>();
        manager.startLivingDetect(Harness.token("inner-token", "http://127.0.0.1:1"), results::add);
        h.showScreen();
        assertTrue(manager.stopCurrentLDT());
        h.controller.pause().stop();
        assertEquals(EsLivingDetectErrorCode.ELD_EXIT, results.get(0).getCode());
        assertFalse(manager.stopCurrentLDT());
    }
}
