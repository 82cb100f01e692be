/*
 * Tests the VideoEncoder singleton against FakeVideoCodec. One test checks that an NV21 frame
 * reaches the codec as NV12 and is delivered when encoding stops. The other checks that a
 * restarted recording's presentation time begins again rather than continuing from the previous
 * one. codecInput() undoes the fake codec's run-length output to recover the exact bytes the codec
 * was given.
 */
package com.valmeza.livingdetection.videorecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmeza.livingdetection.stubs.FakeCamera;
import com.valmeza.livingdetection.stubs.FakeVideoCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    private static final int W = 64, H = 48;
    private final VideoEncoder encoder = VideoEncoder.getInstance();
    private final List<byte[]> units = new ArrayList<>();

    @Before
    public void setUp() {
        FakeVideoCodec.install();
        // The encoder and the MediaUtil default are shared instances, so MediaUtil is released
        // here and the listener is pointed at this test's fresh list.
        MediaUtil.getDefault().release();
        encoder.setEncoderListener(units::add);
    }

    private void start() {
        encoder.setEncoderParams(new EncoderParams(W, H, W * H * 3, 15)).StartEncodeH264Data();
    }

    /** The bytes the codec stand-in was given, back from its 5-byte header and (count, value) pairs. */
    private static byte[] codecInput(byte[] unit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Skips the 5-byte header, then expands each (count, value) pair; for example, bytes
        // 3,100,2,50 give 100,100,100,50,50. Counts can reach 255, hence the & 0xff.
        for (int i = 5; i + 1 < unit.length; i += 2) {
            for (int n = 0; n < (unit[i] & 0xff); n++) {
                out.write(unit[i + 1]);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void aFrameKeepsItsColoursAndIsDrainedAtStop() {
        byte[] nv21 = new byte[W * H * 3 / 2];
        byte[] nv12 = new byte[nv21.length];
        Arrays.fill(nv21, 0, W * H, (byte) 100);
        Arrays.fill(nv12, 0, W * H, (byte) 100);
        // NV21 stores each chroma pair as V then U and NV12 as U then V, so the expected input has
        // every pair swapped while luma stays unchanged.
        for (int i = W * H; i < nv21.length; i += 2) {
            nv21[i] = (byte) 200;
            nv21[i + 1] = 50;
            nv12[i] = 50;
            nv12[i + 1] = (byte) 200;
        }
        start();
        encoder.encoderH264(nv21, 1);
        encoder.stopEncodeH264();
        encoder.releaseEncoder();
        assertEquals(1, units.size());
        assertArrayEquals(nv12, codecInput(units.get(0)));
    }

    @Test
    public void aSecondRecordingStartsItsOwnClock() throws Exception {
        start();
        encoder.encoderH264(FakeCamera.frame(W, H, 128), 1);
        encoder.stopEncodeH264();
        encoder.releaseEncoder();
        // The pause separates the two recordings, and the bound below expects the second
        // recording's first pts to be counted from its own start.
        Thread.sleep(300);
        start();
        encoder.encoderH264(FakeCamera.frame(W, H, 128), 1);
        long pts = ReflectionHelpers.getField(encoder, "lastVideoPts");
        assertTrue(pts < 100_000);
        encoder.stopEncodeH264();
        encoder.releaseEncoder();
    }
}
