/*
 * Turns a sequence of Bitmaps from an IProvider into an H.264 MP4 file on the calling thread.
 * start() reads the first bitmap to fix an even frame size, then prepare() builds the codec and
 * muxer. Each bitmap is converted to NV12 by bitmapToNV12, fed in by queueFrame and followed by a
 * drain() that moves encoded samples into the muxer. An end-of-stream buffer and a final blocking
 * drain finish the file, and release() always runs last. Progress goes to the Processable with
 * repeated values dropped, and every failure is logged and swallowed, so a caller learns of it
 * only from the log or from the output file.
 */
package com.valmeza.livingdetection.avc.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.valmeza.livingdetection.avc.IProvider;
import com.valmeza.livingdetection.avc.Processable;
import com.valmeza.livingdetection.util.MyLog;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 将一组 Bitmap 编码为 H.264 并封装成 MP4 文件（同步执行，需在后台线程调用）
 */
public class AvcEncoder {

    /**
     * Each dequeue waits up to 10 ms (the unit is microseconds).
     */
    private static final int TIMEOUT_US = 10000;
    // 结束流时最多等待的空轮询次数
    private static final int MAX_EOS_TRIES = 200;

    private final IProvider<Bitmap> mProvider;
    private final int mFps;
    private final File mOutFile;
    private final int mBitRate;
    private final Processable mProcessable;

    /**
     * The codec and muxer exist only between prepare() and release(), so one instance should be
     * started at most once at a time.
     */
    private MediaCodec mCodec;
    private MediaMuxer mMuxer;
    /**
     * mTrackIndex and mMuxerStarted stay unset until the codec reports its output format, because
     * the muxer needs that format before it can accept samples.
     */
    private int mTrackIndex = -1;
    private boolean mMuxerStarted = false;
    private int mWidth;
    private int mHeight;
    /**
     * Starts at -1 so that the first real value, even 0, is always reported.
     */
    private int mLastProgress = -1;

    public AvcEncoder(IProvider<Bitmap> provider, int fps, File out, int bitRate, Processable processable) {
        this.mProvider = provider;
        // A non-positive fps falls back to 15, which also keeps the timestamp division in start()
        // from dividing by zero.
        this.mFps = fps > 0 ? fps : 15;
        this.mOutFile = out;
        this.mBitRate = bitRate;
        this.mProcessable = processable;
    }

    /**
     * 开始编码：逐张取图 -> NV12 -> MediaCodec -> MediaMuxer，结束后写完文件
     */
    public void start() {
        // An empty provider returns before any codec or file is created, and no progress is
        // reported.
        if (mProvider == null || !mProvider.hasNext()) {
            MyLog.warn("AvcEncoder: 没有可编码的图片");
            return;
        }
        // Clamped to at least 1 so that the progress division cannot divide by zero when size()
        // reports 0.
        int total = Math.max(mProvider.size(), 1);
        int index = 0;
        try {
            Bitmap bitmap = mProvider.next();
            // 宽高取偶数，YUV420 要求
            mWidth = bitmap.getWidth() & ~1;
            mHeight = bitmap.getHeight() & ~1;
            // Odd sizes lose one pixel (641x481 becomes 640x480); a 1-pixel side becomes 0 and
            // throws, which the catch below logs.
            if (mWidth <= 0 || mHeight <= 0) {
                throw new IllegalArgumentException("图片尺寸无效：" + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            prepare();
            while (bitmap != null) {
                // The timestamp in microseconds is index / fps seconds; at 15 fps the fourth frame
                // (index 3) gets 200000.
                queueFrame(bitmapToNV12(bitmap), index * 1000000L / mFps, false);
                // Draining after every frame keeps the codec's output buffers free so that later
                // inputs can be dequeued.
                drain(false);
                index++;
                // Capped at 99 so that 100 is reported only after the final drain; with total 10,
                // index 10 gives 100, which shows as 99.
                report(Math.min(99, index * 100 / total));
                bitmap = mProvider.hasNext() ? mProvider.next() : null;
            }
            // 发送结束标志并排空编码器
            queueFrame(null, index * 1000000L / mFps, true);
            // A blocking drain that waits for the end-of-stream flag, so that all trailing samples
            // reach the muxer before it is stopped.
            drain(true);
            report(100);
            MyLog.debug("AvcEncoder: 编码完成，帧数=" + index + "，文件=" + mOutFile.getPath());
        } catch (Exception e) {
            MyLog.error("AvcEncoder: 编码失败：" + e.getMessage());
        } finally {
            // Runs on success and on failure, so the codec and muxer never outlive start().
            release();
        }
    }

    private void prepare() throws Exception {
        // The default bit rate is width x height x 5; for 640x480 that is 1,536,000 bit/s.
        int bitRate = mBitRate > 0 ? mBitRate : mWidth * mHeight * 5;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar); // nv12
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
        // Requests one key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        File dir = mOutFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The muxer is created here but started only in drain(), once the track format is known.
        mMuxer = new MediaMuxer(mOutFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * 送入一帧（data 为 null 且 endOfStream 时送结束标志），输入缓冲区不足时先排空输出
     */
    private void queueFrame(byte[] data, long ptsUs, boolean endOfStream) {
        int inputIndex;
        // While no input buffer is free, pending output is drained so the codec can release one;
        // this loop blocks until a slot opens.
        while ((inputIndex = mCodec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        if (endOfStream) {
            mCodec.queueInputBuffer(inputIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
        ByteBuffer input = mCodec.getInputBuffer(inputIndex);
        // The buffer is cleared before the whole frame is written; data.length must fit the
        // codec's input buffer or put() throws.
        input.clear();
        input.put(data);
        mCodec.queueInputBuffer(inputIndex, 0, data.length, ptsUs, 0);
    }

    /**
     * 取出编码输出写入封装器；endOfStream 为 true 时一直等到结束标志
     */
    private void drain(boolean endOfStream) {
        // With endOfStream false this returns at the first empty poll; with true it keeps polling
        // until the EOS flag arrives or more than 200 empty polls (about 2 s) have passed.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            int outputIndex = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleTries > MAX_EOS_TRIES) {
                    break;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 输出格式（含 csd）确定后添加轨道并启动封装器
                if (!mMuxerStarted) {
                    // The track is added and the muxer started only on the first format change,
                    // since a muxer cannot take new tracks once started.
                    mTrackIndex = mMuxer.addTrack(mCodec.getOutputFormat());
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (outputIndex >= 0) {
                ByteBuffer output = mCodec.getOutputBuffer(outputIndex);
                // 配置数据已在输出格式中，不写入
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-config buffers are skipped by zeroing their size, because the muxer
                    // already received that data in the track format.
                    info.size = 0;
                }
                // Samples that arrive before the muxer has started are dropped rather than
                // written.
                if (info.size > 0 && mMuxerStarted && output != null) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mTrackIndex, output, info);
                }
                // Every dequeued output buffer is returned to the codec, including ones that were
                // skipped.
                mCodec.releaseOutputBuffer(outputIndex, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * ARGB -> NV12（YYYY... UVUV...），BT.601 公式，色度取每个 2x2 块左上角像素
     */
    private byte[] bitmapToNV12(Bitmap bitmap) {
        // Smaller bitmaps are scaled up to the frame size; larger ones are read from their
        // top-left corner by the getPixels call below.
        if (bitmap.getWidth() < mWidth || bitmap.getHeight() < mHeight) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
        int[] argb = new int[mWidth * mHeight];
        bitmap.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
        int frameSize = mWidth * mHeight;
        // Y takes w*h bytes and interleaved UV takes half that, so 640x480 needs 460800 bytes.
        byte[] yuv = new byte[frameSize * 3 / 2];
        int uvIndex = frameSize;
        for (int j = 0; j < mHeight; j++) {
            for (int i = 0; i < mWidth; i++) {
                int c = argb[j * mWidth + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Integer BT.601 studio range: white (255,255,255) gives 235 and black gives 16.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[j * mWidth + i] = (byte) clamp(y);
                // Chroma is sampled only at even rows and columns, writing U then V, so exactly
                // (w/2)*(h/2) pairs fill the second half of the array.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uvIndex++] = (byte) clamp(u);
                    yuv[uvIndex++] = (byte) clamp(v);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Repeated percentages are suppressed, so the listener sees each value once.
     */
    private void report(int progress) {
        if (mProcessable != null && progress != mLastProgress) {
            mLastProgress = progress;
            mProcessable.onProcess(progress);
        }
    }

    /**
     * The codec is released even if stop() throws. The muxer is stopped only if it was started,
     * and both references are cleared so a second call does nothing.
     */
    private void release() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                MyLog.error("AvcEncoder: 停止编码器失败：" + e.getMessage());
            }
            mCodec.release();
            mCodec = null;
        }
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
            } catch (Exception e) {
                MyLog.error("AvcEncoder: 关闭封装器失败：" + e.getMessage());
            }
            mMuxer = null;
            mMuxerStarted = false;
        }
    }
}
