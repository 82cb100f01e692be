/*
 * Mutable holder for one engine result: a progress code, a message, payload text, and an outline
 * flag that the constructor leaves at 0.
 */
package com.valmeza.livingdetection.jni;

/**
 * 检测引擎返回的单次结果
 */
public class LDTResult {
    /** 进度：0 失败，1..99 进行中，100 完成，负数为状态码 */
    public int process;
    public String msg;
    public String data;
    /** 1 时显示人脸轮廓 */
    public int isShowFaceOutline;

    public LDTResult(int process, String msg, String data) {
        this.process = process;
        this.msg = msg;
        this.data = data;
    }
}
