package com.amazon.tv.legal.notices;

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

/**
 * Starts LegalNotices the way the remote's menu does, with the intent action given as the system
 * property "action", then prints the screen and writes target/legal-notices.png. Not a test:
 * run it with -Dtest=StartLegalNotices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartLegalNotices {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(System.getProperty("action",
                "com.amazon.tv.legal.SHOW_LEGAL_NOTICES"));
        Robolectric.buildActivity(LegalNotices.class, intent).setup();
        ShadowLooper.idleMainLooper();
        Screen.show(new File("target/legal-notices.png"));
    }
}
