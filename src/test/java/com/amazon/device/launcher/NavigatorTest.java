/*
 * Checks Navigator's commands to the navigation overlay. sync, hide and gotoMenu each start the
 * overlay service with a shared action and an extra naming the command. resetMenus instead goes
 * out as a broadcast. The tests also check the int-based lookups on the navigator enums and
 * MenuState, and which menu states count as hidden.
 */
package com.amazon.device.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    @Test
    public void commandsGoToTheNavBarServiceWithTheirActionAndExtras() {
        Application app = RuntimeEnvironment.getApplication();

        Navigator.sync(app, "Movies", MenuState.MINIMIZED);
        // getNextStartedService takes intents off Robolectric's queue in start order, so each
        // later call reads the next command.
        Intent sync = shadowOf(app).getNextStartedService();
        // The service is addressed by an explicit component, and the action alone is not relied
        // on.
        assertEquals("com.amazon.tv.launcher/.ui.service.LeftNavOverlayService",
                sync.getComponent().flattenToShortString());
        assertEquals(Navigator.NAVIGATOR_ACTION, sync.getAction());
        // The command name travels as a string extra, as do the menu and the name of the state
        // constant.
        assertEquals("SYNC", sync.getStringExtra(Navigator.NAVIGATOR_EXTRA_ACTION));
        assertEquals("Movies", sync.getStringExtra(Navigator.NAVIGATOR_EXTRA_MENU));
        assertEquals("MINIMIZED", sync.getStringExtra(Navigator.NAVIGATOR_EXTRA_STATE));

        Navigator.hide(app);
        // hide sends only its command name in the shared action extra.
        assertEquals("HIDE", shadowOf(app).getNextStartedService()
                .getStringExtra(Navigator.NAVIGATOR_EXTRA_ACTION));
        // gotoMenu carries the menu name in the same extra that sync uses.
        Navigator.gotoMenu(app, "Apps");
        assertEquals("Apps", shadowOf(app).getNextStartedService()
                .getStringExtra(Navigator.NAVIGATOR_EXTRA_MENU));
    }

    @Test
    public void resetMenusBroadcastsTheMenuThatKeepsItsState() {
        Application app = RuntimeEnvironment.getApplication();

        // The menu passed in goes out as the exception extra, naming the one menu the reset leaves
        // as it is.
        Navigator.resetMenus(app, "Movies");

        Intent reset = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Navigator.LAUNCHER_ACTION_RESET, reset.getAction());
        assertEquals("Movies", reset.getStringExtra(Navigator.LAUNCHER_EXTRA_EXCEPTION));
    }

    @Test
    public void ordinalsMapToTheirConstantsAndOthersAreRefused() {
        // These are the int overloads of valueOf; 2 and 3 are expected to select the constants
        // shown.
        assertEquals(Navigator.NavigatorAction.EXPAND, Navigator.NavigatorAction.valueOf(2));
        assertEquals(Navigator.ScrollDirection.SCROLLING_DOWN, Navigator.ScrollDirection.valueOf(2));
        assertEquals(MenuState.HIDDEN_WAS_MINIMIZED, MenuState.valueOf(3));
        // A number with no constant, either above the range (4) or below it (-1), must throw
        // IllegalArgumentException.
        try {
            MenuState.valueOf(4);
            // Reaching this line means nothing was thrown, which fails the test.
            throw new AssertionError("accepted 4");
        } catch (IllegalArgumentException expected) {
        }
        try {
            Navigator.ScrollDirection.valueOf(-1);
            throw new AssertionError("accepted -1");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyTheHiddenStatesAreHidden() {
        // Both HIDDEN_WAS states report hidden, while EXPANDED and MINIMIZED do not.
        assertTrue(MenuState.HIDDEN_WAS_EXPANDED.isHidden());
        assertTrue(MenuState.HIDDEN_WAS_MINIMIZED.isHidden());
        assertFalse(MenuState.EXPANDED.isHidden());
        assertFalse(MenuState.MINIMIZED.isHidden());
    }
}
