/*
 * Stands in for the device's hardware H.264 and AAC encoders, which Robolectric's MediaCodec does not
 * have: registers "video/avc" and "audio/mp4a-latm" encoders with ShadowMediaCodec. The video codec
 * turns each input frame into one access unit, an Annex-B start code and IDR NAL header followed by a
 * run-length code (count, value) of the input bytes, so the output depends on the input and
 * ShadowMediaMuxer writes a non-empty file. The AAC codec emits a 7-byte ADTS-like header plus a
 * run-length code of the PCM. On configure both put codec-specific data (csd-0/csd-1) into the output
 * format, as real encoders do, so MediaMuxer.addTrack takes it.
 */
package com.valmeza.livingdetection.stubs;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

public final class FakeVideoCodec {

    private static final int VIDEO_INPUT_SIZE = 1280 * 720 * 3 / 2;
    private static final int VIDEO_OUTPUT_SIZE = 512 * 1024;
    private static final int AUDIO_BUFFER_SIZE = 16 * 1024;

    private FakeVideoCodec() {
    }

    /** Registers both encoders; call before the code under test creates a codec. */
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(VIDEO_INPUT_SIZE, VIDEO_OUTPUT_SIZE,
                        new RunLengthCodec(new byte[] {0, 0, 0, 1, 0x65},
                                new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1e},
                                new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2})));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER_SIZE, AUDIO_BUFFER_SIZE,
                        new RunLengthCodec(new byte[] {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0, 0x1f, (byte) 0xfc},
                                new byte[] {0x12, 0x08}, null)));
    }

    /** One output unit per input buffer: header + (count, value) pairs; an empty input gives no bytes. */
    private static final class RunLengthCodec implements ShadowMediaCodec.CodecConfig.Codec {
        private final byte[] header;
        private final byte[] csd0;
        private final byte[] csd1;

        RunLengthCodec(byte[] header, byte[] csd0, byte[] csd1) {
            this.header = header;
            this.csd0 = csd0;
            this.csd1 = csd1;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            if (csd1 != null) {
                format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            out.put(header);
            // A real encoder compresses. This one stops once fewer than 2 output bytes are free,
            // leaving the rest of the input unread.
            while (in.hasRemaining() && out.remaining() >= 2) {
                byte value = in.get();
                int count = 1;
                while (count < 255 && in.hasRemaining() && in.get(in.position()) == value) {
                    in.get();
                    count++;
                }
                out.put((byte) count).put(value);
            }
        }
    }
}
