/*
 * Singleton that records mono 16-bit microphone PCM at 44100 Hz and encodes it to AAC on its own
 * thread, handing the codec's output format and encoded buffers to MediaUtil's audio track.
 * startEncodeAacData builds the encoder and recorder, then starts encodeLoop. encodeLoop reads
 * PCM, feeds it to the codec and drains output until mIsEncoding is cleared; it then sends end of
 * stream, drains fully and releases everything. While paused, PCM is dropped and the paused time
 * is added to totalPauseDuration, which getPTSUs subtracts so timestamps stay continuous.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.valmeza.livingdetection.util.MyLog;

import java.nio.ByteBuffer;

/**
 * 麦克风录音（AudioRecord，44100Hz 单声道 16 位 PCM）经 MediaCodec 编码为 AAC，
 * 写入 MediaUtil 的音频轨。录音与编码在独立线程中进行。
 */
public class AudioEncoder {

    private static volatile AudioEncoder mAudioEncoder;

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 64000;
    /**
     * Wait limit for codec buffer dequeues, in microseconds (10 ms).
     */
    private static final int TIMEOUT_US = 10000;

    // 编码器
    private MediaCodec mMediaCodec;
    // 录音
    private AudioRecord mAudioRecord;
    // 每次读取的 PCM 字节数
    private int mBufferSize;
    // 录音编码线程
    private Thread mEncodeThread;
    // 是否开启录制
    private volatile boolean mIsEncoding = false;

    // 暂停录制标志
    private volatile boolean isPaused = false;
    // 录制开始时间戳
    private long recordingStartTime = 0;
    // 上一次音频帧的PTS
    private long lastAudioPts = 0;
    // 暂停开始时间戳
    private long pauseStartTime = 0;
    // 暂停总时长
    private long totalPauseDuration = 0;

    private AudioEncoder() {
    }

    public static AudioEncoder getInstance() {
        if (mAudioEncoder == null) {
            synchronized (AudioEncoder.class) {
                if (mAudioEncoder == null) {
                    mAudioEncoder = new AudioEncoder();
                }
            }
        }
        return mAudioEncoder;
    }

    /**
     * 初始化录音与编码器并启动录音编码线程，已在录制时忽略
     */
    public synchronized void startEncodeAacData() {
        // The method is synchronized and checks this flag first, so two concurrent calls cannot
        // both create a codec and recorder.
        if (mIsEncoding) {
            MyLog.debug("AudioEncoder: 已在录音，忽略重复启动");
            return;
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNEL_COUNT);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();

            // getMinBufferSize can return a negative error value, and Math.max still gives a
            // usable read size; e.g. -2 gives 2048, while 3584 stays 3584.
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mBufferSize = Math.max(minSize, 2048);
            // The recorder's internal buffer is twice one read; e.g. a 2048-byte read gives a
            // 4096-byte buffer.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize * 2);
            // A recorder that fails to initialize throws here, so the catch below also frees the
            // codec that was already started.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord 初始化失败，可能没有录音权限");
            }
            mAudioRecord.startRecording();
        } catch (Exception e) {
            MyLog.error("AudioEncoder: 启动录音失败：" + e.getMessage());
            // Frees whatever was created before the failure; mIsEncoding stays false, so a later
            // call can try again.
            releaseAll();
            return;
        }
        // State is set only after setup succeeds, and timestamps restart from zero for each new
        // recording.
        mIsEncoding = true;
        isPaused = false;
        recordingStartTime = 0;
        lastAudioPts = 0;
        totalPauseDuration = 0;
        // encodeLoop uses mBufferSize, mAudioRecord and mMediaCodec set above, so the thread is
        // started last.
        mEncodeThread = new Thread(this::encodeLoop, "AudioEncoder");
        mEncodeThread.start();
        MyLog.debug("AudioEncoder: 开始录音编码");
    }

    /**
     * 停止录音：线程送出结束标志、排空编码器并释放资源后返回（最多等待 2 秒）
     */
    public void stopEncodeAac() {
        Thread thread;
        // Clearing the flag under the lock lets the loop leave its while and finish the stream;
        // taking the thread out of the field makes a second stop return early.
        synchronized (this) {
            if (!mIsEncoding) {
                return;
            }
            mIsEncoding = false;
            thread = mEncodeThread;
            mEncodeThread = null;
        }
        // Joining is skipped when stop runs on the encode thread itself, which would otherwise
        // wait on itself; the join waits at most 2000 ms, and the method then returns even if the
        // release is not done.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }
        MyLog.debug("AudioEncoder: 停止录音编码");
    }

    private void encodeLoop() {
        // Allocated once per run, sized to one recorder read.
        byte[] pcm = new byte[mBufferSize];
        try {
            while (mIsEncoding) {
                int read = mAudioRecord.read(pcm, 0, pcm.length);
                // A read of zero bytes, or a negative error value, sleeps 10 ms and retries while
                // the flag holds.
                if (read <= 0) {
                    Thread.sleep(10);
                    continue;
                }
                // 暂停期间丢弃录到的数据
                if (isPaused) {
                    continue;
                }
                // feed calls drain itself when no input buffer is free; the drain after it
                // collects any output that is already ready, without waiting.
                feed(pcm, read, false);
                drain(false);
            }
            // 结束：送出结束标志并排空
            feed(null, 0, true);
            // Polls until the end-of-stream buffer arrives, or until more than 100 empty polls of
            // up to 10 ms each, so the final AAC frames reach MediaUtil.
            drain(true);
        } catch (Exception e) {
            MyLog.error("AudioEncoder: 录音编码异常：" + e.getMessage());
        } finally {
            // Runs on normal exit and on exceptions alike, so the recorder and codec are released
            // either way.
            releaseAll();
        }
    }

    /**
     * Copies PCM into codec input buffers, splitting it across several buffers when one is too
     * small, and stamps each chunk with a fresh PTS. For example, 4096 bytes going into 3000-byte
     * buffers are queued as 3000 and then 1096. With endOfStream it queues one empty buffer
     * carrying the end flag and returns.
     */
    private void feed(byte[] pcm, int length, boolean endOfStream) {
        int offset = 0;
        // length is 0 at end of stream, so the endOfStream term keeps the loop going until an
        // input buffer is obtained.
        while (endOfStream || offset < length) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // 输入缓冲区已满，先取走输出
                drain(false);
                continue;
            }
            long pts = getPTSUs();
            if (endOfStream) {
                mMediaCodec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            ByteBuffer input = mMediaCodec.getInputBuffer(index);
            // clear sets position to 0 and limit to capacity, so remaining is the whole buffer.
            input.clear();
            int size = Math.min(input.remaining(), length - offset);
            input.put(pcm, offset, size);
            mMediaCodec.queueInputBuffer(index, 0, size, pts, 0);
            offset += size;
        }
    }

    /**
     * Moves each ready encoded buffer to MediaUtil. Normal calls poll without waiting and return
     * at the first empty poll. At end of stream, each poll waits up to 10 ms; the method returns
     * after the end-of-stream buffer or after more than 100 empty polls, roughly 1 s.
     */
    private void drain(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleTries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 添加音频轨道
                MediaUtil.getDefault().addTrack(mMediaCodec.getOutputFormat(), false);
            } else if (index >= 0) {
                ByteBuffer output = mMediaCodec.getOutputBuffer(index);
                // Zero-size buffers, such as a bare end-of-stream marker, are released without
                // being written.
                if (output != null && info.size > 0) {
                    MediaUtil.getDefault().putStream(output, info, false);
                }
                // Each dequeued output buffer is returned to the codec, written or not, so the
                // codec keeps having free output buffers.
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Shares the instance lock with startEncodeAacData, so a failed start and the encode thread's
     * cleanup do not interleave; each resource is set to null, so a repeat call does nothing.
     */
    private synchronized void releaseAll() {
        if (mAudioRecord != null) {
            try {
                // stop is called only while the recorder reports that it is recording; release
                // follows in both cases.
                if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mAudioRecord.stop();
                }
                mAudioRecord.release();
            } catch (Exception e) {
                MyLog.error("AudioEncoder: 释放录音失败：" + e.getMessage());
            }
            mAudioRecord = null;
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                MyLog.error("AudioEncoder: 释放编码器失败：" + e.getMessage());
            }
            mMediaCodec = null;
        }
    }

    /**
     * 与 VideoEncoder 相同：录制时长扣除暂停时长，并保证单调递增
     */
    private long getPTSUs() {
        // Microseconds from the monotonic clock; the first call sets the zero point.
        long now = System.nanoTime() / 1000;
        if (recordingStartTime == 0) {
            recordingStartTime = now;
        }
        // Elapsed time minus paused time; e.g. start 1,000,000, now 5,000,000 and 1,500,000 paused
        // give 2,500,000 us.
        long result = now - recordingStartTime - totalPauseDuration;
        // A result not past the last one is pushed 1000 us beyond it; e.g. last 2,500,000 turns a
        // result of 2,500,000 into 2,501,000, so stamps always increase.
        if (result <= lastAudioPts) {
            result = lastAudioPts + 1000;
        }
        lastAudioPts = result;
        return result;
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        // Acts only while encoding and not already paused, so a repeated pause keeps the first
        // start time.
        if (mIsEncoding && !isPaused) {
            isPaused = true;
            pauseStartTime = System.nanoTime() / 1000;
            MyLog.debug("AudioEncoder: 暂停录制，暂停开始时间=" + pauseStartTime);
        }
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        if (mIsEncoding && isPaused) {
            isPaused = false;
            // A pauseStartTime of 0 means no start was recorded, so nothing is added; e.g. pausing
            // at 10,000,000 and resuming at 12,000,000 adds 2,000,000 us.
            if (pauseStartTime > 0) {
                long pauseDuration = (System.nanoTime() / 1000) - pauseStartTime;
                totalPauseDuration += pauseDuration;
                MyLog.debug("AudioEncoder: 恢复录制，本次暂停时长=" + pauseDuration + ", 累计暂停时长=" + totalPauseDuration);
            }
            pauseStartTime = 0;
        }
    }
}
