/*
 * Wraps a native liveness-detection library: the static initializer loads it and calls init(), and
 * each instance passes camera frames to the native startDetect. Between initColorDetect and
 * stopColorDetect, processLivingDetection runs a color phase. During that phase it tells native
 * code on which frames to switch to the next color. It times those switches from the wall clock, a
 * running average of the gap between frames and a count of frames reported as unusable.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;
import android.util.Log;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.LDTToken;
import com.valmeza.livingdetection.util.MyLog;

public class EsLivingDetection {
    private String TAG = "EsLivingDetection";

    private boolean mIsStartColorDetect  = false;
    private long mColorDetectStartTime = 0;
    private long mNewColorStartTime = 0;
    /**
     * Set to true only when both System.loadLibrary and init() finish; an UnsatisfiedLinkError
     * from either one leaves it false.
     */
    public static boolean loadLibrarySuccess = false;
    private int mNotAvailableImageNumber = 0;
    /**
     * Running average, in milliseconds, of the gap between processLivingDetection calls; used to
     * turn a count of unusable frames into a time shift.
     */
    private long mImageFlushTime = 0;
    /**
     * Milliseconds each color is held before the next switch is signalled to native code.
     */
    public static final int colorDelayTime = 250;
    private int mColorIndex = 0;

    /**
     * Wall-clock time of the previous frame; initColorDetect and stopColorDetect do not clear it.
     */
    private long mLastDetectTime = 0;

    static {
        try {
            System.loadLibrary("EsLivingDetection");
            MyLog.debug("EsLivingDetection2");
            init();
            MyLog.debug("EsLivingDetection load success");
            loadLibrarySuccess = true;
        }catch (UnsatisfiedLinkError e){
            MyLog.error("EsLivingDetection load failed" + e.getMessage());
        }

    }

    public static native LDTResult startDetect(Context context, String token, byte[] imageData, int imageWidth, int imageHeight, boolean colorStep);
    public static native LDTResult verifyInit(Context context, int livingType, String token, boolean navigate);
    public static native void init();
    public static native void stopDetect(Context context);
    public static native DetectionConfig getConfigFromToken(Context context, String token);
    public static native int getRemainingChecksCount(Context context);
    public static native int getIsUseStrictMode(Context context);
    public static native int initBlinkModel();
    public static native void SetModelPath(String path);
    public static native void skipColorfulDetect(Context context);
    public static native void resetColorDetect(Context context);


    public long getImageFlushTime() {
        return mImageFlushTime;
    }

    /**
     * Does nothing unless a color phase is running; otherwise it clears native color state through
     * resetColorDetect and zeroes the Java timing fields.
     */
    public void stopColorDetect(Context context)
    {
        if(mIsStartColorDetect){
            mIsStartColorDetect = false;
            resetColorDetect(context);
            mColorIndex = 0;
            mNewColorStartTime = 0;
            mNotAvailableImageNumber = 0;
            mImageFlushTime = 0;
        }
    }

    /**
     * Stores num as the count of unusable frames; the next frame processed after the first 70 ms
     * of a color phase moves the switch schedule back by that many average frame gaps and then
     * clears the count.
     */
    public void addNotAvailableImageNumber(int num)
    {
        mNotAvailableImageNumber = num;
    }

    public LDTResult processLivingDetection(Context context, byte[] currentImage, int imageWidth, int imageHeight){
        long currentTime = System.currentTimeMillis();
        // The first frame gets a gap of 0 because there is no previous time to subtract.
        long passedTime = currentTime - (mLastDetectTime != 0 ? mLastDetectTime : currentTime);
        mLastDetectTime = currentTime;
        // Each new gap is averaged with the old value, e.g. an average of 40 ms and a gap of 60 ms
        // give 50; while the average is 0 the gap is taken as it is.
        mImageFlushTime = (mImageFlushTime != 0) ? (mImageFlushTime + passedTime)/2 : passedTime;

        // The token JSON held by the manager is parsed again on every frame.
        LDTToken tokenData = LDTToken.fromJsonStr(EsLivingDetectionManager._token);

        if (mIsStartColorDetect){
            long postponeDelay = 70;//初始
            // During the first 70 ms after initColorDetect no native call is made, and the method
            // falls through to return null.
            if( (System.currentTimeMillis() - mColorDetectStartTime) >= postponeDelay){ //    耗时         延迟时间，如果延迟了多次，根据延迟次数计算出补偿时间
                // The schedule anchor starts at phase start plus 70 ms and afterwards only moves
                // forward.
                mNewColorStartTime = (mNewColorStartTime == 0) ? mColorDetectStartTime + postponeDelay : mNewColorStartTime;//补偿启动时间
                if (mNotAvailableImageNumber != 0){//延迟过帧数
                    // Example: three unusable frames at a 50 ms average move the anchor 150 ms
                    // later.
                    mNewColorStartTime = mNewColorStartTime + mImageFlushTime * mNotAvailableImageNumber;//补偿
                    mNotAvailableImageNumber = 0;
                }

                boolean isTimeToSwitchColor = false;
                if ( (System.currentTimeMillis() - mNewColorStartTime) >= colorDelayTime ) {
                    isTimeToSwitchColor = true;
                    mColorIndex++;
                    // The anchor advances by exactly 250 ms rather than to the current time, so
                    // switches stay on a fixed grid; a frame that arrives more than 500 ms late
                    // signals one switch, and the following frame also switches to catch up.
                    mNewColorStartTime = mNewColorStartTime + colorDelayTime;
                }
                Log.e(TAG, String.format("%d", mColorIndex));

                return EsLivingDetection.startDetect(context,
                        tokenData.getToken(),
                        currentImage,
                        imageWidth,
                        imageHeight,
                        isTimeToSwitchColor);
            }
        }
        else
        {
            // Outside a color phase the switch flag passed to native code is always false.
            return EsLivingDetection.startDetect(context,tokenData.getToken(), currentImage, imageWidth, imageHeight, false);

        }
        return null;
    }

    /**
     * Starts the color phase from now; resetting mImageFlushTime makes the next frame's gap the
     * new average.
     */
    public void initColorDetect()
    {
        mIsStartColorDetect = true;
        mColorDetectStartTime = System.currentTimeMillis();
        mColorIndex = 0;
        mNewColorStartTime = 0;
        mNotAvailableImageNumber = 0;
        mImageFlushTime = 0;
    }

    public void skipColorfulDetectJ(Context context)
    {
        skipColorfulDetect(context);
    }

}
