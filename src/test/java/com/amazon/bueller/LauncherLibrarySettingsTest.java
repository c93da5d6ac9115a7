/*
 * Checks that LauncherLibrarySettings keeps its values in the shared preferences of the Launcher
 * package rather than the test app's own, and rereads them when a change broadcast arrives from
 * another process. It also checks that animation values registered by AnimValuesUI get defaults
 * that can be overridden and reset. Each test installs the launcher package with Launcher.install
 * before calling init on the shared singleton.
 */
package com.amazon.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.util.AnimValuesUI;
import com.amazon.host.Launcher;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LauncherLibrarySettingsTest {

    @Test
    public void valuesLiveInTheLauncherAndReloadWhenAnotherProcessChangesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Launcher.install(context);
        // Makes AsyncTask work run inline on the calling thread, so any task the settings start
        // has finished before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();
        settings.init(context);

        settings.setShowLoadingTiles(true);
        // QueuedWork.waitToFinish blocks until pending SharedPreferences apply() writes reach
        // disk, so the file read below sees the new value.
        QueuedWork.waitToFinish();
        // The path is under the launcher package's data directory, obtained through
        // createPackageContext, so the content check proves the value went to the launcher's
        // preferences file.
        File file = new File(context.createPackageContext(Launcher.PACKAGE, 0).getDataDir(),
                "shared_prefs/launcher_library_settings.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .contains("name=\"showLoadingTiles\" value=\"true\""));
        // A second init must keep the value just written rather than reset it.
        settings.init(context);
        assertTrue(settings.getShowLoadingTiles());

        // Another process writes the launcher's preferences and tells the others.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<map><boolean name=\"showLoadingTiles\" value=\"false\" /></map>");
        }
        // Moving the modification time forward by five seconds keeps the rewritten file from
        // carrying the same timestamp as the copy already loaded.
        file.setLastModified(file.lastModified() + 5000);
        // Rewriting the file alone changes nothing; the cached true stays until the broadcast
        // arrives.
        assertTrue(settings.getShowLoadingTiles());
        // The pid extra of -2 can never equal this process's own positive pid, and the broadcast
        // is sent with the permission string receivers must hold.
        context.sendBroadcast(new Intent("com.amazon.tv.launcher.LauncherLibrarySettingsChanged")
                .putExtra("pid", -2), "com.amazon.device.permission.LAUNCHER_LIBRARY_SETTINGS");
        // Broadcast receivers run on the main looper, so idling it delivers the change before the
        // value is read again.
        ShadowLooper.idleMainLooper();
        assertFalse(settings.getShowLoadingTiles());
    }

    @Test
    public void animValuesRegisterTheirDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        Launcher.install(context);
        LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();
        settings.init(context);
        // AnimValuesUI.init registers its keys with their defaults, which getAnimInt and the other
        // getters then return.
        AnimValuesUI.init(context);

        assertEquals(500, settings.getAnimInt(AnimValuesUI.ZOOM_LIST_DURATION_MS));
        assertEquals(250, settings.getAnimInt(AnimValuesUI.ONE_D_TO_LIST_FADE_DURATION));
        assertEquals(250, settings.getAnimInt(AnimValuesUI.BREADCRUMB_VANISH_DURATION));
        assertEquals(300, settings.getAnimInt(AnimValuesUI.ACTIVITY_TRANSITION_TIME_MS));
        float startX = context.getResources().getDimension(R.dimen.carousel_1d_starting_x);
        // getAnimPixel gives the dimension resource in pixels; getAnimDP converts it back to
        // density-independent units, 100 here, within 0.01 for rounding.
        assertEquals(startX, settings.getAnimPixel(AnimValuesUI.CAROUSEL_1D_STARTING_X), 0f);
        assertEquals(100f, settings.getAnimDP(AnimValuesUI.CAROUSEL_1D_STARTING_X, context), 0.01f);

        settings.setAnimInt(AnimValuesUI.ZOOM_LIST_DURATION_MS, 800);
        assertEquals(800, settings.getAnimInt(AnimValuesUI.ZOOM_LIST_DURATION_MS));
        // Resetting drops the override of 800, so the key returns to its default of 500.
        settings.resetAnimToDefaultValues();
        assertEquals(500, settings.getAnimInt(AnimValuesUI.ZOOM_LIST_DURATION_MS));
    }
}
