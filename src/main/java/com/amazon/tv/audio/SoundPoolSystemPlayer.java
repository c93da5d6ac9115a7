/*
 * Wraps a two-stream SoundPool on the alarm stream and keys loaded samples by raw resource id.
 * Setup preloads six sounds on an AsyncTask worker. Play requests for sounds that are not ready
 * return false, so the caller keeps retrying, and play requests for sounds never requested before
 * start their load. Completion callbacks mark samples ready, and cleanup releases the pool under
 * the object lock that loading also holds.
 */
package com.amazon.tv.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundPoolSystemPlayer {

    private static final String TAG = SoundPoolSystemPlayer.class.getSimpleName();
    private static final int AUDIO_MAX_CHANNELS = 2;
    private static final int AUDIO_PRIORITY = 255;
    private volatile SoundPool mSoundPool = null;
    /**
     * The value is negated while a load is pending. For example, load returns 4, the map stores
     * -4, and the completion callback for sample 4 changes it to 4.
     */
    private final ConcurrentHashMap<Integer, Integer> mSoundsLoaded;
    private final Context mContext;

    /**
     * SoundPoolSystemPlayer is a simple wrapper around the Android SoundPool
     * 
     * @param context
     */
    public SoundPoolSystemPlayer(Context context) {
        mContext = context;
        mSoundsLoaded = new ConcurrentHashMap<Integer, Integer>();
        setup();
    }

    private void setup() {
        // The third argument is the sample-rate converter quality, and 0 is the default.
        mSoundPool = new SoundPool(AUDIO_MAX_CHANNELS, AudioManager.STREAM_ALARM, 0);
        mSoundPool
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    public void onLoadComplete(SoundPool soundPool,
                            int sampleId, int status) {
                        // Matches the pending entry by its negated id. The status argument is not
                        // checked, so a failed load is marked ready the same way as a successful
                        // one.
                        synchronized (SoundPoolSystemPlayer.this) {
                        for (Map.Entry<Integer, Integer> entry : mSoundsLoaded
                                .entrySet()) {
                            if (entry.getValue() == -sampleId) {
                                entry.setValue(sampleId);
                            }
                        }
                        }
                    }
                });

        // Bootup, forward navigation and success are left out of this list, so each of them is
        // loaded on first play.
        final int[] sounds = {
                SoundIdUtils.getVoiceSearchOnId(),
                SoundIdUtils.getNavSelectSoundId(),
                SoundIdUtils.getBackNavSoundId(),
                SoundIdUtils.getVoiceSearchOffId(),
                SoundIdUtils.getVoiceSearchResultsDeliveredId(),
                SoundIdUtils.getSystemErrorId()
        };

        AsyncTask background = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                synchronized (SoundPoolSystemPlayer.this) {
                    // The pool may already have been released if cleanup ran before this worker
                    // got the lock.
                    if (mSoundPool != null) {
                        for (int soundId : sounds) {
                            loadSoundResource(soundId);
                        }
                    }
                }
                return null;
            }
        };
        background.execute();
    }

    public synchronized void cleanup() {
        if (mSoundPool != null) {
            for (int soundId : mSoundsLoaded.values()) {
                mSoundPool.unload(soundId);
            }
            mSoundsLoaded.clear();
            mSoundPool.setOnLoadCompleteListener(null);
            mSoundPool.release();
            // Nulling the field makes later play calls report success, so any caller retry loop
            // stops.
            mSoundPool = null;
        }
    }

    /**
     * Plays a short sound resource.
     *
     * @param soundResourceId
     * @param audioFrequency
     * @param volume
     * @return true if the sound was played
     */
    public boolean playShortResource(int soundResourceId,
            float audioFrequency, float volume) {

        boolean played = false;

        // This counts as played so that the caller's retry loop ends instead of spinning.
        if (mSoundPool == null) {
            // Ignore missing sound pool
            played = true;
        } else {
            final Integer soundPoolSoundId = mSoundsLoaded.get(soundResourceId);
            // Negative ids mean loading is not complete yet
            if (soundPoolSoundId != null && soundPoolSoundId >= 0) {
                final int streamId
                        = mSoundPool.play(soundPoolSoundId, volume,/* left volume */
                        volume, /* right volume */
                        AUDIO_PRIORITY,/* play priority*/
                        0,/*loop, do not loop */
                        audioFrequency);
                // SoundPool.play returns 0 when it cannot start a stream, and in that case the
                // caller retries.
                played = (streamId != 0);
            } else if (soundPoolSoundId == null) {
                loadSoundResource(soundResourceId);
            }
        }

        return played;
    }

    private synchronized void loadSoundResource(int soundResourceId) {
        // The containsKey check under the lock makes sure each resource is loaded only once, even
        // when preload and play race.
        if (!mSoundsLoaded.containsKey(soundResourceId)) {
            int loadingId = mSoundPool.load(mContext, soundResourceId,
                    1 /* priority */);
            mSoundsLoaded.put(soundResourceId, -loadingId);
        }
    }
}
