/*
 * Encodes camera preview frames to H.264 with MediaCodec and hands each encoded chunk to a
 * listener. The constructor configures and starts the codec, so frames can go to encoderH264 at
 * once. Each frame is converted from NV21 to NV12, rotated by 90 degrees in a direction chosen by
 * the orientation value, and queued. All output ready at that moment is then drained to the
 * listener.
 */
package com.valmeza.livingdetection.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class NV21EncoderH264 {

    private MediaCodec mediaCodec;
    private int width;
    private int height;
    private int frameRate = 15;

    private EncoderListener encoderListener;

    public NV21EncoderH264(int width, int height) {
        this.width = width;
        this.height = height;
        initMediaCodec();
    }

    private void initMediaCodec() {
        try {
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
            // Width and height are swapped because every frame is rotated 90 degrees before
            // encoding. Bit rate is five bits per pixel of one frame, e.g. 640x480 gives 1,536,000
            // bits per second. A key frame is requested every second.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, height, width);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void encoderH264(byte[] nv21, int orientation) {
        byte[] nv12 = NV21ToNV12(nv21, width, height);
        byte[] nv = null;
        // Orientation 1 rotates counterclockwise; 0, 2, 3 and any other value rotate clockwise.
        switch (orientation) {
            case 0:
                nv = rotateNV21Right(nv12, width, height);
                break;
            case 1:
                nv = rotateNV12Left(nv12, width, height);
                break;
            case 2:
                nv = rotateNV21Right(nv12, width, height);
                break;
            case 3:
            default:
                nv = rotateNV21Right(nv12, width, height);
                break;
        }
        try {
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            // A timeout of -1 blocks until an input buffer is free. The timestamp is in
            // microseconds, derived from System.nanoTime.
            int inputBufferId = mediaCodec.dequeueInputBuffer(-1);
            if (inputBufferId >= 0) {
                ByteBuffer byteBuffer = inputBuffers[inputBufferId];
                byteBuffer.clear();
                byteBuffer.put(nv);
                mediaCodec.queueInputBuffer(inputBufferId, 0, nv.length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Timeout 0 drains only output already available. Any negative id, such as
            // try-again-later or a format or buffer change notice, ends the loop, so output not
            // yet ready is delivered on a later call.
            int outputBufferId = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferId >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferId];
                byte[] h264 = new byte[bufferInfo.size];
                outputBuffer.get(h264);
                if (encoderListener != null) {
                    encoderListener.h264(h264);
                }
                mediaCodec.releaseOutputBuffer(outputBufferId, false);
                outputBufferId = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private byte[] NV21ToNV12(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        byte[] nv12 = new byte[frameSize * 3 / 2];
        System.arraycopy(nv21, 0, nv12, 0, frameSize);
        // In NV21, the chroma after the frameSize luma bytes is interleaved V,U pairs; the two
        // loops swap each pair into U,V order. Example: V0 U0 V1 U1 becomes U0 V0 U1 V1.
        for (int i = 0; i < frameSize / 2; i += 2) {
            nv12[frameSize + i + 1] = nv21[i + frameSize];
        }
        for (int i = 0; i < frameSize / 2; i += 2) {
            nv12[frameSize + i] = nv21[i + frameSize + 1];
        }
        return nv12;
    }

    private byte[] rotateNV21Right(byte[] char_input, int w, int h) {
        byte[] data = new byte[w * h * 3 / 2];
        int k = 0;
        // Clockwise luma rotation: each source column, read bottom row to top, becomes one output
        // row. Example: w=2, h=2 with rows a b / c d gives c a / d b.
        for (int i = 0; i < w; i++) {
            for (int j = h - 1; j >= 0; j--) {
                data[k++] = char_input[j * w + i];
            }
        }
        // Chroma is filled from the end backward, taking column pairs from the right and rows from
        // top to bottom, so each two-byte pair keeps its order.
        k = w * h * 3 / 2 - 1;
        for (int i = w - 1; i > 0; i -= 2) {
            for (int j = 0; j < h / 2; j++) {
                data[k] = char_input[w * h + j * w + i];
                data[k - 1] = char_input[w * h + j * w + (i - 1)];
                k -= 2;
            }
        }
        return data;
    }

    public byte[] rotateNV12Left(byte[] nv12, int width, int height) {
        int y_total = width * height;
        byte[] data = new byte[y_total + y_total / 2];
        // the luma plane is walked with the encoder's own dimensions
        int i = this.width - 1;
        int k = 0;
        // Counterclockwise luma rotation: source columns from right to left, each read top to
        // bottom, become successive output rows.
        for (; i >= 0; i--) {
            for (int j = 0; j < this.height; j++) {
                data[k++] = nv12[j * this.width + i];
            }
        }
        // Chroma pairs are taken from the rightmost pair leftward, each column of pairs read top
        // to bottom, with the U byte written before V.
        for (int q = width - 2; q >= 0; q -= 2) {
            for (int r = 0; r < height / 2; r++) {
                int uIndex = y_total + r * width + q;
                int vIndex = y_total + r * width + (q + 1);
                data[k] = nv12[uIndex];
                data[k + 1] = nv12[vIndex];
                k += 2;
            }
        }
        return data;
    }

    /**
     * Stops and frees the codec; the encoder takes no frames afterwards.
     */
    public void release() {
        mediaCodec.stop();
        mediaCodec.release();
    }

    public void setEncoderListener(EncoderListener listener) {
        // Only one listener is held: a later call replaces it, and null stops delivery of encoded
        // chunks.
        this.encoderListener = listener;
    }

    public interface EncoderListener {
        void h264(byte[] bytes);
    }
}
