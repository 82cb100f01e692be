/*
 * Holds the colors, ring width and exit icon for the detection screen. Each field starts with a
 * default and has a getter. Color setters take a string and store the int that Color.parseColor
 * returns, so an unparsable string throws IllegalArgumentException and the field keeps its earlier
 * value. The two gradient fields default to -1, and circleBackWidth is stored in dp without
 * conversion. The exit icon comes only from a Base64-encoded image string, and getExitIconID
 * always returns -1.
 */
package com.valmeza.livingdetection.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

/**
 * 活体页面样式：颜色以"#RRGGBB"或"#AARRGGBB"字符串设置
 */
public class LivingViewStyle {
    /**
     * Every color field holds an ARGB int, so getters return values ready for Paint or View APIs.
     */
    private int textColor = Color.parseColor("#333333");
    private int backGroundColor = Color.WHITE;
    private int progressBgColor = Color.parseColor("#DDDDDD");
    private int progressColor = Color.parseColor("#1E88E5");
    /** -1 表示不使用渐变 */
    private int progressStaGradient = -1;
    private int progressEndGradient = -1;
    /** 进度环宽度，单位dp */
    private int circleBackWidth = 6;
    private int visitedStepBorderDotColor = Color.parseColor("#1E88E5");
    private int visitedStepFillDotColor = Color.parseColor("#1E88E5");
    private int nextStepBorderDotColor = Color.parseColor("#BBBBBB");
    private int nextStepFillDotColor = Color.WHITE;
    private int visitedStepSeparatorColor = Color.parseColor("#1E88E5");
    private int nextStepSeparatorColor = Color.parseColor("#BBBBBB");
    /**
     * Null until setExitIcon decodes an image.
     */
    private Bitmap exitIcon;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(String color) {
        textColor = Color.parseColor(color);
    }

    public int getBackGroundColor() {
        return backGroundColor;
    }

    public void setBackGroundColor(String color) {
        backGroundColor = Color.parseColor(color);
    }

    public int getProgressBgColor() {
        return progressBgColor;
    }

    public void setProgressBgColor(String color) {
        progressBgColor = Color.parseColor(color);
    }

    public int getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(String color) {
        progressColor = Color.parseColor(color);
    }

    public int getProgressStaGradient() {
        return progressStaGradient;
    }

    public void setProgressStaGradient(String color) {
        progressStaGradient = Color.parseColor(color);
    }

    public int getProgressEndGradient() {
        return progressEndGradient;
    }

    public void setProgressEndGradient(String color) {
        progressEndGradient = Color.parseColor(color);
    }

    public int getCircleBackWidth() {
        return circleBackWidth;
    }

    public void setCircleBackWidth(int widthDp) {
        // Any int is accepted; nothing here checks the range or converts to pixels.
        circleBackWidth = widthDp;
    }

    public int getVisitedStepBorderDotColor() {
        return visitedStepBorderDotColor;
    }

    public void setVisitedStepBorderDotColor(String color) {
        visitedStepBorderDotColor = Color.parseColor(color);
    }

    public int getVisitedStepFillDotColor() {
        return visitedStepFillDotColor;
    }

    public void setVisitedStepFillDotColor(String color) {
        visitedStepFillDotColor = Color.parseColor(color);
    }

    public int getNextStepBorderDotColor() {
        return nextStepBorderDotColor;
    }

    public void setNextStepBorderDotColor(String color) {
        nextStepBorderDotColor = Color.parseColor(color);
    }

    public int getNextStepFillDotColor() {
        return nextStepFillDotColor;
    }

    public void setNextStepFillDotColor(String color) {
        nextStepFillDotColor = Color.parseColor(color);
    }

    public int getVisitedStepSeparatorColor() {
        return visitedStepSeparatorColor;
    }

    public void setVisitedStepSeparatorColor(String color) {
        visitedStepSeparatorColor = Color.parseColor(color);
    }

    public int getNextStepSeparatorColor() {
        return nextStepSeparatorColor;
    }

    public void setNextStepSeparatorColor(String color) {
        nextStepSeparatorColor = Color.parseColor(color);
    }

    /** 退出按钮图标，未设置时为null */
    public Bitmap getExitIcon() {
        return exitIcon;
    }

    /** 传入Base64编码的图片 */
    public void setExitIcon(String base64) {
        // Base64.decode throws IllegalArgumentException on bad input, and a null string is not
        // handled before decoding.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // When the bytes are not a decodable image, decodeByteArray returns null, so the icon
        // becomes null again.
        exitIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** 没有内置图标资源 */
    public int getExitIconID() {
        // Always -1, whether or not an icon was set.
        return -1;
    }
}
