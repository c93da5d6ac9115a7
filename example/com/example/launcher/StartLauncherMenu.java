package com.example.launcher;

import com.amazon.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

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
        String menu = System.getProperty("menu", MoviesFragment.ID);
        Host.start(menu, System.getProperty("state", "HIDDEN_WAS_EXPANDED"));
        Host.idle(1000);
        Screen.show(new File(menu.equals(MoviesFragment.ID)
                ? "target/launcher-menu.png" : "target/launcher-" + menu.toLowerCase() + ".png"));
    }
}
