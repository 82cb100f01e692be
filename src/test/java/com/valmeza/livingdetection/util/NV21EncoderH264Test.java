/*
 * Feeds three uniform NV21 frames through NV21EncoderH264, backed by FakeVideoCodec, and collects
 * each H.264 unit the listener receives.
 */
package com.valmeza.livingdetection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmeza.livingdetection.stubs.FakeCamera;
import com.valmeza.livingdetection.stubs.FakeVideoCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NV21EncoderH264Test {

    @Test
    public void queuedFramesComeBackAsH264() {
        // Registers the fake encoders before the constructor creates its codec.
        FakeVideoCodec.install();
        NV21EncoderH264 encoder = new NV21EncoderH264(64, 48);
        List<byte[]> units = new ArrayList<>();
        encoder.setEncoderListener(units::add);

        // The first call only sees the format change; each later call drains what is ready.
        for (int luma : new int[] {40, 120, 200}) {
            encoder.encoderH264(FakeCamera.frame(64, 48, luma), 1);
        }

        assertEquals(3, units.size());
        // Every unit starts with the fake codec's start code and IDR header.
        assertTrue(Arrays.equals(new byte[] {0, 0, 0, 1, 0x65}, Arrays.copyOf(units.get(0), 5)));
        // The fake codec's bytes encode its input, so the first and third units can differ only if
        // different frame data reached it.
        assertFalse(Arrays.equals(units.get(0), units.get(2)));
    }
}
