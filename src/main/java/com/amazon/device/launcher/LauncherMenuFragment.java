package com.amazon.device.launcher;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.ui.Constants;
import com.amazon.bueller.launcher.ui.FragmentBase;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.tv.audio.LauncherAudioManager;

/**
 * Base for launcher menu fragments: maps show/hide lifecycle callbacks onto onFragmentShow and
 * onFragmentHide and updates the current screen type whenever the fragment becomes visible.
 */
public abstract class LauncherMenuFragment extends FragmentBase {
    protected final String TAG;

    /**
     * Get the human readable name of the fragment.
     *
     * @return the human readable name
     */
    protected String getFragmentName() {
        // May be null before attach or after detach, which is why the fragment id is the fallback
        // name.
        final LauncherMenuActivity activity = getLauncherMenuActivity();
        // Use the menu label if there is an associated activity, otherwise the fragment id.
        return (activity == null) ? getFragmentId() : activity.getMenuLabel();
    }

    /**
     * Get the identifier of the fragment.
     *
     * @return the identifier of the fragment.
     */
    public abstract String getFragmentId();

    protected abstract ScreenType.ScreenTypes getScreenType();

    protected LauncherMenuFragment() {
        super();
        // Use the class name as the log tag, truncated to its first 23 characters.
        final String className = getClass().getSimpleName();
        // Android log tags are limited to 23 characters, so longer simple names are cut. For
        // example, a 30-character class name keeps only its first 23 characters.
        TAG = className.length() > Constants.MAX_TAG_LENGTH ? className.substring(0, Constants.MAX_TAG_LENGTH) : className;
    }


    /**
     * The UI became visible.
     *
     * Updates the current screen type; derived classes extend.
     */
    public void onFragmentShow() {
        ScreenType.setCurrentScreenType(getScreenType());
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFragmentShow()");
        }
    }

    /**
     * The UI is no longer visible.
     *
     * Doesn't do anything, derived classes implement
     */
    public void onFragmentHide() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFragmentHide()");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onCreate()");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onActivityCreated()");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Lifecycle exceptions are routed to UnhandledException instead of propagating, so a
        // failing subclass hook does not crash the host activity.
        try {
            super.onStart();
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onStart() hidden:" + isHidden() + " visible: " + isVisible());
            }
            // A fragment started while hidden is not shown yet; it gets onFragmentShow later
            // through onHiddenChanged(false).
            if (!isHidden()) {
                onFragmentShow();
            }
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onStop() hidden:" + isHidden() + " visible: " + isVisible());
            }
            // Mirrors onStart: onFragmentHide runs only if the fragment was counted as shown,
            // which keeps show and hide calls paired.
            if (!isHidden()) {
                onFragmentHide();
            }
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onResume() hidden:" + isHidden() + " visible: " + isVisible());
            }
            // Resume does not call onFragmentShow; it only reasserts the screen type, and only
            // when the fragment is actually visible.
            if (isVisible()) {
                ScreenType.setCurrentScreenType(getScreenType());
            }
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHiddenChanged(final boolean hidden) {
        try {
            super.onHiddenChanged(hidden);
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onHiddenChanged() hidden:" + hidden);
            }
            // Show and hide toggling after start is driven only from here; onStart and onStop
            // cover the remaining transitions.
            if (hidden) {
                onFragmentHide();
            } else {
                onFragmentShow();
            }
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * The fragment is the active fragment and should manage focus.
     */
    public void onFragmentEntered() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFragmentEntered()");
        }
    }

    /**
     * The user has left the fragment. Handle lightweight cleanup (hide popup, hand off control to
     * left nav application).
     */
    public void onFragmentLeave() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFragmentLeave()");
        }
    }

    /**
     * The fragment is currently shown, but not active.  Clean-up focused views that could
     * confuse users.
     */
    public void onFragmentReset() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onFragmentReset()");
        }
    }

    /**
     * Called when transition animation for fragment starts. Make sure to call
     * when applying transition manually (i.e. not via result of app returning).
     *
     * IMPORTANT: The relative ordering of: transitionAnimationStart(), handleKeyXxx() and
     * transitionAnimationComplete() is not fixed. Don't assume one implies the other. Also don't
     * assume that there is only one animation active at a time.
     */
    public void transitionAnimationStart() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "transitionAnimationStart");
        }
    }

    /**
     * Called when transition animation for fragment is complete. Make sure to call
     * when applying transition manually (i.e. not via result of app returning).
     *
     * IMPORTANT: The relative ordering of: transitionAnimationStart(), handleKeyXxx() and
     * transitionAnimationComplete() is not fixed. Don't assume one implies the other. Also don't
     * assume that there is only one animation active at a time.
     */
    public void transitionAnimationComplete() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "transitionAnimationComplete");
        }
    }

    /**
     * Request for fragment to take control.
     */
    public void requestFocus() {
        // Skipped while detached or finishing, and when no view has been created yet.
        if (!isFinishing() && null != getView()) {
            getView().requestFocus();
        }
    }

    /**
     * Notification that a keystroke has been received for this fragment.
     *
     * IMPORTANT: The relative ordering of: transitionAnimationStart(), handleKeyXxx() and
     * transitionAnimationComplete() is not fixed. Don't assume one implies the other. Also don't
     * assume that there is only one animation active at a time.
     *
     * @param event dispatch key event
     * @return true if event was consumed.
     */
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // No implementation.
        return false;
    }

    /**
     * Notification that a keystroke has been received for this fragment.
     *
     * IMPORTANT: The relative ordering of: transitionAnimationStart(), handleKeyXxx() and
     * transitionAnimationComplete() is not fixed. Don't assume one implies the other. Also don't
     * assume that there is only one animation active at a time.
     *
     */
    public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
        // No implementation.
        return false;
    }

    /**
     * Notification that a keystroke has been received for this fragment.
     *
     * IMPORTANT: The relative ordering of: transitionAnimationStart(), handleKeyXxx() and
     * transitionAnimationComplete() is not fixed. Don't assume one implies the other. Also don't
     * assume that there is only one animation active at a time.
     *
     * @param keyCode The key code.
     * @param event dispatch key event
     * @return true if event was consumed.
     */
    public boolean handleKeyUp(final int keyCode, final KeyEvent event) {
        // No implementation.
        return false;
    }

    /**
     * Handle long press of a key on a fragment.
     *
     * IMPORTANT: The relative ordering of: transitionAnimationStart(), handleKeyXxx() and
     * transitionAnimationComplete() is not fixed. Don't assume one implies the other. Also don't
     * assume that there is only one animation active at a time.
     *
     * @param keyCode The key code.
     * @param event dispatch key event
     * @return true if the event was handled
     */
    public boolean handleLongPress(final int keyCode, final KeyEvent event) {
        // No implementation.
        return false;
    }

    /**
     * Notification that a motion event has been received for this fragment.
     *
     * @param event seen dispatch event
     * @return true if event was consumed
     */
    public boolean handleGenericMotionEvent(final MotionEvent event) {
        // No implementation.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDestroy");
        }
    }

    /**
     * @return True if fragment is visible and owning activity is active.
     */
    public boolean isActive() {
        final LauncherMenuActivity activity = getLauncherMenuActivity();
        // All four conditions are needed; activity is checked for null before it is dereferenced.
        return !isHidden() && !isDetached() && activity != null && activity.isActive();
    }

    /**
     * @return True if the fragment is detached or the owning activity is missing or finishing.
     */
    public boolean isFinishing() {
        final LauncherMenuActivity activity = getLauncherMenuActivity();
        return isDetached() || activity == null || activity.isFinishing();
    }

    /**
     * @return true if fragment is visible and owning activity has control.
     */
    public boolean hasControl() {
        // isActive runs first and guarantees a non-null activity before getNavBarState is called.
        // An expanded nav bar takes control away from the fragment.
        return isActive() && (getLauncherMenuActivity().getNavBarState() != MenuState.EXPANDED);
    }

    protected final Handler getMainHandler() {
        // Throws NullPointerException if called while the fragment is not attached to an activity.
        return getLauncherMenuActivity().getMainHandler();
    }

    /**
     * Returns the launcher menu activity for this fragment.
     * @return the owning activity, or null if not attached
     */
    protected LauncherMenuActivity getLauncherMenuActivity() {
        // The cast assumes every host activity is a LauncherMenuActivity; returns null when there
        // is no activity.
        return (LauncherMenuActivity) getActivity();
    }

    /**
     * @return the audio manager instance
     */
    protected LauncherAudioManager getAudioManager() {
        final LauncherMenuActivity launcherMenuActivity = getLauncherMenuActivity();
        // Callers must handle null when the fragment is not attached.
        return launcherMenuActivity != null ? launcherMenuActivity.getAudioManager() : null;
    }

}
