package com.amazon.bueller.launcher.ui;

/**
 * A home for constants that might need to be shared between several of our
 * source files.
 */
public class Constants
{
    public static final String LEFT_MARGIN_WIDTH_IN_DP = "left_margin_width_in_dp";
    
    /**
     * Intent extra for the navigator's left margin width in dp
     */
    public static final String NAVIGATOR_LEFT_MARGIN_WIDTH_IN_DP = "com.amazon.device.navigator.extras.navigator.LEFT_MARGIN_WIDTH_IN_DP";
    
    /**
     * Intent extra for the duration of the navigation bar animation
     */
    public static final String NAVIGATOR_ANIMATION_DURATION = "com.amazon.bueller.launcher.NavBarAnimationDuration";
    
    /**
     * Designates the drawable resource name to use as a bread crumb icon.
     */
    public static final String BREAD_CRUMB_ICON = "bread_crumb_icon";
    
    /**
     * The name of this package
     */
    public static final String BUELLER_LAUNCHER_PKG = "com.amazon.bueller.launcher";
    /**
     * Upper bound on log tag length, since Android rejects longer tags in Log.isLoggable.
     */
    public final static int    MAX_TAG_LENGTH = 23;
}
