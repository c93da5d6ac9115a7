/*
 * Navigator sends nav bar commands to the launcher's overlay service. Each public command method
 * gets a fresh explicit intent from createBaseIntent, puts a NavigatorAction name under
 * NAVIGATOR_EXTRA_ACTION plus any menu or state extras, and passes it to startService. resetMenus
 * is the one exception: it sends a broadcast instead. The nested enums turn integer ordinals back
 * into constants, logging and throwing IllegalArgumentException when the value is out of range.
 * The string constants are the action names, permissions, categories and extra keys that senders
 * and receivers share.
 */
package com.amazon.device.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Entry point to the nav bar/menu.
 *
 */
public class Navigator {
    // Network connectivity intent actions
    public static final String INTERNET_UP = "com.amazon.tv.networkmonitor.INTERNET_UP";
    public static final String INTERNET_DOWN = "com.amazon.tv.networkmonitor.INTERNET_DOWN";
    @Deprecated
    public static final String CONNECTIVITY_LOST = "com.amazon.tv.networkmonitor.CONNECTIVITY_LOST";
    @Deprecated
    public static final String CONNECTIVITY_EXTRA_FORCE_UI = "com.amazon.tv.networkmonitor.FORCE_UI";

    /**
     * The simple class name "Navigator" is the log tag for the command methods and also for both
     * nested enums' valueOf errors.
     */
    private static final String TAG = Navigator.class.getSimpleName();

    /**
     * This package and BUELLER_LAUNCHER_CLASS form the explicit component in createBaseIntent, so
     * changing either one redirects every startService command.
     */
    public static final String NAVIGATOR_LAUNCHER_PKG = "com.amazon.tv.launcher";
    private static final String BUELLER_LAUNCHER_CLASS = "com.amazon.tv.launcher.ui.service.LeftNavOverlayService";

    public static final String NAV_PERMISSION = "com.amazon.device.permission.NAVIGATOR";
    public static final String NAV_PERMISSION_DONT_HIDE = "com.amazon.tv.permission.NAVIGATOR_DONT_HIDE";

    /**
     * Holds the same string as NAV_PERMISSION, so both names refer to one permission.
     */
    public static final String NAVIGATOR_PERMISSION = "com.amazon.device.permission.NAVIGATOR";
    public static final String LAUNCHER_PERMISSION = "com.amazon.device.permission.LAUNCHER_MENU";

    public static final String LAUNCHER_CATEGORY_DEFAULT = "com.amazon.device.intent.category.LAUNCHER_MENU";
    public static final String LAUNCHER_CATEGORY_DEBUG = "com.amazon.device.intent.category.LAUNCHER_MENU_DEBUG";
    public static final String LAUNCHER_CATEGORY_PARENTAL_CONTROLLED
            = "com.amazon.device.intent.category.LAUNCHER_MENU_PARENTAL_CONTROLLED";
    public static final String LAUNCHER_CATEGORY_OFFLINE = "com.amazon.device.intent.category.LAUNCHER_OFFLINE";

    public static final String LAUNCHER_ACTION = "android.intent.action.VIEW";
    /**
     * resetMenus uses this as the action of its broadcast, not as a service command.
     */
    public static final String LAUNCHER_ACTION_RESET = "com.amazon.device.navigator.action.LAUNCHER_MENU_RESET";

    /**
     * Holds the same string as LAUNCHER_PERMISSION.
     */
    public static final String LAUNCHER_MENU_PERMISSION = "com.amazon.device.permission.LAUNCHER_MENU";

    /**
     * This is the intent action on every intent built by createBaseIntent. The receiver tells
     * commands apart by NAVIGATOR_EXTRA_ACTION, not by this action.
     */
    public static final String NAVIGATOR_ACTION = "com.amazon.tv.navigator.ACTION";
    public static final String NAVIGATOR_EXTRA_ACTION = "com.amazon.device.navigator.extras.NAVIGATOR_ACTION";
    // Extra data for Navigator actions
    public static final String NAVIGATOR_EXTRA_MENU = "com.amazon.device.navigator.extras.NAVIGATOR_MENU";
    /**
     * sync writes the MenuState constant name under this key, for example "MINIMIZED".
     */
    public static final String NAVIGATOR_EXTRA_STATE = "com.amazon.device.navigator.extras.NAVIGATOR_STATE";
    /**
     * resetMenus puts its exception argument under this key, naming the menus the reset should
     * exclude.
     */
    public static final String LAUNCHER_EXTRA_EXCEPTION = "com.amazon.device.navigator.extras.LAUNCHER_RESET_EXCEPTION";
    @Deprecated
    public static final String NAVIGATOR_ANIMATION_DURATION = "com.amazon.device.navigator.extras.ANIMATION_DURATION";

    public static final String LAUNCHER_EXTRA_SCROLL_DIRECTION
            = "com.amazon.device.navigator.extras.LAUNCHER_SCROLL_DIRECTION";

    /** Hide the Launcher Menu. */
    public static void hide(final Context context) {
        Log.v(TAG, "hide");
        // A new intent per call keeps extras from one command out of the next.
        final Intent hideIntent = createBaseIntent();
        hideIntent.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.HIDE.toString());
        context.startService(hideIntent);
    }

    /** Restore the Launcher menu from hidden state. */
    public static void restore(final Context context) {
        Log.v(TAG, "restore");
        final Intent restoreIntent = createBaseIntent();
        restoreIntent.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.RESTORE.toString());
        context.startService(restoreIntent);
    }

    /** Expand the Launcher Menu. */
    public static void expand(final Context context) {
        Log.v(TAG, "expand");
        final Intent expandIntent = createBaseIntent();
        expandIntent.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.EXPAND.toString());
        context.startService(expandIntent);
    }

    /** Refresh the current menu. */
    public static void refresh(final Context context) {
        Log.v(TAG, "refresh");
        final Intent refreshIntent = createBaseIntent();
        refreshIntent.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.REFRESH.toString());
        context.startService(refreshIntent);
    }

    /**
     * Goto a specific menu.
     *
     * @param menuName Menu id.
     */
    public static void gotoMenu(final Context context, final String menuName) {
        Log.v(TAG, "gotoMenu: " + menuName);
        final Intent gotoMenu = createBaseIntent();
        gotoMenu.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.GOTO_MENU.toString());
        // The menu id is stored as given, without any check.
        gotoMenu.putExtra(NAVIGATOR_EXTRA_MENU, menuName);
        context.startService(gotoMenu);
    }


    /**
     * The state must be non-null, because state.toString() throws NullPointerException before
     * anything is sent. The menu and state extras are both written under the same keys that
     * gotoMenu and the MenuState names use.
     */
    public static void sync(final Context context, final String menu, final MenuState state) {
        Log.v(TAG, "sync: " + menu + " " + state);
        final Intent gotoMenu = createBaseIntent();
        gotoMenu.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.SYNC.toString());
        gotoMenu.putExtra(NAVIGATOR_EXTRA_MENU, menu);
        gotoMenu.putExtra(NAVIGATOR_EXTRA_STATE, state.toString());
        context.startService(gotoMenu);
    }

    /** Clear all focus within the Launcher Menu. */
    public static void clearFocus(final Context context) {
        Log.v(TAG, "clearFocus");
        final Intent clearFocus = createBaseIntent();
        clearFocus.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.CLEAR_FOCUS.toString());
        context.startService(clearFocus);
    }

    /**
     * Resets Launcher Menu and Left Panel Menu state.
     *
     * @param exception Specific menus to exclude.
     */
    public static void resetMenus(final Context context, final String exception) {
        Log.v(TAG, "resetMenus");
        // The intent has no component, so sendBroadcast delivers it to any receiver registered for
        // the reset action rather than only to the overlay service.
        final Intent expandIntent = new Intent(LAUNCHER_ACTION_RESET);
        expandIntent.putExtra(LAUNCHER_EXTRA_EXCEPTION, exception);
        context.sendBroadcast(expandIntent);
    }

    /** Request a restart of the Launcher Menu. */
    public static void restart(final Context context) {
        Log.v(TAG, "restart");
        final Intent restart = createBaseIntent();
        restart.putExtra(NAVIGATOR_EXTRA_ACTION, NavigatorAction.RESTART.toString());
        context.startService(restart);
    }

    /** Builds the navigator intent addressed to the launcher's nav overlay service. */
    private static Intent createBaseIntent() {
        final Intent navigatorIntent = new Intent(NAVIGATOR_ACTION);
        // The explicit ComponentName targets the launcher's overlay service directly instead of
        // relying on intent resolution.
        navigatorIntent.setComponent(new ComponentName(NAVIGATOR_LAUNCHER_PKG, BUELLER_LAUNCHER_CLASS));
        return navigatorIntent;
    }

    /**
     * Commands travel as constant names, while valueOf(int) maps ordinals. Reordering the
     * constants changes which integer selects which action.
     */
    public static enum NavigatorAction {
        HIDE, RESTORE, EXPAND, REFRESH, GOTO_MENU, CLEAR_FOCUS, SYNC, RESTART, KEEP_ALIVE,;

        /**
         * Retrieves a enum corresponding to the specified message. Throws an {@link IllegalArgumentException} if message
         * is not found.
         *
         * @param message Enum ordinal.
         * @return Navigator action enum.
         */
        public static NavigatorAction valueOf(final int message) {
            // There are nine constants, so 0 gives HIDE and 8 gives KEEP_ALIVE, while -1 or 9 logs
            // an error and throws IllegalArgumentException.
            if (message < 0 || message >= values().length) {
                Log.e(TAG, "NavigatorAction.valueOf: unrecognized message: " + message);
                throw new IllegalArgumentException();
            }
            return values()[message];
        }
    }

    /**
     * The ordinals run from 0 to 2, in the order listed; LAUNCHER_EXTRA_SCROLL_DIRECTION is the
     * extra key defined for scroll direction.
     */
    public static enum ScrollDirection {
        NOT_SCROLLING, SCROLLING_UP, SCROLLING_DOWN,;

        public static ScrollDirection valueOf(final int id) {
            // For example, 1 gives SCROLLING_UP and 3 is rejected with a log line and
            // IllegalArgumentException.
            if (id < 0 || id >= values().length) {
                Log.e(TAG, "ScrollDirection.valueOf: unrecognized ordinal: " + id);
                throw new IllegalArgumentException();
            }
            return values()[id];
        }
    }
}
