/*
 * Loads every file in an asset folder into a SoundPool, keyed by its name without the extension,
 * and plays a clip by name or by a title enum value. The constructor fills the name-to-id map.
 * playByName stops the stream it started last before starting a new one, so clips never overlap.
 * ReleaseAllVoice unloads every id and then releases the pool. All playback is skipped while the
 * manager's static s_isPlayAudio flag is false.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingTitle;

import java.util.HashMap;
import java.util.Map;

public class LDTVoiceHelper implements SoundPool.OnLoadCompleteListener {

    private SoundPool mSoundPool = null;
    private boolean mIsLoadSuccess = false;
    private int mLastPlayStream = -1;
    /**
     * Keys are file names with the last extension removed, e.g. "blink.mp3" becomes "blink".
     */
    private Map<String, Integer> mSoundIDs = new HashMap<String, Integer>();

    public LDTVoiceHelper(Context context, String voicePath){
        AudioAttributes audioAttr = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        // SoundPool.load returns an id at once while decoding continues in the background.
        mSoundPool = new SoundPool.Builder().setMaxStreams(100).setAudioAttributes(audioAttr).build();

        try {
            //加载音频文件
            for (String file : context.getAssets().list(voicePath)) {
                AssetFileDescriptor fd = context.getAssets().openFd(voicePath + "/" + file);
                Integer id = mSoundPool.load(fd, 1);
                fd.close();
                mSoundIDs.put(file.substring(0, file.lastIndexOf('.')), id);
            }
        } catch (Exception e) {
            MyLog.error("加载音频文件异常" + e.getMessage());
        }
        mSoundPool.setOnLoadCompleteListener(this);
    }


    /**
     * After release the pool is unusable; mSoundPool is not nulled, so calling play afterwards is
     * not guarded.
     */
    public void ReleaseAllVoice() {
        if (mSoundPool == null) {
            return;
        }
        for (Integer id : mSoundIDs.values()) {
            mSoundPool.unload(id);
        }
        mSoundPool.release();
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    }

    public void playByName(String filename) {
        if (!EsLivingDetectionManager.s_isPlayAudio) {
            return;
        }
        // Only one stream id is tracked, with -1 meaning none, so starting a clip cuts off the
        // previous one.
        if (mLastPlayStream != -1) {
            mSoundPool.stop(mLastPlayStream);
            mLastPlayStream = -1;
        }
        // An unknown name leaves the tracked stream at -1 and plays nothing; a known one plays at
        // full volume on both channels with priority 1, no loop and normal rate.
        Integer id = mSoundIDs.get(filename);
        if (id != null)
            mLastPlayStream = mSoundPool.play(id, 1, 1, 1, 0, 1f);
    }

    /**
     * Maps each listed constant to an asset base name, and any other constant falls to default and
     * plays nothing.
     */
    public void playByTitleEnum(EsLivingTitle.LivingTitleEnum titleEnum){
        switch (titleEnum) {
            case GOOD:
                playByName("good");
                return;
            case BLINK:
                playByName("blink");
                return;
            case OPEN_MOUSE:
                playByName("openMouse");
                return;
            case NOD:
                playByName("nod");
                return;
            case SHAKE_HEAD:
                playByName("shakeHead");
                return;
            case CLOSE_SCREEN:
                playByName("closeScreen");
                return;
            case FARAWAY_SCREEN:
                playByName("farawayScreen");
                return;
            case MUCH_FACE:
                playByName("muchFace");
                return;
            case STAY:
                playByName("stay");
                return;
            case ENV_LIGHT:
                playByName("envLight");
                return;
            default:
                break;

        }
    }

}
