/*
 * Tests the menu activity as the navigation bar starts it. A VIEW intent picks the fragment, and
 * remote keys reach that fragment's carousel. Leaving the content by left or back starts a service
 * in the navigator package whose action extra is "EXPAND". Reset and hide-animation broadcasts
 * restore the selection and fade the content out.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.device.launcher.LauncherMenuActivity;
import com.amazon.device.launcher.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LauncherMenuActivityTest {

    /**
     * Drains every service the activity has started, checks that each targets the navigator
     * package, and returns the action of the last one, or null if none were started.
     */
    private static String nextNavigatorAction(MenuActivity activity) {
        Intent intent;
        String action = null;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            assertEquals(Navigator.NAVIGATOR_LAUNCHER_PKG, intent.getComponent().getPackageName());
            action = intent.getStringExtra(Navigator.NAVIGATOR_EXTRA_ACTION);
        }
        return action;
    }

    @Test
    public void viewIntentShowsTheNamedFragmentAndKeysReachIt() {
        MenuActivity activity = Host.start().get();

        assertTrue(activity.getFragment() instanceof MoviesFragment);
        assertTrue(activity.getFragment().isVisible());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, Host.carousel(activity).getSelectedItemPosition());
    }

    @Test
    public void leavingBeforeTheMoviesLoadIsQuiet() {
        // Built in the EXPANDED state and destroyed at once, skipping Host.start's idle. The
        // looper then runs for 1 s so that any work posted by loading runs after the destroy; the
        // test passes if nothing throws.
        Robolectric.buildActivity(MenuActivity.class, Host.intent(MoviesFragment.ID, "EXPANDED"))
                .setup().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void leftOnTheFirstCoverHandsFocusBackToTheNavBar() {
        MenuActivity activity = Host.start().get();
        // Throws away the services started during start-up, so that the next call sees only what
        // the key press caused.
        nextNavigatorAction(activity);

        Host.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);

        assertEquals("EXPAND", nextNavigatorAction(activity));
    }

    @Test
    public void backHandsFocusBackToTheNavBar() {
        MenuActivity activity = Host.start().get();
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        nextNavigatorAction(activity);

        Host.press(activity, KeyEvent.KEYCODE_BACK);

        assertEquals("EXPAND", nextNavigatorAction(activity));
    }

    @Test
    public void resetBroadcastResetsTheContent() {
        MenuActivity activity = Host.start().get();
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);

        // The selection is moved off 0 first, so that the reset has something visible to undo.
        activity.sendBroadcast(new Intent(Navigator.LAUNCHER_ACTION_RESET));
        Host.idle(500);

        assertEquals(0, Host.carousel(activity).getSelectedItemPosition());
        // The carousel also slides back to its resting x position, checked within half a pixel.
        assertEquals(activity.getResources().getDimension(
                com.amazon.bueller.launcher.R.dimen.movies_and_tv_single_carousel_x_pos),
                Host.carousel(activity).getTranslationX(), 0.5f);
    }

    @Test
    public void hideAnimationBroadcastFadesTheContentOut() {
        MenuActivity activity = Host.start().get();
        View content = activity.findViewById(android.R.id.content);

        activity.sendBroadcast(new Intent(LauncherMenuActivity.LAUNCHER_ANIMATION_EVENT)
                .putExtra(LauncherMenuActivity.LAUNCHER_ANIMATION_TYPE,
                        LauncherMenuActivity.LAUNCHER_ANIMATION_TYPE_HIDE));
        // One second is enough for the fade to finish, leaving alpha at or near 0.
        Host.idle(1000);
        assertEquals(0f, content.getAlpha(), 0.01f);
    }
}
