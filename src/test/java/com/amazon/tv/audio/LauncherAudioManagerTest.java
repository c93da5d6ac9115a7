/*
 * Checks that each LauncherAudioManager play method plays its own raw sound. It also checks that
 * the navigation, error and success sounds are skipped while the system sound effects setting is
 * off. The manager plays through a sound pool on its own handler thread. Sounds finishes the
 * pool's pending loads and polls until a sound is recorded as played, and drain waits for that
 * thread to go idle. tearDown finishes any loads still outstanding before the manager's audio is
 * released.
 */
package com.amazon.tv.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.provider.Settings;

import com.amazon.bueller.launcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LauncherAudioManagerTest {

    private LauncherAudioManager mManager;

    @Before
    public void setUp() {
        // the pool's preloading runs at once, so it is done before the test plays anything
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mManager = new LauncherAudioManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Loads the manager started but the test never finished are completed before its audio is
        // released.
        Sounds.loadAll(mManager);
        mManager.cleanupAudioContext();
    }

    private boolean played(int resId) throws InterruptedException {
        return Sounds.played(mManager, resId);
    }

    @Test
    public void eachCallPlaysItsSoundOnceLoaded() throws InterruptedException {
        // the preloaded sounds finish loading, the others load when first played
        Sounds.loadAll(mManager);
        mManager.playVoiceOnSound();
        assertTrue(played(R.raw.e_mics_on_v5));
        mManager.playVoiceOffSound();
        assertTrue(played(R.raw.e_mics_off_v5));
        mManager.playVoiceResultsSound();
        assertTrue(played(R.raw.e_results_delivered_v5));
        mManager.playVoiceErrorSound();
        assertTrue(played(R.raw.e_error_v2b));
        // playVoiceErrorSound already played e_error_v2b, so the record is cleared here. Otherwise
        // the next check would pass even if playErrorSound played nothing.
        Sounds.pool(mManager).clearPlayed();
        mManager.playErrorSound();
        assertTrue(played(R.raw.e_error_v2b));
        mManager.playNavSelectSound();
        assertTrue(played(R.raw.e_menu_select_v7c));
        mManager.playBackNavigationSound();
        assertTrue(played(R.raw.e_menu_nav_backward_v6b));
        mManager.playBootupSound();
        assertTrue(played(R.raw.e_boot_up_v1d));
        mManager.playNavigationSound();
        assertTrue(played(R.raw.e_menu_nav_forward_v6c));
        mManager.playSuccessSound();
        assertTrue(played(R.raw.system_success));
    }

    /** Waits until the sound thread has run everything asked of it so far. */
    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The sound thread's looper runs messages in the order they were posted, so when this one
        // counts down, every play request posted earlier has been handled. The wait is capped at
        // five seconds, so a stuck thread fails the test instead of hanging it.
        new Handler(mManager.mHandlerThread.getLooper()).post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void navigationSoundsPlayOnlyWhenSoundEffectsAreOn() throws InterruptedException {
        Sounds.loadAll(mManager);
        // Setting the value to 0 turns system sound effects off for the rest of this test.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0);
        // Each call is drained before the next one, so the negative checks below cannot pass just
        // because the thread has not run yet.
        mManager.playBackNavigationSound();
        drain();
        mManager.playErrorSound();
        drain();
        mManager.playSuccessSound();
        drain();
        assertFalse(Sounds.pool(mManager).wasResourcePlayed(R.raw.e_menu_nav_backward_v6b));
        assertFalse(Sounds.pool(mManager).wasResourcePlayed(R.raw.e_error_v2b));
        assertFalse(Sounds.pool(mManager).wasResourcePlayed(R.raw.system_success));
        // The voice error sound uses the same resource as playErrorSound yet still plays, so the
        // setting gates sounds by method, not by resource.
        mManager.playVoiceErrorSound();
        assertTrue(played(R.raw.e_error_v2b));
    }
}
