package com.valmeza.livingdetection;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps where in the apk each clip loaded from a file descriptor lies, and which were played. */
@Implements(SoundPool.class)
public class ShadowVoicePool extends ShadowSoundPool {
    private static final Map<Integer, Long> offsets = new ConcurrentHashMap<>();
    public static final List<Long> played = new CopyOnWriteArrayList<>();

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        int id = offsets.size() + 1;
        offsets.put(id, offset);
        return id;
    }

    @Implementation
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
        if (offsets.containsKey(soundId)) {
            played.add(offsets.get(soundId));
        }
        return super._play(soundId, left, right, priority, loop, rate, playerId);
    }
}
