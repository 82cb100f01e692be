/*
 * Encodes camera NV21 frames into H.264 with one shared MediaCodec and passes each encoded buffer
 * both to MediaUtil's stream as the video track and to an optional listener. Callers configure and
 * start the codec with setEncoderParams, call StartEncodeH264Data, then feed frames to
 * encoderH264. encoderH264 converts each frame to NV12, rotates it by 90 degrees, queues it with a
 * timestamp from getPTSUs and drains whatever output is ready. Pausing drops frames and adds the
 * paused time to a total that getPTSUs subtracts, so the timeline has no gap. stopEncodeH264
 * queues end of stream, drains and flushes the codec so it can be reused, and releaseEncoder
 * finally stops and frees it.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valmeza.livingdetection.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static VideoEncoder mVideoEncoder;
    // 编码器
    private MediaCodec mMediaCodec;
    // 帧宽度
    private int mFrameWidth;
    // 帧高度
    private int mFrameHeight;
    // 是否开启录制
    private boolean mIsEncoding = false;
    // 编码数据回调
    private EncoderListener mEncoderListener;
    
    // 暂停录制标志
    private boolean isPaused = false;
    // 录制开始时间戳
    private long recordingStartTime = 0;
    // 上一次视频帧的PTS
    private long lastVideoPts = 0;
    // 暂停开始时间戳
    private long pauseStartTime = 0;
    // 暂停总时长
    private long totalPauseDuration = 0;

    private VideoEncoder() {
    }

    /**
     * Creates the instance on first use, taking the class lock and checking again so two racing
     * threads build only one.
     */
    public static VideoEncoder getInstance() {
        if (mVideoEncoder == null) {
            synchronized (VideoEncoder.class) {
                if (mVideoEncoder == null) {
                    mVideoEncoder = new VideoEncoder();
                }
            }
        }
        return mVideoEncoder;
    }

    /**
     * 设置编码器参数并启动编码器
     *
     * @param params 编码参数（帧尺寸、码率、帧率）
     * @return VideoEncoder
     */
    public VideoEncoder setEncoderParams(EncoderParams params) {
        // Any IOException from creating the codec is rethrown unchecked, so the caller gets no
        // half-configured encoder back.
        try {
            mFrameWidth = params.getFrameWidth();
            mFrameHeight = params.getFrameHeight();
            // 创建编码器
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // 配置编码器，帧旋转后宽高互换
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    params.getFrameHeight(), params.getFrameWidth());
            // 码率
            format.setInteger(MediaFormat.KEY_BIT_RATE, params.getVideoQuality());
            // 帧数
            format.setInteger(MediaFormat.KEY_FRAME_RATE, params.getFrameRate());
            // 使用Buffer作为输入源，颜色格式 nv12
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);  //nv12
            // 关键帧间隔
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

            // Width and height are swapped because frames are rotated 90 degrees before encoding;
            // for example, 640x480 camera frames are encoded as 480x640. The key frame interval is
            // in seconds.
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        } catch (IOException e) {

            throw new RuntimeException(e);
        }
        // 开始编码
        mMediaCodec.start();
        return this;
    }

    /**
     * Sets the flags and clears the timing fields, so each recording's timestamps start at zero.
     */
    public void StartEncodeH264Data() {
        mIsEncoding = true;
        // 重置暂停状态
        isPaused = false;
        // recordingStartTime 清零，让第一帧时再设置
        recordingStartTime = 0;
        lastVideoPts = 0;
        totalPauseDuration = 0;
        MyLog.debug("VideoEncoder: 开始编码，重置暂停状态");
    }

    /**
     * 编码h264
     *
     * @param data     NV21 数据
     * @param rotation 为 1 时向左旋转，否则向右旋转
     */
    public void encoderH264(byte[] data, int rotation) {

        // Frames that arrive while paused never reach getPTSUs, so the skipped span is covered
        // only by totalPauseDuration.
        if (!mIsEncoding || isPaused) {
            if (isPaused) {
                MyLog.debug("VideoEncoder: 暂停状态，跳过视频帧编码");
            }
            return; // 如果未开始编码或暂停中，直接返回
        }

        // java 层处理旋转yuv 数据
        byte[] newBuffer = NV21ToNV12(data, mFrameWidth, mFrameHeight);
        // Both rotations take the NV12 buffer, and each keeps every U/V byte pair in order.
        if (rotation == 1) { // 旋转的是 nv12
            newBuffer = rotateNV12Left(newBuffer, mFrameWidth, mFrameHeight);
        } else {
            newBuffer = rotateNV21Right(newBuffer, mFrameWidth, mFrameHeight);
        }

        // Any failure, including one thrown by the codec, is printed and that frame is lost; the
        // next call tries again.
        try {
            // 从编码器中获取输入输出缓冲区
            ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

            // 返回用于填充有效数据的有效输入缓冲区的索引，如果没有可用缓冲区，则返回 -1。
            // 给定参数值 0 表示：我们不想等待一个可用的缓冲区。
            int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);

            // With a timeout of 0, the frame is dropped when no input buffer is free, rather than
            // blocking the caller.
            if (inputBufferIndex >= 0) {
                // 当我们知道有一个有效的输入缓冲区索引返回时，我们就可以用我们要编码的原始数据来填充它。
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // input 就是旋转后的原始数据
                inputBuffer.put(newBuffer); // nv12
                // Clearing again puts the position back at 0; the codec reads the data through the
                // offset and length passed to queueInputBuffer.
                inputBuffer.clear();

                // 一旦我们填充了输入缓冲区，我们就必须通过调用
                // queueInputBuffer() 将它排队到编码器，并给它一个时间戳。
                int len = newBuffer.length;
                // The length is a full 4:2:0 frame; for 640x480 that is 640*480*3/2 = 460800
                // bytes. Every queued frame carries the key frame flag.
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, len, getPTSUs(),
                        MediaCodec.BUFFER_FLAG_KEY_FRAME);
            }
            // 获取编码输出
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            // 注意：我们把这个方法的第二个参数设置为 0，表示我们要立即获得编码数据，否则不要等待。

            // 输出数据格式改变
            MyLog.debug("outputBufferIndex ："+outputBufferIndex);
            // The codec reports its output format before the first encoded buffer, and that format
            // is needed to add the video track to the muxer.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 添加视频轨道
                MediaFormat outputFormat = mMediaCodec.getOutputFormat();
                MediaUtil.getDefault().addTrack(outputFormat, true);

            }
            // Loops until no encoded buffer is ready without waiting, so output never piles up
            // inside the codec between frames.
            while (outputBufferIndex >= 0) {
                // 根据从编码器获取的整型索引可以用来获取一个输出缓冲区，该缓冲区用于填充编码数据。
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // 一旦我们完成处理输出缓冲区，我们就可以释放它回编码器为进一步使用。
                byte[] encodeOutData = new byte[bufferInfo.size];
                // 字节数组
                outputBuffer.get(encodeOutData);
                // The output keeps the timestamp its input frame was queued with.
                MediaUtil.getDefault().putStream(outputBuffer, bufferInfo, true);
                if (mEncoderListener != null) {
                    mEncoderListener.h264(encodeOutData);
                }
                // 通知编码器并返回输出缓冲区
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The Y plane is copied as is; in the chroma part each VU pair becomes UV. For a 2x2 frame,
     * frameSize is 4 and the chroma bytes at index 4 and 5, V then U, land at index 5 and 4.
     */
    private byte[] NV21ToNV12(byte[] nv21, int width, int height) {

        int frameSize = width * height;
        byte[] nv12 = new byte[frameSize * 3 / 2];

        //nv核心思想YYYY VU VU  NV12就是yyyy UV UV

        System.arraycopy(nv21, 0, nv12, 0, frameSize); // 复制 Y 分量

        int i = 0;
        for (i = 0; i < frameSize / 2; i += 2) {
            nv12[i + frameSize + 1] = nv21[i + frameSize];
        }
        for (i = 0; i < frameSize / 2; i += 2) {
            nv12[i + frameSize] = nv21[i + frameSize + 1];
        }
        return nv12;
    }

    /**
     * Rotates clockwise. For a 2x2 luma block with rows "a b" and "c d", each source column is
     * read from bottom to top, giving rows "c a" and "d b".
     */
    private byte[] rotateNV21Right(byte[] nv21Data, int width, int height) {
        int frameSize = width * height;
        byte[] output = new byte[frameSize * 3 / 2];

        // 旋转 Y 分量 (亮度数据)
        int index = 0;
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                output[index++] = nv21Data[y * width + x];
            }
        }

        // 旋转 UV 分量 (色差数据，交错存储)
        index = frameSize * 3 / 2 - 1;
        // Chroma is written from the end of the output backwards, walking pair columns from right
        // to left and chroma rows from top to bottom. Each pair is written V then U going
        // backwards, so in memory it stays U then V.
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                output[index--] = nv21Data[(frameSize + y * width + x)];
                output[index--] = nv21Data[(frameSize + y * width + (x - 1))];
            }
        }

        return output;
    }

    /**
     * Rotates counterclockwise. For a 2x2 luma block with rows "a b" and "c d", columns are taken
     * from right to left and read downwards, giving rows "b d" and "a c".
     */
    public byte[] rotateNV12Left(byte[] nv12, int w, int h) {
        byte[] nv12Left = new byte[w * h * 3 / 2];
        int wh = w * h;
        //旋转Y
        int k = 0;
        for (int i = mFrameWidth - 1; i >= 0; i--) {
            for (int j = 0; j < mFrameHeight; j++) {
                nv12Left[k] = nv12[mFrameWidth * j + i];
                k++;
            }
        }

        // 旋转 UV
        for (int i = w - 2; i >= 0; i -= 2) {
            // Chroma continues from k = w*h. Pair columns go from right to left, each read down
            // its h/2 chroma rows, with both bytes of a pair copied together.
            for (int j = 0; j < h / 2; j++) {
                nv12Left[k] = nv12[wh + i + j * w];
                nv12Left[k + 1] = nv12[wh + i + j * w + 1];
                k += 2;
            }
        }
        return nv12Left;
    }

    public void setEncoderListener(EncoderListener encoderListener) {
        mEncoderListener = encoderListener;
    }

    // 停止编码h264
    public void stopEncodeH264() {
        // 不在这里释放编码器，只发送结束信号，让调用方控制释放时机
        signalEndOfInputStream();
        // The flag is cleared only after signalling, because signalEndOfInputStream does nothing
        // once mIsEncoding is false.
        mIsEncoding = false;
    }

    // 发送结束信号给编码器
    public void signalEndOfInputStream() {
        // Waits up to 10 ms for an input buffer. If none comes, no end-of-stream marker is queued,
        // and the drain then stops at the first 10 ms with no output.
        if (mMediaCodec != null && mIsEncoding) {
            try {
                // 发送编码结束信号：输入为 Buffer，送入带结束标志的空缓冲区
                int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, getPTSUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                MyLog.debug("VideoEncoder: End of input stream signaled");
                
                // 处理剩余的输出数据
                drainEncoder();
                // 结束后 flush，重新录制时编码器可继续接收输入
                mMediaCodec.flush();
            } catch (Exception e) {
                MyLog.error("VideoEncoder signalEndOfInputStream error: " + e.getMessage());
            }
        }
    }

    // 排空编码器剩余数据
    public void drainEncoder() {
        // Blocks in 10 ms steps until the codec has no output left or returns the end-of-stream
        // buffer. A format change is skipped, since the track was already added during encoding.
        if (mMediaCodec != null) {
            try {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
                
                while (true) {
                    int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000); // 10ms timeout
                    if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // 没有更多输出数据
                        break;
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // 忽略输出格式变化
                        continue;
                    } else if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                        // Empty buffers, such as a bare end-of-stream marker, are released without
                        // being written or passed to the listener.
                        if (bufferInfo.size > 0) {
                            // 处理输出数据
                            MediaUtil.getDefault().putStream(outputBuffer, bufferInfo, true);
                            
                            if (mEncoderListener != null) {
                                byte[] encodeOutData = new byte[bufferInfo.size];
                                outputBuffer.get(encodeOutData);
                                mEncoderListener.h264(encodeOutData);
                            }
                            MyLog.debug("VideoEncoder: 处理输出帧，时间戳="+bufferInfo.presentationTimeUs+", 大小="+bufferInfo.size);
                        }
                        // The buffer is released before its flags are checked, so the
                        // end-of-stream buffer is also returned to the codec.
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        
                        // 检查是否到达流结束
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            MyLog.debug("VideoEncoder: End of stream reached");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                MyLog.error("VideoEncoder drainEncoder error: " + e.getMessage());
            }
        }
    }

    /**
     * Only sleeps for 500 ms. If the thread is interrupted, the interrupt flag is set again so
     * callers can still see it.
     */
    public void waitForAllEncoderDone() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void releaseEncoder() {
        checkRecordingFileStatus("释放编码器前");
        
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                MyLog.error("VideoEncoder releaseEncoder error: " + e.getMessage());
            } finally {
                // The field is cleared even if stop or release throws, so later signal and drain
                // calls skip the codec.
                mMediaCodec = null;
            }
        }
        
        checkRecordingFileStatus("释放编码器后");
    }
    
    /**
     * 检查录制文件状态
     */
    private void checkRecordingFileStatus(String stage) {
        // Only logs. A null path logs nothing, and errors are logged instead of thrown.
        try {
            String currentPath = MediaUtil.getDefault().getCurrentFilePath();
            if (currentPath != null) {
                File recordingFile = new File(currentPath);
                if (recordingFile.exists()) {
                    MyLog.debug("VideoEncoder " + stage + " - 文件存在: , 大小: " + recordingFile.length() + " bytes");
                    return;
                }
                MyLog.warn("VideoEncoder " + stage + " - 文件不存在: ");
            }
        } catch (Exception e) {
            MyLog.error("VideoEncoder " + stage + " - 检查文件状态时发生错误: " + e.getMessage());
        }
    }

    private long getPTSUs() {
        // The start time is fixed on the first call after StartEncodeH264Data, which clears it
        // together with lastVideoPts and totalPauseDuration.
        if (recordingStartTime == 0) {
            // Worked example: start at 1,000,000 us, now 3,500,000 us, with 500,000 us paused,
            // gives 2,000,000 us.
            recordingStartTime = System.nanoTime() / 1000;
        }

        long systemTime = System.nanoTime() / 1000;
        long result = systemTime - recordingStartTime - totalPauseDuration;

        // 确保时间戳单调递增
        if (result <= lastVideoPts) {
            // If the clock yields a value at or below the last one, the new value is the last plus
            // 1000 us, so the muxer always gets increasing timestamps.
            result = lastVideoPts + 1000; // 使用1ms间隔
        }

        lastVideoPts = result;
        MyLog.debug("VideoEncoder: 真实录制时间=" + result + ", 暂停状态=" + isPaused);
        return result;
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        // Repeated pause calls keep the first pause start, and nothing happens when encoding has
        // not started.
        if (mIsEncoding && !isPaused) {
            isPaused = true;
            pauseStartTime = System.nanoTime() / 1000;
            MyLog.debug("VideoEncoder: 暂停录制，暂停开始时间=" + pauseStartTime);
        }
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        if (mIsEncoding && isPaused) {
            isPaused = false;
            if (pauseStartTime > 0) {
                // A 2-second pause adds 2,000,000 us to totalPauseDuration, which moves every
                // later timestamp back by that amount.
                long pauseDuration = (System.nanoTime() / 1000) - pauseStartTime;
                totalPauseDuration += pauseDuration;
                MyLog.debug("VideoEncoder: 恢复录制，本次暂停时长=" + pauseDuration + ", 累计暂停时长=" + totalPauseDuration);
            }
            pauseStartTime = 0;
        }
    }

    // 监听编码好的h264数据
    public interface EncoderListener {
        /**
         * Receives a fresh copy of each non-empty encoded buffer from both encoderH264 and
         * drainEncoder.
         */
        void h264(byte[] h264);
    }
}
