/*
 * Plays the launcher's interface and voice sounds on a dedicated background thread, with playback
 * delegated to a SoundPoolSystemPlayer. The constructor raises the alarm stream to its maximum and
 * sets the system stream to a quarter of its maximum off the main thread, then starts the sound
 * thread. Each public play method picks a resource id from SoundIdUtils and takes one of two
 * paths. Navigation-style sounds are skipped when the system sound-effects setting is off and play
 * at low volume. Voice and bootup sounds always play at full volume. Every request reuses one
 * shared runnable, so a newer request replaces any queued one and stops a retry still in progress.
 */
package com.amazon.tv.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

public class LauncherAudioManager {

    /**
     * Rate 1 is normal playback speed. Volumes are per-channel gains from 0 to 1, applied on top
     * of the stream volume set in the constructor.
     */
    private static final float DEFAULT_AUDIO_FREQUENCY = 1f;
    private static final float MAX_VOLUME = 1f;
    private static final float NAV_SOUND_VOLUME_LEVEL = 0.05f;

    private static final String SOUND_THREAD = "sound";

    private Context mContext = null;

    /**
     * Every play request runs on this one thread, so sounds are handled one at a time in posting
     * order.
     */
    final HandlerThread mHandlerThread = new HandlerThread(SOUND_THREAD);
    private final SoundRunnable mSoundRunnable = new SoundRunnable();
    private final Handler mHandler;
    private final SoundPoolSystemPlayer mSoundPoolSystemPlayer;

    public LauncherAudioManager(Context context) {
        mContext = context;

        // Runs on an AsyncTask worker, so the volume changes may finish after the constructor
        // returns and after early sounds have been posted.
        AsyncTask background = new AsyncTask() {
                @Override protected Object doInBackground(Object[] params) {
                    final AudioManager audmgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                    // Ensure Alarm Stream is at max volume
                    int MaxAlarmVol = audmgr.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    audmgr.setStreamVolume(AudioManager.STREAM_ALARM, MaxAlarmVol, 0);

                    // Ensure System Stream is at 25% volume
                    float QuarterVolume = audmgr.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * 0.25f;
                    // The cast truncates. For example, a maximum of 15 gives 3.75, which becomes
                    // 3.
                    audmgr.setStreamVolume(AudioManager.STREAM_SYSTEM,(int)QuarterVolume,0);
                    return null;
                }
        };
        background.execute();

        // The thread has to be started before getLooper is called, since getLooper returns null
        // for a thread that has not started.
        mSoundPoolSystemPlayer = new SoundPoolSystemPlayer(context);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Drops any queued sound, then posts the release behind whatever is already on the sound
     * thread, so a run in progress ends before the pool is released and the looper quits.
     */
    public synchronized void cleanupAudioContext() {
        mHandler.removeCallbacks(mSoundRunnable);
        mHandler.post(new Runnable() {
            public void run() {
                mSoundPoolSystemPlayer.cleanup();
                mHandlerThread.quit();
            }
        });
    }

    /**
     * The Context argument is ignored. Each deprecated overload just calls the no-argument
     * version.
     */
    @Deprecated
    public void playNavigationSound(Context context) {
        playNavigationSound();
    }

    @Deprecated
    public void playNavigationSound() {
        // The forward navigation sound is not in the player's preload list, so its first request
        // loads it and retries until it is ready.
        playNavigationSoundEffect(SoundIdUtils.getNavSoundId());
    }

    @Deprecated
    public void playBackNavigationSound(Context context) {
        playBackNavigationSound();
    }

    public void playBackNavigationSound() {
        playNavigationSoundEffect(SoundIdUtils.getBackNavSoundId());
    }

    @Deprecated
    public void playNavSelectSound(Context context) {
        playNavSelectSound();
    }

    public void playNavSelectSound() {
        playNavigationSoundEffect(SoundIdUtils.getNavSelectSoundId());
    }

    @Deprecated
    public void playVoiceOnSound(Context context) {
        playVoiceOnSound();
    }

    public void playVoiceOnSound() {
        // Voice sounds skip the sound-effects setting and play at MAX_VOLUME.
        playResourceSound(SoundIdUtils.getVoiceSearchOnId(), DEFAULT_AUDIO_FREQUENCY, MAX_VOLUME);
    }

    @Deprecated
    public void playVoiceOffSound(Context context) {
        playVoiceOffSound();
    }

    public void playVoiceOffSound() {
        playResourceSound(SoundIdUtils.getVoiceSearchOffId(), DEFAULT_AUDIO_FREQUENCY, MAX_VOLUME);
    }

    @Deprecated
    public void playVoiceResultsSound(Context context) {
        playVoiceResultsSound();
    }

    public void playVoiceResultsSound() {
        playResourceSound(SoundIdUtils.getVoiceSearchResultsDeliveredId(), DEFAULT_AUDIO_FREQUENCY, MAX_VOLUME);
    }

    @Deprecated
    public void playBootupSound(Context context) {
        playBootupSound();
    }

    public void playBootupSound() {
        // The bootup sound is not preloaded either, so it plays only after its load finishes while
        // the retry loop is still running.
        playResourceSound(SoundIdUtils.getBootupSoundId(), DEFAULT_AUDIO_FREQUENCY, MAX_VOLUME);
    }

    @Deprecated
    public void playVoiceErrorSound(Context context) {
        playVoiceErrorSound();
    }

    public void playVoiceErrorSound() {
        playResourceSound(SoundIdUtils.getSystemErrorId(), DEFAULT_AUDIO_FREQUENCY, MAX_VOLUME);
    }

    @Deprecated
    public void playErrorSound(Context context) {
        playErrorSound();
    }

    /**
     * This uses the same resource as playVoiceErrorSound but goes through the navigation path, so
     * it obeys the setting and plays at 0.05 instead of 1.
     */
    public void playErrorSound() {
        playNavigationSoundEffect(SoundIdUtils.getSystemErrorId());
    }

    @Deprecated
    public void playSuccessSound(Context context) {
        playSuccessSound();
    }

    public void playSuccessSound() {
        playNavigationSoundEffect(SoundIdUtils.getSystemSuccessId());
    }

    /**
     * Fixes the volume at NAV_SOUND_VOLUME_LEVEL for every sound routed through playSoundEffect.
     */
    private void playResourceSound(int resourceId) {
        playResourceSound(resourceId, DEFAULT_AUDIO_FREQUENCY, NAV_SOUND_VOLUME_LEVEL);
    }

    private void playNavigationSoundEffect(int soundId) {
        if (navigationSoundsEnabled()) {
            playSoundEffect(soundId);
        }
    }

    /**
     * The setting is read on every call. A missing value defaults to 1, which means enabled, and
     * any value other than 1 disables the sounds.
     */
    private boolean navigationSoundsEnabled() {
        final int soundsEnabled =
                Settings.System.getInt(
                        mContext.getContentResolver(),
                        Settings.System.SOUND_EFFECTS_ENABLED,
                        1 /* default to "on" */);
        return (soundsEnabled == 1);
    }

    private void playSoundEffect(int soundId) {
        playResourceSound(soundId);
    }

    /**
     * interrupt ends the retry loop of a run already in progress, and removeCallbacks drops a run
     * that is queued but has not started. Together they make a burst of rapid requests play only
     * the last one.
     */
    private void playResourceSound(int resourceId, float frequency, float volume) {
        synchronized (mSoundRunnable) {
            mSoundRunnable.interrupt(); //interrupt if there is a sound currently trying to be played
            mHandler.removeCallbacks(mSoundRunnable);
            mSoundRunnable.setAudioFrequency(frequency);
            mSoundRunnable.setResourceId(resourceId);
            mSoundRunnable.setVolume(volume);
            mSoundRunnable.mPending = true;
            // The shared runnable's fields are replaced under its lock; a run already in progress
            // keeps the sound it started with, and each request is played at most once.
            mHandler.post(mSoundRunnable);
        }
    }

    /**
     * A single instance is reused for every request; its fields are written on the caller thread
     * and read on the sound thread under the runnable's lock.
     */
    private class SoundRunnable implements Runnable {
        private float mAudioFrequency;
        private int mResourceId;
        private float mVolume;
        /**
         * This field is volatile because interrupt writes it from the caller thread without the
         * lock while the loop reads it on the sound thread.
         */
        private volatile boolean mContinue = true;
        private boolean mPending;

        @Override
        public void run() {
            final int resourceId;
            final float audioFrequency;
            final float volume;
            synchronized (this) {
                // The same runnable can still be posted after its request was consumed, so
                // mPending makes such a stale run return without playing anything.
                if (!mPending) {
                    return;
                }
                mPending = false;
                // This is reset inside the lock so that an interrupt aimed at an earlier request
                // cannot cancel this one. Only an interrupt issued after the lock is released
                // stops this loop.
                mContinue = true;
                resourceId = mResourceId;
                audioFrequency = mAudioFrequency;
                volume = mVolume;
            }
            boolean done = false;
            // Retries until the player reports success or interrupt is called. The player also
            // returns true when its pool has been released, and that ends the loop.
            while (mContinue && !done) {
                done = mSoundPoolSystemPlayer.playShortResource(resourceId, audioFrequency, volume);
            }
        }

        public void interrupt() {
            mContinue = false;
        }

        public void setResourceId(int resourceId) {
            mResourceId = resourceId;
        }

        public void setAudioFrequency(float audioFrequency) {
            mAudioFrequency = audioFrequency;
        }

        public void setVolume(float volume) {
            mVolume = volume;
        }
    }
}
