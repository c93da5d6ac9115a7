/*
 * Tracks which screen is current, through a single lazily created instance that every static
 * accessor reaches via getInstance. Each enum constant fixes three attributes in its constructor:
 * a 2D flag, a preloadable flag and a playback location string that is null for most values.
 * Because setCurrentScreenType stores UNKNOWN in place of null, getCurrentScreenType never returns
 * null, so getPlaybackLocation can call through it directly.
 */
package com.amazon.bueller.launcher.ui;

public class ScreenType {
    public enum ScreenTypes {
        /*
         * Each value states whether it is a 2D screen type, whether its content is preloadable and its playback
         * location (or null). 2D screens have their own separate enum values.
         */
        UNKNOWN(false, false, null),
        /**
         * SEARCH_RESULTS is the only preloadable value without a playback location; every 2D value
         * is neither preloadable nor has a location.
         */
        SEARCH_RESULTS(false, true, null),
        HOME_FRAGMENT(false, true, "home"),
        HOME_FRAGMENT_2D(true, false, null),
        LIBRARY_FRAGMENT(false, true, "yvl"),
        MOVIES_FRAGMENT(false, true, "other_1d"),
        MOVIES_FRAGMENT_2D(true, false, null),
        PHOTOS(false, false, null),
        PHOTOS_2D(true, false, null),
        GAMES(false, false, null),
        GAMES_2D(true, false, null),
        APPS(false, false, null),
        APPS_2D(true, false, null),
        SETTINGS_FRAGMENT(false, false, null),
        TV_FRAGMENT(false, true, "other_1d"),
        TV_FRAGMENT_2D(true, false, null),
        TV_DETAILS(false, true, "detail"),
        TV_DETAILS_CAW(false, false, null),
        TV_DETAILS_SEASONS(false, false, null),
        WATCHLIST_FRAGMENT(false, true, "watchlist"),
        DEBUG(false, false, null);

        private final boolean m2dScreenType;
        private final boolean mContentPreloadable;
        private final String mPlaybackLocation;

        public boolean is2dScreenType() {
            return m2dScreenType;
        }

        /**
         * Used to get whether content surfaced on a given screen is preloadable.
         *
         * @return Is the screen's content preloadable?
         */
        public boolean isContentPreloadable() {
            return mContentPreloadable;
        }

        /**
         * @return The playback location (if set), null otherwise.
         */
        public String getPlaybackLocation() {
            return mPlaybackLocation;
        }

        ScreenTypes(boolean is2dScreenType, boolean isContentPreloadable, String playbackLocation) {
            m2dScreenType = is2dScreenType;
            mContentPreloadable = isContentPreloadable;
            mPlaybackLocation = playbackLocation;
        }
    }

    /**
     * Created on the first call to any static accessor and kept from then on.
     */
    private static ScreenType mInstance = null;

    /**
     * Reads as UNKNOWN (not 2D, not preloadable, null location) until setCurrentScreenType is
     * called.
     */
    private ScreenTypes mCurrentScreenType = ScreenTypes.UNKNOWN;

    private static ScreenType getInstance() {
        if (mInstance == null) {
            mInstance = new ScreenType();
        }
        return mInstance;
    }

    private ScreenType() {

    }

    public static ScreenTypes getCurrentScreenType() {
        return getInstance().mCurrentScreenType;
    }

    public static void setCurrentScreenType(ScreenTypes screenType) {
        // Passing null resets to UNKNOWN, so a later getPlaybackLocation returns null rather than
        // throwing.
        getInstance().mCurrentScreenType = (screenType == null) ? ScreenTypes.UNKNOWN : screenType;
    }

    public static boolean is2DScreenType() {
        return is2DScreenType(getCurrentScreenType());
    }

    public static boolean is2DScreenType(ScreenTypes screenType) {
        // A null argument yields false, the same answer as UNKNOWN.
        return screenType != null && screenType.is2dScreenType();
    }

    public static String getPlaybackLocation() {
        // For example, HOME_FRAGMENT gives "home", while MOVIES_FRAGMENT and TV_FRAGMENT both give
        // "other_1d".
        return getCurrentScreenType().getPlaybackLocation();
    }
}
