/*
 * Immutable value object holding the video frame size, the bit rate in bps and the frame rate; all
 * four are set once in the constructor and only read afterward.
 */
package com.valmeza.livingdetection.videorecorder;

/**
 * 视频编码参数：帧尺寸（摄像头原始方向）、码率、帧率
 */
public class EncoderParams {

    // 帧宽度
    private final int frameWidth;
    // 帧高度
    private final int frameHeight;
    // 码率 bps
    private final int videoQuality;
    // 帧率
    private final int frameRate;

    /**
     * Stores the values as given, with no range checks.
     */
    public EncoderParams(int frameWidth, int frameHeight, int videoQuality, int frameRate) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.videoQuality = videoQuality;
        this.frameRate = frameRate;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /** 码率 bps */
    public int getVideoQuality() {
        return videoQuality;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
