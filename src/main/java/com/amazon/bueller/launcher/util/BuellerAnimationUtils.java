package com.amazon.bueller.launcher.util;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.TypedArray;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ActivityBase;

/**
 * Static holder for the launcher's transition style and content-launched flag; all state is
 * process-wide and unsynchronized, so reads and writes are expected on the main thread.
 */
public class BuellerAnimationUtils {
    /**
     * Starts as STYLE_NONE, so home-screen and fragment transitions do nothing until
     * iterateAnimationStyle is called.
     */
    public static FragmentTransitionStyle sFragmentStyle = FragmentTransitionStyle.STYLE_NONE;

    public static boolean sIsContentLaunched = false;

    public enum FragmentTransitionStyle {
        STYLE_NONE,
        STYLE_Y_SLIDE
    }

    /**
     * Apply transition for Activity from HomeScreen
     *
     * @param appActivity The activity to apply the transition to
     * @param scrollingDown Determines if the new activity is scrolling down or up
     */
    public static void applyHomeScreenActivityTransition(Activity appActivity, boolean scrollingDown) {
        // Must run right after startActivity or finish, because overridePendingTransition only
        // affects the transition that is pending at that moment.
        switch(sFragmentStyle) {
            case STYLE_NONE:
                break;
            case STYLE_Y_SLIDE:
                if (scrollingDown) {
                    appActivity.overridePendingTransition(R.anim.activity_transition_slide_down_fade_in,R.anim.activity_transition_slide_down_fade_out);
                } else {
                    appActivity.overridePendingTransition(R.anim.activity_transition_slide_up_fade_in,R.anim.activity_transition_slide_up_fade_out);
                }
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param appActivity New Activity being launched
     */
    public static void applyActivityTransition(Activity appActivity) {
        // Always applied, whatever sFragmentStyle holds.
        appActivity.overridePendingTransition(R.anim.activity_transition_in_left_to_right,
                R.anim.activity_transition_out_left_to_right);
    }

    /**
     * Apply transition for fragments
     *
     * @param fragmentTransaction FragmentTransaction being applied
     * @param scrollingDown Determines if the new fragment is scrolling down or up
     */
    public static void applyFragmentTransition(FragmentTransaction fragmentTransaction, boolean scrollingDown) {
        switch(sFragmentStyle) {
            case STYLE_NONE:
                break;
            case STYLE_Y_SLIDE:
                if (scrollingDown) {
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_transition_slide_down_fade_in,R.animator.fragment_transition_slide_down_fade_out);
                } else {
                    fragmentTransaction.setCustomAnimations(R.animator.fragment_transition_slide_up_fade_in,R.animator.fragment_transition_slide_up_fade_out);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggles between the two styles; a new enum constant would leave the style unchanged here
     * until a case is added.
     */
    public static void iterateAnimationStyle() {
        switch (sFragmentStyle) {
            case STYLE_NONE:
                sFragmentStyle = FragmentTransitionStyle.STYLE_Y_SLIDE;
                break;
            case STYLE_Y_SLIDE:
                sFragmentStyle = FragmentTransitionStyle.STYLE_NONE;
                break;
        }
    }

    /**
     * Enter and out-of-content use the same animation pair; only the flag differs.
     */
    public static void applyLaunchIntoContentAnimation(ActivityBase activityBase) {
        activityBase.overridePendingTransition(R.anim.launch_content_anim_enter, R.anim.launch_content_anim_exit);
        setIsContentLaunched(true);
    }

    public static void applyLaunchOutOfContentAnimation(ActivityBase activityBase) {
        activityBase.overridePendingTransition(R.anim.launch_content_anim_enter,R.anim.launch_content_anim_exit);
        setIsContentLaunched(false);
    }

    public static boolean isContentLaunched() {
        return sIsContentLaunched;
    }

    public static void setIsContentLaunched(boolean isContentLaunched) {
        sIsContentLaunched = isContentLaunched;
    }

    /**
     * Grab the correct activity transition as stored in the theme
     *
     * @param context Context to obtain and store the animation.
     * @param attr The attribute of the animation we are obtaining ( ie android.R.styleable.Animation_activityOpenEnterAnimation )
     * @return the resource id of the animation as specified in the theme.
     */
    public static int getStandardActivityTransitionId(Context context, int attr) {
        // Reads the attribute from the ActivityAnimation style rather than the activity's theme;
        // the TypedArray must be recycled after the read.
        TypedArray arr = context.obtainStyledAttributes(R.style.ActivityAnimation,
                new int[] { attr });
        // Returns 0 when the style does not define the attribute, and callers must treat 0 as no
        // animation.
        int animationId = arr.getResourceId(0, 0);
        arr.recycle();

        return animationId;
    }
}
