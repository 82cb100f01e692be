/*
 * Mutable holder for a detection outcome. The code, message and data are set together, either by
 * the three-argument constructor or by initWithCode, while the token and video file are set
 * separately through their own setters. The no-argument constructor leaves every field null until
 * it is filled in.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

import java.io.File;

/**
 * 活体检测结果
 */
public class EsLivingDetectResult {
    private EsLivingDetectErrorCode code;
    private String msg;
    private String data;
    private String token;
    private File video;

    public EsLivingDetectResult() {
    }

    public EsLivingDetectResult(EsLivingDetectErrorCode code, String msg, String data) {
        initWithCode(code, msg, data);
    }

    /**
     * This overwrites all three fields at once and leaves the token and video as they were.
     */
    public void initWithCode(EsLivingDetectErrorCode code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public EsLivingDetectErrorCode getCode() {
        return code;
    }

    public void setCode(EsLivingDetectErrorCode code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public File getVideo() {
        return video;
    }

    public void setVideo(File video) {
        this.video = video;
    }
}
