package com.amazon.device.launcher;

import android.animation.TimeInterpolator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ActivityBase;
import com.amazon.bueller.launcher.ui.Constants;
import com.amazon.bueller.launcher.util.DefaultInterpolator;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.bueller.sics.ImageManager;

import java.util.HashMap;

/**
 * Base class for the activity that comprises each side menu.  Handles the
 * exchange of messages between side menus and Navigator.  Manages the
 * fragments that represents views within a side menu.
 *
 * Implement new side menu by creating new class that derives from this
 * class.
 *
 * Add fragments within onPopulateFragments.
 */
public abstract class LauncherMenuActivity extends ActivityBase {
    private static final float HIDE_ANIM_SCALE = 0.97f;
    private static final float SHOW_ANIM_OFFSET = 40.0f;

    private static final String TAG_BASE = LauncherMenuActivity.class.getSimpleName();
    private static final String SAVE_MENU_STATE = TAG_BASE + "_MENU_STATE";
    private static final TimeInterpolator INTERPOLATOR = new DefaultInterpolator();
    // Each activity uses its own tag
    protected final String TAG;

    private final HashMap<String, LauncherMenuFragment> mFragments = new HashMap<String, LauncherMenuFragment>();
    private LauncherMenuFragment mCurrentFragment;
    private MenuState mMenuState = MenuState.EXPANDED;
    private boolean mIsActive = false;
    protected Navigator.ScrollDirection mGlobalMenuScrollState = Navigator.ScrollDirection.NOT_SCROLLING;
    private boolean mFragmentTransactionActive = false;
    private ResumePath mResumePath = ResumePath.UNKNOWN;
    private Handler mHandler;
    private ResetReceiver mResetReceiver = null;
    private AnimationReceiver mAnimationReceiver = null;
    private boolean mIsAnimatingOut = false;

    public static final String LAUNCHER_ANIMATION_EVENT = "com.amazon.device.launcher.ANIMATION_EVENT";
    public static final String LAUNCHER_ANIMATION_TYPE = "com.amazon.device.launcher.ANIMATION_TYPE";
    public static final String LAUNCHER_ANIMATION_TYPE_ENTER_EXIT = "com.amazon.device.launcher.ANIMATION_TYPE_ENTER_EXIT";
    public static final String LAUNCHER_ANIMATION_TYPE_HIDE = "com.amazon.device.launcher.ANIMATION_TYPE_HIDE";
    public static final String LAUNCHER_ANIMATION_DIRECTION = "com.amazon.device.launcher.ANIMATION_DIRECTION";
    public static final String LAUNCHER_ANIMATION_IN = "com.amazon.device.launcher.ANIMATION_IN";
    public static final String LAUNCHER_ANIMATION_OUT = "com.amazon.device.launcher.ANIMATION_OUT";
    public static final String LAUNCHER_ANIMATION_STATE = "com.amazon.device.launcher.ANIMATION_STATE";
    public static final String LAUNCHER_ANIMATION_START = "com.amazon.device.launcher.ANIMATION_START";
    public static final String LAUNCHER_ANIMATION_END= "com.amazon.device.launcher.ANIMATION_END";

    /**
     * The app iterates through the instantiated fragments and calls
     * onFragmentReset on each of them.
     */
    private void resetFragments() {
        for (LauncherMenuFragment fragment: mFragments.values()) {
            fragment.onFragmentReset();
        }
    }

    protected LauncherMenuActivity() {
        String tmpTag = getClass().getSimpleName();
        // Android log tags were limited to 23 characters; longer class names are cut to that
        // length so Log and isLoggable calls keep working.
        if (tmpTag.length() > Constants.MAX_TAG_LENGTH) {
            tmpTag = tmpTag.substring(0,Constants.MAX_TAG_LENGTH);
        }
        this.TAG = tmpTag;
    }

    /**
     * All derived classes must have a layout containing a FrameLayout with
     * this id.
     *
     * @return  id of FrameLayout container's view
     */
    protected int getContainerViewId() {
        return R.id.fragment_container;
    }

    /**
     * Sets the content view, then on a fresh start calls onPopulateFragments
     * to setup the fragments that will be used to represent views within this
     * activity and shows the fragment named by getMenuLabel.  Once
     * initialized use switchFragment to change to a new view inside this
     * activity.
     *
     * @param icicle saved instance
     */
    @Override
    protected void onCreate(Bundle icicle) {
        try {
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, (icicle == null) ? "onCreate" : "onCreate savedInstance");
            }

            super.onCreate(icicle);

            setContentView(R.layout.activity_main_screen);

            // Intents with the debug category are refused on user builds; the activity finishes
            // before any fragment is set up.
            if (Build.TYPE.equals("user") &&
                getIntent().hasCategory(Navigator.LAUNCHER_CATEGORY_DEBUG)) {
                Log.e(TAG, "onCreate: this menu is unavailable on user build");
                finish();
            } else {
                mGlobalMenuScrollState = getScrollDirFromIntent(getIntent());

                if (icicle == null) {
                    mResumePath = ResumePath.ON_CREATE;

                    // populate the _new_ instance
                    onPopulateFragments();
                    mCurrentFragment = findFragment(getMenuLabel());

                    if (mCurrentFragment == null) {
                        Log.e(TAG, "onCreate: missing fragment " + getMenuLabel() +
                            ".  Did you implement onPopulateFragments?");
                        finish();
                    } else {
                        // show what was specified by derived class
                        getFragmentManager().beginTransaction().replace(getContainerViewId(),
                                mCurrentFragment, getMenuLabel()).commit();
                    }
                } else {
                    mResumePath = ResumePath.ON_CREATE_REHYDRATE;
                }
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Signals that this activity creation is complete; on a fresh start calls
     * onNewIntent with the starting intent.  Ignores savedState loads.
     *
     * @param savedInstanceState    skip functionality for savedInstanceState loads
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        try {
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, (savedInstanceState == null) ? "onPostCreate" : "onPostCreate savedInstance");
            }
            super.onPostCreate(savedInstanceState);

            // Only a fresh start feeds the starting intent through onNewIntent. After recreation,
            // the fragment and menu state come from onRestoreInstanceState instead.
            if (savedInstanceState == null) {
                // show intended fragment (via call to next
                // onNewIntent)
                onNewIntent(getIntent());
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (Utils.isSafeLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Received trim memory warning. Level " + level);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (Utils.isSafeLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Received low memory warning ");
        }
    }

    /**
     * Runs the show animation if a scroll direction is pending, syncs with
     * Navigator when no intent has been handled and listens for animation
     * events.
     */
    @Override
    protected void onResume() {
        try {
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onResume");
            }

            super.onResume();

            // A scroll direction taken from the intent is used for one resume only; it is cleared
            // right after so later resumes show the content without animation.
            if (mGlobalMenuScrollState != Navigator.ScrollDirection.NOT_SCROLLING) {
                startShowAnim(mGlobalMenuScrollState);
            } else {
                // make sure the content is shown cleanly
                resetAnimParams(true);
            }

            mGlobalMenuScrollState = Navigator.ScrollDirection.NOT_SCROLLING;

            // Every path that arrived without a handled ACTION_VIEW intent still needs a sync. The
            // *_ON_NEW_INTENT paths and CLIENT skip it because the intent, or the client, already
            // carries Navigator's view.
            if (mResumePath == ResumePath.UNKNOWN || mResumePath == ResumePath.ON_CREATE ||
                mResumePath == ResumePath.ON_CREATE_REHYDRATE) {
                Log.i(TAG, "onResume: ResumePath " + mResumePath + " requires sync");

                // sync() requires current side menu and menu state which is valid
                // at this point.
                Navigator.sync(this, getMenuLabel(), getNavBarState());
            }

            // Registered only between onResume and onPause, so animation broadcasts reach only a
            // resumed menu.
            if (mAnimationReceiver == null) {
                mAnimationReceiver = new AnimationReceiver();
                registerReceiver(mAnimationReceiver, new IntentFilter(LAUNCHER_ANIMATION_EVENT));
            }
            // Resetting here means a later resume without a new intent syncs again. onNewIntent
            // moves it off UNKNOWN before the next onResume.
            mResumePath = ResumePath.UNKNOWN;
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    protected void onPause() {
        try {
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onPause");
            }

            if (mAnimationReceiver != null) {
                unregisterReceiver(mAnimationReceiver);
                mAnimationReceiver = null;
            }

            super.onPause();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is expected to be handled in onKeyDown, which opens the global menu, so the default
        // finish behaviour is deliberately suppressed.
        Log.w(TAG_BASE, "onBackPressed: should have been trapped in onKeyDown");
    }

    @Override
    public void onStop() {
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onStop");
        }
        super.onStop();
        // Cleared after super.onStop, so isActive reports false from here until the next onStart.
        mIsActive = false;

        // Force sync on next onResume.
        mResumePath = ResumePath.UNKNOWN;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onStart");
        }
        mIsActive = true;
    }

    /**
     * Determine if this activity is 'active' to the user: started and not
     * finishing.
     *
     * @return true if active
     */
    protected boolean isActive() {
        // Also false once finish has been called, even before onStop.
        return mIsActive && !isFinishing();
    }

    /**
     * This is how Navigator communicates with a menu; see ResumePath
     * enumeration for the possible call paths.
     *
     * Switches to the requested fragment and applies the requested menu state.
     *
     * @param intent parcel containing intent; 'action' together with the
     *               navigator menu and state extras determine behavior
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onNewIntent");
            }

            super.onNewIntent(intent);
            setIntent(intent);

            // We only process ACTION_VIEW intents
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                mGlobalMenuScrollState = getScrollDirFromIntent(intent);

                String menuName = intent.getStringExtra(Navigator.NAVIGATOR_EXTRA_MENU);
                switchFragment(menuName);

                String drawerState = intent.getStringExtra(Navigator.NAVIGATOR_EXTRA_STATE);
                // valueOf throws when the extra is missing or is not a MenuState name. The catch
                // below absorbs that, but only after switchFragment has already run.
                MenuState newMenuState = MenuState.valueOf(drawerState);
                MenuState prevMenuState = mMenuState;
                mMenuState = newMenuState;

                // Only edges through EXPANDED matter. Going into EXPANDED resets the fragments.
                // Leaving EXPANDED enters and focuses the current fragment and starts listening
                // for reset broadcasts. Moves between the other states do neither.
                if (prevMenuState != MenuState.EXPANDED && newMenuState == MenuState.EXPANDED) {
                    // menu changing .. clear initial state if necessary
                    resetFragments();
                } else if (prevMenuState == MenuState.EXPANDED && newMenuState != MenuState.EXPANDED) {
                    getFragment().onFragmentEntered();
                    getFragment().requestFocus();

                    // Registered at most once until a reset broadcast or onDestroy unregisters it,
                    // so repeated leave transitions do not stack receivers.
                    if (mResetReceiver == null) {
                        mResetReceiver = new ResetReceiver();
                        registerReceiver(mResetReceiver,
                                new IntentFilter(Navigator.LAUNCHER_ACTION_RESET));
                    }
                }

                // This records that an intent was handled, so the following onResume skips its
                // sync. CLIENT stays as it is because skipSync has handed the sync to the client.
                switch (mResumePath) {
                    case UNKNOWN:
                        mResumePath = ResumePath.ON_NEW_INTENT;
                        break;

                    case ON_CREATE:
                        mResumePath = ResumePath.CREATE_ON_NEW_INTENT;
                        break;

                    case ON_CREATE_REHYDRATE:
                        mResumePath = ResumePath.REHYDRATE_ON_NEW_INTENT;
                        break;

                    case CLIENT:
                        break;

                    default:
                        Log.e(TAG, "onNewIntent: unexpected ResumePath " + mResumePath);
                        break;
                }
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Suppresses the sync that onResume would otherwise perform.
     */
    protected void skipSync() {
        // Trust client to call Navigator.sync in callback where it receives Intent
        mResumePath = ResumePath.CLIENT;
    }

    /**
     * Restores visible fragment and MenuState.
     *
     * @param icicle system-supplied savedInstance bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        try {

            super.onRestoreInstanceState(icicle);

            // fail early
            mMenuState = MenuState.valueOf(icicle.getString(SAVE_MENU_STATE, null));

            String fragmentId = icicle.getString("com.amazon.device.navigator.extras.NAVIGATOR_MENU");
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onRestoreInstanceState: " + fragmentId + " " + mMenuState);
            }

            if (fragmentId == null) {
                Log.e(TAG, "onRestoreInstanceState: missing menu");
                fragmentId = getMenuLabel();
            }

            // Fragment within the FragmentManager are already restored
            mCurrentFragment = (LauncherMenuFragment)getFragmentManager().findFragmentByTag(fragmentId);

            // populate the hash map
            onPopulateFragments();

            if (mCurrentFragment == null) {
                Log.w(TAG, "onRestoreInstanceState: fragment not found " + fragmentId);

                // Attempt a switch to catch the rare case when it's just
                // not been initialized.
                switchFragment(fragmentId);
                // This falls back to the initial fragment only when the saved id was something
                // else, so the same failed switch is not tried twice.
                if (mCurrentFragment == null && !fragmentId.equals(getMenuLabel())) {
                    switchFragment(getMenuLabel());
                }

                if (mCurrentFragment == null) {
                    Log.e(TAG, "onRestoreInstanceState: unable to recover from fragment being missing");
                    finish();
                    return;
                }
            }

            if (mMenuState != MenuState.EXPANDED) {
                // restore the fragment focus if necessary
                mCurrentFragment.requestFocus();
                mCurrentFragment.onFragmentEntered();
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Saves menu state and current fragment, so it can be restored upon
     * activity restoration.
     *
     * @param outState parcel for holding any state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onSaveInstanceState");
            }
            super.onSaveInstanceState(outState);
            outState.putString(SAVE_MENU_STATE, mMenuState.toString());
            // Without a current fragment no menu id is saved, and onRestoreInstanceState falls
            // back to getMenuLabel.
            if (mCurrentFragment == null) {
                Log.e(TAG, "onSaveInstanceState: no active fragment");
            } else {
                outState.putString("com.amazon.device.navigator.extras.NAVIGATOR_MENU", mCurrentFragment.getFragmentId());
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDestroy");
        }

        // Unregistered here, not in onPause, so reset broadcasts still reach a menu that is paused
        // or stopped.
        if (mResetReceiver != null) {
            unregisterReceiver(mResetReceiver);
            mResetReceiver = null;
        }
    }

    public MenuState getNavBarState() {
        return mMenuState;
    }

    /**
     * Informs Navigator of a menu state request.  Does nothing if the menu is
     * already in that state.
     *
     * @param requestedDrawerState new menu state to transition to
     */
    public void changeMenuState(MenuState requestedDrawerState) {
        if (mMenuState != requestedDrawerState) {
            // Each request is passed on to Navigator. mMenuState is updated at the end, except in
            // the two hidden-to-hidden cases, which return early and leave the state as it was.
            switch (requestedDrawerState) {
                case MINIMIZED:
                    if (mMenuState != MenuState.HIDDEN_WAS_MINIMIZED) {
                        Log.w(TAG, "changeMenuState: unexpected transition " + mMenuState +
                                    " to " + requestedDrawerState);
                    }
                    Navigator.restore(this);
                    break;
                case HIDDEN_WAS_EXPANDED:
                    Navigator.hide(this);
                    // Hiding from MINIMIZED also syncs the new state. There is no break after the
                    // sync because it is the last case in this switch.
                    switch (mMenuState) {
                        case HIDDEN_WAS_MINIMIZED:
                            Log.w(TAG, "changeMenuState: changing hidden state affects restore");
                            return;
                        case MINIMIZED:
                            Navigator.sync(this, getMenuLabel(), requestedDrawerState);
                    }
                    break;
                case EXPANDED:
                    Navigator.expand(this);
                    break;
                case HIDDEN_WAS_MINIMIZED:
                    switch (mMenuState) {
                        case HIDDEN_WAS_EXPANDED:
                            Log.w(TAG, "changeMenuState: changing hidden state affects restore");
                            return;
                        // Falls through to default on purpose: after the warning the hide still
                        // goes ahead.
                        case EXPANDED:
                            Log.w(TAG, "changeMenuState: expecting " + MenuState.HIDDEN_WAS_EXPANDED);
                        default:
                            break;
                    }
                    Navigator.hide(this);
                    break;
            }
            mMenuState = requestedDrawerState;
        }
    }

    /**
     * Key events while the menu is EXPANDED are unexpected; they are logged,
     * trigger a sync with Navigator and are consumed.  Otherwise the event is
     * offered to the current fragment first.
     *
     * @param event forwarded event
     * @return true if the event was consumed
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        try {
            // While EXPANDED, this activity should not receive keys. Every key is consumed, and
            // only the first down event of a press syncs with Navigator, so auto-repeat does not
            // flood it.
            if (getNavBarState() == MenuState.EXPANDED) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.w(TAG, "dispatchKeyEvent while not in focus: " + event);
                    if (event.getRepeatCount() == 0) {
                        Navigator.sync(this, getMenuLabel(), getNavBarState());
                    }
                }
                result = true;
            } else {
                result = getFragment().dispatchKeyEvent(event) ||
                         super.dispatchKeyEvent(event);
            }
        } catch (Throwable t){
            UnhandledException.onException(TAG, t);
            result = true;
        }
        return result;
    }

    /**
     * Handles key down events.
     *
     *
     * @param keyCode code of depressed key
     * @param event metadata from gesture
     * @return true if we handled the event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        try {
            if (getNavBarState() == MenuState.EXPANDED) {
                // A keycode was pressed while we should not have focus, so
                // simply log a message, fix the issue and return.
                Log.e(TAG, "onKeyDown: while not in focus");
                if (event.getRepeatCount() == 0) {
                    Navigator.sync(this, getMenuLabel(), getNavBarState());
                }
                result = true;
            } else if (mIsAnimatingOut) {
                if (event.getRepeatCount() == 0) {
                    Log.w(TAG, "onKeyDown: ignoring mIsAnimatingOut key at most once");
                    mIsAnimatingOut = false;
                }
                result = true;
            } else {
                // left or back opens the global menu
                boolean gestureForMenu = false;
                // The fragment gets first refusal. Left or back opens the global menu only when
                // the fragment did not consume the key.
                boolean fragmentConsumed = getFragment().handleKeyDown(keyCode, event);

                if (!fragmentConsumed) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_BACK:
                            gestureForMenu = true;
                            break;
                    }
                }

                if (gestureForMenu) {
                    // allow menu selection
                    getFragment().onFragmentLeave();
                    changeMenuState(MenuState.EXPANDED);
                    result = true;
                } else {
                    result = fragmentConsumed ||
                        super.onKeyDown(keyCode, event);
                }
            }
        } catch(Throwable t){
            UnhandledException.onException(TAG, t);
            result = true;
        }
        return result;
    }

    /**
     * Offers key up events to the current fragment first.
     *
     *
     * @param keyCode code of depressed key
     * @param event metadata from gesture
     * @return true if we handled the event
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            return getFragment().handleKeyUp(keyCode, event) ||
                super.onKeyUp(keyCode, event);
        } catch(Throwable t){
            UnhandledException.onException(TAG, t);
        }
        return true;
    }

    /**
     * Offers long press events to the current fragment first.
     *
     * @param keyCode enumerated event id
     * @param event metadata from gesture
     * @return true if we handled the event
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        try {
            return getFragment().handleLongPress(keyCode, event) ||
                super.onKeyLongPress(keyCode, event);

        } catch(Throwable t){
            UnhandledException.onException(TAG, t);
        }
        return true;
    }

    /**
     * Offers generic motion events to the current fragment first.
     *
     * @param event generic input
     * @return true if the event was handled
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Unlike the key handlers this has no try/catch. It assumes a current fragment exists;
        // with none set, the call throws.
        return getFragment().handleGenericMotionEvent(event) ||
            super.onGenericMotionEvent(event);
    }

    /**
     * Lazily created Handler on the main looper.
     *
     * @return handler for the main thread
     */
    public final Handler getMainHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }
        return mHandler;
    }

    /**
     * @return ImageManager instance for loading/caching images
     */
    public abstract ImageManager getImageManager();

    /**
     * Derived classes add all of their fragments here using addFragment.
     * Called from onCreate on a fresh start and from onRestoreInstanceState.
     */
    protected abstract void onPopulateFragments();

    /**
     * Returns the name of this menu, also used as the id of its initial
     * fragment.
     *
     * @return menu label
     */
    protected abstract String getMenuLabel();

    public LauncherMenuFragment getFragment() {
        return mCurrentFragment;
    }

    /**
     * Lookup fragment in the hash map.
     *
     * @param fragmentId fragment id used during addFragment
     * @return fragment for the requested id
     */
    public final LauncherMenuFragment findFragment(String fragmentId) {
        return mFragments.get(fragmentId);
    }

    /**
     * Add a new fragment into this activity.  Maintained under a hash map
     * for switching later.  If the FragmentManager already holds a fragment
     * with this id, that instance is kept instead.
     *
     * @param fragmentId       fragment name used later in calls to switchFragment
     * @param fragment instance of derived LauncherMenuFragment
     */
    protected final void addFragment(String fragmentId, LauncherMenuFragment fragment) {
        // ensure FragmentManager is left in consistent state when the
        // activity gets destroyed and recreated
        LauncherMenuFragment fragmentOld =
                (LauncherMenuFragment)getFragmentManager().findFragmentByTag(fragmentId);

        // A fragment with this tag that the FragmentManager restored replaces the new instance, so
        // each id maps to a single attached fragment. With no current fragment yet it is detached
        // first, so a later switchFragment can add it afresh.
        if (fragmentOld != null) {
            if (mCurrentFragment == null) {
                Log.w(TAG, "addFragment: removing fragment " + fragmentId + " from FragmentManager");
                removeFragment(getFragmentManager(), fragmentOld);
            } else {
                if (fragmentOld != mCurrentFragment) {
                    if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "addFragment: fragment " + fragmentId + " already in FragmentManager");
                    }
                    // no longer showing, hide these static instances
                    getFragmentManager().beginTransaction().hide(fragmentOld).commit();
                }
            }

            fragment = fragmentOld;
        }

        mFragments.put(fragmentId, fragment);
    }

    /**
     * Change view to a new fragment and show it.
     *
     * @param menuName  fragment name
     */
    public void switchFragment(String menuName) {
        LauncherMenuFragment fromFragment = mCurrentFragment;
        LauncherMenuFragment toFragment = mFragments.get(menuName);

        if (toFragment == null) {
            Log.e(TAG, "switchFragment: menu fragment " + menuName + " not found.");
            return;
        }

        // This guards against re-entering from callbacks that run inside
        // executePendingTransactions. A nested switch is dropped with a warning rather than
        // queued.
        if (!mFragmentTransactionActive) {
            if (mCurrentFragment != toFragment) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.disallowAddToBackStack();

                if (mCurrentFragment != null) {
                    ft.hide(fromFragment);

                    // A fragment that is neither added nor hidden has never been attached, so it
                    // is added with its tag. Otherwise it is already in the manager and only needs
                    // showing.
                    if (!toFragment.isHidden() && !toFragment.isAdded()) {
                        ft.add(getContainerViewId(), toFragment, menuName);
                    } else {
                        ft.show(toFragment);
                    }
                } else {
                    // For the first fragment, replace clears whatever the container holds, for
                    // example fragments left over after recreation.
                    ft.replace(getContainerViewId(), toFragment, menuName);
                }
                // State loss is allowed because Navigator can request a switch after
                // onSaveInstanceState has run.
                ft.commitAllowingStateLoss();

                mFragmentTransactionActive = true;

                // Running the transaction right away keeps mCurrentFragment matching what is
                // actually shown when this method returns.
                getFragmentManager().executePendingTransactions();

                mCurrentFragment = toFragment;

                mFragmentTransactionActive = false;
            }
        } else {
            Log.w(TAG, "Fragment transaction active");
        }
    }

    /**
     * Completely remove this fragment from an activity's fragment manager.
     *
     * @param fm Fragment manager currently being displayed.
     * @param fragment Fragment being removed.
     */
    private static void removeFragment(FragmentManager fm, Fragment fragment) {
        FragmentTransaction ft = fm.beginTransaction();

        ft.remove(fragment);

        ft.commit();

        fm.executePendingTransactions();
    }

    /**
     * Retrieves a ScrollDirection enum from the intent or NOT_SCROLLING if
     * it's not available.
     *
     * @param intent Starting intent with menu directional hints
     * @return ScrollDirection for this menu
     */
    private Navigator.ScrollDirection getScrollDirFromIntent(Intent intent) {
        String scrollDir = intent.getStringExtra(Navigator.LAUNCHER_EXTRA_SCROLL_DIRECTION);

        // valueOf throws for an unknown name; only an absent extra falls back to NOT_SCROLLING.
        return (scrollDir == null) ?
            Navigator.ScrollDirection.NOT_SCROLLING :
            Navigator.ScrollDirection.valueOf(scrollDir);
    }

    /**
     * Reset animation params for android.R.id.content to nominal state (for visible or hidden).
     *
     * @param isVisible visibility flag to indicate if any subsequent animation properties should
     *                  yield visible un-scaled layout.  false => hidden, true => visible
     */
    private void resetAnimParams(boolean isVisible) {
        final View v = findViewById(android.R.id.content);

        if (isVisible) {
            v.setScaleX(1.0f);
            v.setScaleY(1.0f);
            v.setTranslationY(0.0f);
            v.setAlpha(1.0f);
        } else {
            // start hidden
            v.setScaleX(HIDE_ANIM_SCALE);
            v.setScaleY(HIDE_ANIM_SCALE);
            v.setTranslationY(0.0f);
            v.setAlpha(0.0f);
        }
    }

    /**
     * Kicks off the show animation of this activity.  The direction of the
     * animation is specified by scrollDir.
     *
     * @param scrollDir Scroll direction affects translation of this activity.
     */
    private void startShowAnim(Navigator.ScrollDirection scrollDir) {
        final int animationDuration = LauncherLibrarySettings.getInstance().getAnimInt(
            "Activity_Transition_Time_(ms)");

        // The content starts faded out at 97% scale so the animation grows it back to full size
        // and opacity.
        resetAnimParams(false);

        // Turns off the window transition so only this view animation is visible.
        overridePendingTransition(0, 0);

        final View v = findViewById(android.R.id.content);
        // Scrolling down starts the content 40 units below its resting place and slides it up to
        // 0. Any other direction starts it 40 units above.
        v.setTranslationY((scrollDir == Navigator.ScrollDirection.SCROLLING_DOWN) ?
            SHOW_ANIM_OFFSET : -SHOW_ANIM_OFFSET);

        v.animate()
        .scaleX(1.0f)
        .scaleY(1.0f)
        .translationY(0.0f)
        .alpha(1.0f)
        .setDuration(animationDuration)
        .setInterpolator(INTERPOLATOR);
    }

    /**
     * Kicks off animation sequence to hide this activity.
     */
    private void startHideAnim() {
        final int animationDuration = LauncherLibrarySettings.getInstance().getAnimInt(
            "Activity_Transition_Time_(ms)");

        final View v = findViewById(android.R.id.content);
        // Fades and shrinks the content to 97% without moving it vertically. onResume or the next
        // show animation puts it back.
        v.animate()
        .scaleX(HIDE_ANIM_SCALE)
        .scaleY(HIDE_ANIM_SCALE)
        .alpha(0.0f)
        .setDuration(animationDuration)
        .setInterpolator(INTERPOLATOR);
    }

    /**
     * Handler for reset messages: unless this menu is the excepted one,
     * unregisters itself and resets all fragments.
     */
    private final class ResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!isFinishing()) {
                    String exceptedMenu = intent.getStringExtra(
                            Navigator.LAUNCHER_EXTRA_EXCEPTION);

                    // The excepted menu keeps its state and its registration. Every other menu
                    // unregisters and resets, so it reacts at most once until it leaves EXPANDED
                    // again.
                    if (exceptedMenu == null || !exceptedMenu.equals(getMenuLabel())) {
                        if (mResetReceiver != null) {
                            unregisterReceiver(mResetReceiver);
                            mResetReceiver = null;
                        }

                        // The reset still runs while the activity is inactive; the case is only
                        // logged.
                        if (!isActive()) {
                            // not an expected scenario
                            Log.w(TAG, "ResetReceiver: activity should be finished... but we won't");
                        }
                        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "ResetReceiver: resetting all fragments");
                        }
                        resetFragments();
                    }
                }
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
        }
    }

    /**
     * Enumeration defining the multiple ways in which this activity can resume
     * with regards to instantiation and Intent handling.  onResume only syncs
     * with Navigator for UNKNOWN, ON_CREATE and ON_CREATE_REHYDRATE.
     */
    private enum ResumePath {
        UNKNOWN,                    // unset
        ON_CREATE,                  // created without saved state
        ON_CREATE_REHYDRATE,        // created from saved state
        ON_NEW_INTENT,              // intent arrived while running
        CREATE_ON_NEW_INTENT,       // intent arrived after ON_CREATE
        REHYDRATE_ON_NEW_INTENT,    // intent arrived after ON_CREATE_REHYDRATE
        CLIENT,                     // client responsible for Navigator.sync
    }

    private final class AnimationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!isFinishing()) {
                    String animationType = intent.getStringExtra(LAUNCHER_ANIMATION_TYPE);
                    // Only ENTER_EXIT broadcasts carry direction and state. IN start and IN end go
                    // to the current fragment, while OUT start and OUT end bracket the window in
                    // which onKeyDown drops keys. Other combinations are ignored.
                    if (animationType != null
                            && animationType.equals(LAUNCHER_ANIMATION_TYPE_ENTER_EXIT)) {
                        String direction = intent.getStringExtra(LAUNCHER_ANIMATION_DIRECTION);
                        String state = intent.getStringExtra(LAUNCHER_ANIMATION_STATE);

                        if (direction != null && state != null) {
                            if (direction.equals(LAUNCHER_ANIMATION_IN)
                                    && state.equals(LAUNCHER_ANIMATION_START)) {
                                if (getFragment() != null) {
                                    getFragment().transitionAnimationStart();
                                }
                            } else if (direction.equals(LAUNCHER_ANIMATION_IN)
                                    && state.equals(LAUNCHER_ANIMATION_END)) {
                                if (getFragment() != null) {
                                    getFragment().transitionAnimationComplete();
                                }
                            } else if (direction.equals(LAUNCHER_ANIMATION_OUT)
                                    && state.equals(LAUNCHER_ANIMATION_START)) {
                                mIsAnimatingOut = true;
                            } else if (direction.equals(LAUNCHER_ANIMATION_OUT)
                                    && state.equals(LAUNCHER_ANIMATION_END)) {
                                mIsAnimatingOut = false;
                            }
                        }

                        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "AnimationReceiver: Animation complete " + direction + " " + state);
                        }
                    } else if (animationType != null
                            && animationType.equals(LAUNCHER_ANIMATION_TYPE_HIDE)) {
                        startHideAnim();
                    }
                }
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
        }
    }
}
