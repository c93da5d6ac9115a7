package com.example.launcher;

import android.app.ActivityThread;
import android.content.Intent;

import com.amazon.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Starts the example's menu the way the nav bar does, with a VIEW intent naming the menu (system
 * property "menu", default Movies, the 1-D screen with its mini details card; Shelves is the 2-D
 * screen) and its state (system property "state", default HIDDEN_WAS_EXPANDED: the nav bar hands
 * over focus), lets the covers load, then prints the screen and writes target/launcher-menu.png
 * (target/launcher-shelves.png for Shelves). Not a test: run it with -Dtest=StartLauncherMenu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartLauncherMenu {

    @Test
    public void start() throws Exception {
        // A TV has no touch screen: the remote moves the focus.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        String menu = System.getProperty("menu", MoviesFragment.ID);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .putExtra("com.amazon.device.navigator.extras.NAVIGATOR_MENU", menu)
                .putExtra("com.amazon.device.navigator.extras.NAVIGATOR_STATE",
                        System.getProperty("state", "HIDDEN_WAS_EXPANDED"));
        Robolectric.buildActivity(MenuActivity.class, intent).setup().windowFocusChanged(true);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Screen.frame();
            Thread.sleep(20);
        }
        Screen.show(new File(menu.equals(MoviesFragment.ID)
                ? "target/launcher-menu.png" : "target/launcher-" + menu.toLowerCase() + ".png"));
    }
}
