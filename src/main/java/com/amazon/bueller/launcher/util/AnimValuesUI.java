/*
 * Copies launcher animation timings and offsets from app resources into the shared
 * LauncherLibrarySettings. Each value is stored under a readable key, and other code looks it up
 * by that key, as BreadCrumbRibbon does with getAnimInt. init must run before any such lookup, or
 * the keys are not yet present.
 */
package com.amazon.bueller.launcher.util;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;

public class AnimValuesUI {

    public static final int ANIMATION_REQUEST_RESTART = 0x02;

    // appear duration
    public static final String BREADCRUMB_APPEAR_DURATION = "Breadcrumb_Appear_Animation_Duration_(ms)";

    // Carousel
    public static final String CAROUSEL_VIEW_FADE_DURATION = "Carousel_View_Fade_Duration_(ms)";

    /**
     * Each key names the setting and its unit in parentheses. The string itself is the lookup key,
     * so renaming it changes what every reader must pass.
     */
    public static final String ONE_D_TO_LIST_FADE_DURATION = "1D_to_List_Fade_Duration_(ms)";
    public static final String BREADCRUMB_VANISH_DURATION = "Breadcrumb_Vanish_Animation_Duration_(ms)";
    public static final String ONE_D_TO_LIST_SLIDE_DURATION = "1D_to_List_-_Slide_Duration_(ms)";
    public static final String ONE_D_TO_LIST_LIST_START_X = "1D_to_List_-_List_Starting_X_(dp)";

    public static final String CAROUSEL_1D_STARTING_X = "List_to_1D_-_1D_Starting_x_(dp)";
    public static final String ZOOM_LIST_DURATION_MS = "List_to_1D_-_Duration_(ms)";

    public static final String GLOBAL_NAV_ANIMATION_LATENCY_CORRECTION_MS =
            "Global_Nav_-_Duration_to_leave_icon_visible_after_animation_(ms)";
    public static final String ACTIVITY_TRANSITION_TIME_MS = "Activity_Transition_Time_(ms)";

    public static void init(final Context context) {
        Resources res = context.getResources();

        LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();
        settings.addAnimInt(BREADCRUMB_APPEAR_DURATION,
                res.getInteger(R.integer.bread_crumb_animation_duration_ms));
        settings.addAnimInt(
                CAROUSEL_VIEW_FADE_DURATION,
                res.getInteger(R.integer.carousel_view_fade_duration));

        // The fade and the slide each get half of the list zoom duration; integer division
        // truncates, so 601 ms gives 300 ms each.
        settings.addAnimInt(ONE_D_TO_LIST_FADE_DURATION,
                res.getInteger(R.integer.zoom_list_duration_ms) / 2);
        // This reads the fade value back, so the fade entry must be added first; the vanish
        // duration then equals the fade duration.
        settings.addAnimInt(BREADCRUMB_VANISH_DURATION,
                settings.getAnimInt(ONE_D_TO_LIST_FADE_DURATION));
        settings.addAnimInt(ONE_D_TO_LIST_SLIDE_DURATION,
                res.getInteger(R.integer.zoom_list_duration_ms) / 2);
        // getDimension returns the dimension resource already converted to pixels for this
        // display, and it is stored through addAnimPixel.
        settings.addAnimPixel(ONE_D_TO_LIST_LIST_START_X, res
                .getDimension(R.dimen.zoom_list_start_x));

        settings.addAnimPixel(CAROUSEL_1D_STARTING_X,
                res.getDimension(R.dimen.carousel_1d_starting_x));
        settings.addAnimInt(ZOOM_LIST_DURATION_MS,
                res.getInteger(R.integer.zoom_list_duration_ms));

        settings.addAnimInt(GLOBAL_NAV_ANIMATION_LATENCY_CORRECTION_MS,
                res.getInteger(R.integer.global_nav_animation_latency_correction_ms));

        settings.addAnimInt(ACTIVITY_TRANSITION_TIME_MS,
                res.getInteger(R.integer.activity_transition_time_ms));
    }

}
