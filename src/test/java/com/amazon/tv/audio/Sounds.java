package com.amazon.tv.audio;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Test helper: plays the device's part for a LauncherAudioManager's sound pool. Robolectric's pool
 * loads a sample only when told, so this finishes each load the manager started and waits, while
 * the manager's sound thread retries, until the sound has played.
 */
public final class Sounds {

    private static final long WAIT_MILLIS = 5000;

    private Sounds() {
    }

    /** Finishes every load the manager started. */
    public static void loadAll(LauncherAudioManager manager) {
        for (Map.Entry<Integer, Integer> entry : loads(manager).entrySet()) {
            if (entry.getValue() < 0) {
                pool(manager).notifyResourceLoaded(entry.getKey(), true);
            }
        }
    }

    /** Returns whether the sound played within a few seconds, loading it when it is asked for. */
    public static boolean played(LauncherAudioManager manager, int resId)
            throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!pool(manager).wasResourcePlayed(resId) && System.currentTimeMillis() < end) {
            loadAll(manager);
            Thread.sleep(5);
        }
        return pool(manager).wasResourcePlayed(resId);
    }

    /** The manager's sound pool, as Robolectric records it. */
    public static ShadowSoundPool pool(LauncherAudioManager manager) {
        Object player = ReflectionHelpers.getField(manager, "mSoundPoolSystemPlayer");
        return shadowOf((SoundPool) ReflectionHelpers.getField(player, "mSoundPool"));
    }

    private static Map<Integer, Integer> loads(LauncherAudioManager manager) {
        Object player = ReflectionHelpers.getField(manager, "mSoundPoolSystemPlayer");
        return ReflectionHelpers.getField(player, "mSoundsLoaded");
    }
}
