package com.amazon.device.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.Constants;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.bueller.netmonapi.NetMon;
import com.amazon.tv.audio.LauncherAudioManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Base class for Settings PreferenceActivity.
 * This manages the PreferenceScreen layout, list navigation and item selection.
 * It also determines the navigation audio to play.
 * <br>
 * The EXTRA_SETTINGS_SELECT and EXTRA_SETTINGS_CLICK parameters
 * can be used to select a Preference item by key and optionally simulate
 * a click on the item. Clicking additionally requires the activity to be
 * protected by the launcher settings permission.
 */
public abstract class BaseSettingsActivity extends PreferenceActivity
        implements AdapterView.OnItemSelectedListener,
        Preference.OnPreferenceChangeListener {

    /** Log identifier. */
    protected static String TAG;

    /** Permission the activity must be declared with to allow a simulated click. */
    private static final String SETTINGS_PERMISSION =
            "com.amazon.tv.permission.LAUNCHER_SETTINGS";

    /**
     * Key of the Preference to select once the list is laid out; an empty or missing value leaves
     * the selection alone.
     */
    private static final String EXTRA_SETTINGS_SELECT =
            "com.amazon.tv.settings.extras.select";
    /**
     * Boolean extra asking for a simulated click on the selected item; it is honoured only when
     * the activity is declared with SETTINGS_PERMISSION.
     */
    private static final String EXTRA_SETTINGS_CLICK =
            "com.amazon.tv.settings.extras.click";

    /** Action identifier. */
    public static final String SETTINGS_ACTION_HEADER = "com.amazon.device.settings.action.";

    /**
     * Created in onResume and released in onStop, so it is null between onStop and the next
     * onResume.
     */
    private LauncherAudioManager mAudioManager;

    private Handler mHandler;
    /**
     * Reused across setInitialSelection calls, so only the most recent key and click request are
     * pending at any time.
     */
    private InitialSelectionRunnable mInitialSelectionRunnable;
    /**
     * True between onResume and onPause.
     */
    private boolean mIsActive;
    /**
     * Track attached OnPreferenceChangeListeners as we'll over-ride them
     * and forward change events to them.
     */
    private final HashMap<Preference, Preference.OnPreferenceChangeListener> mExistingOnPreferenceChangeListeners =
            new HashMap<Preference, Preference.OnPreferenceChangeListener>();

    /**
     * List position of the last selection, used so that reselecting the same item plays no
     * navigation sound.
     */
    private int mLastSel = 0;
    /**
     * Stays 0 if the reflective lookup fails; onCreate then refuses to attach the list selection
     * listener.
     */
    private static int sComAndroidInternalRLayoutPreference = 0;
    static {

        // look up the framework's default preference layout so it can be replaced
        try {
            // Reflection is needed because com.android.internal.R is not part of the public SDK.
            Class<?> classLayouts = Class.forName("com.android.internal.R$layout");
            Field f = classLayouts.getField("preference");
            sComAndroidInternalRLayoutPreference = f.getInt(null);
        } catch (Throwable t){
            // TAG is still null here, because the constructor has not run yet when the static
            // block executes.
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Create Settings Activity.
     */
    protected BaseSettingsActivity() {
        // log tags are limited to 23 characters
        String tag = this.getClass().getSimpleName();
        // For example, a 30-character class name is cut down to its first 23 characters.
        if (tag.length() > Constants.MAX_TAG_LENGTH) {
            tag = tag.substring(0, Constants.MAX_TAG_LENGTH);
        }
        // TAG is static, so the most recently constructed subclass sets the tag for every instance
        // and for the nested runnable.
        TAG = tag;
    }

    /************** LAYOUT ***************/

    /**
     * Get Preference Layout Id.
     * This allows the subclass to specify the layout of all
     * Preference items added.
     *
     * @return resource id of layout
     */
    protected int getPrefLayoutId() {
        return R.layout.amazon_preference;
    }

    /**************** ACTIVITY BASE ***************/

    /**
     * Initialize this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure below is reported and swallowed, which can leave the activity partly set up
        // rather than crashing it.
        try {
            removeFragmentExtras(getIntent());
            super.onCreate(savedInstanceState);

            // This must run before onNewIntent, because positionCard looks up views that belong to
            // this content view.
            setContentViewPreferenceList();

            // apply the launch intent (strips fragment extras, positions the card)
            onNewIntent(getIntent());

            // set up the initial preferences on the main screen
            addPreferencesFromResource(getPrefResourceId());

            // The layout's headers and list_footer views are given the framework's internal ids,
            // so PreferenceActivity's own lookups can find them.
            Class<?> classId = Class.forName("com.android.internal.R$id");
            Field f = classId.getField("headers");
            View findView = findViewById(R.id.headers);
            findView.setId(f.getInt(null));
            f = classId.getField("list_footer");
            findView = findViewById(R.id.list_footer);
            findView.setId(f.getInt(null));

            // The list selection listener, which drives the navigation sound, the caret and the
            // details pane, is attached only when the framework layout id was found.
            if (sComAndroidInternalRLayoutPreference > 0) {
                ListView listView = (ListView) findViewById(android.R.id.list);
                if (listView == null) {
                    throw new IllegalArgumentException("onCreate: missing listView");
                }
                listView.setOnItemSelectedListener(this);
            } else {
                throw new IllegalArgumentException("onCreate: com.android.internal.R.layout.preference not found");
            }
        } catch (Throwable t){
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Adds preferences from the given resource and post-processes
     * the newly added items.
     */
    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        // Used to count the items that already exist, so that only the newly added ones are
        // processed when this is called again.
        PreferenceScreen rootPreferences = this.getPreferenceScreen();
        // for nested preference screen updates we will only deal with new items
        int loopStart = rootPreferences == null? 0:rootPreferences.getPreferenceCount();
        super.addPreferencesFromResource(preferencesResId);

        rootPreferences = this.getPreferenceScreen();
        // Items are post-processed only from loopStart onward, so earlier items are not wrapped a
        // second time.
        for (int i = loopStart; i < rootPreferences.getPreferenceCount(); ++i) {
            Preference pref = rootPreferences.getPreference(i);
            onPreferenceAdded(pref);
            if (pref instanceof PreferenceScreen) {
                // nested preference screens are not supported
                Log.e(TAG, "addPreferencesFromResource: nested PreferenceScreen "
                        +pref.getTitle());
            }
        }
    }

    /**
     * Core post processing of added Preference items
     *
     * @param pref
     */
    protected final void onPreferenceAdded(Preference pref) {
        // Only the framework default layout, or no layout at all, is replaced; a layout chosen
        // explicitly in the XML is kept.
        if (pref.getLayoutResource() <= 0
                || pref.getLayoutResource() == sComAndroidInternalRLayoutPreference) {
            pref.setLayoutResource(getPrefLayoutId());
        }
        // Checkbox widgets are dropped and switches get the toggle widget, but only with the
        // custom layout.
        if (pref.getLayoutResource() == getPrefLayoutId()) {// only do custom layout case
            if (pref instanceof CheckBoxPreference) {
                pref.setWidgetLayoutResource(0);
            } else if (pref instanceof SwitchPreference) {
                pref.setWidgetLayoutResource(R.layout.preference_widget_toggle);
            }
        }
        // The original listener is remembered before this activity takes its place, so
        // onPreferenceChange can forward to it.
        Preference.OnPreferenceChangeListener existingListener = pref.getOnPreferenceChangeListener();
        if (existingListener != null) {
            mExistingOnPreferenceChangeListeners.put(pref, existingListener);
        }
        pref.setOnPreferenceChangeListener(this);

        // Child settings activities inherit this activity's launch extras, such as the card rect,
        // unless this activity is standalone.
        Intent intent = pref.getIntent();
        if (intent != null && intent.getAction() != null
                && ! isStandalone()) {
            // pass our launch extras on to the child activity
            intent.putExtras(getIntent());
            pref.setIntent(intent);
        }
    }

    /******************** ACTIVITY LIFECYCLE  ***************/

    /**
     * Returns whether this Settings Activity was started on its own rather than
     * through a settings action.
     */
    protected boolean isStandalone() {
        // An action counts as a settings action when it starts with SETTINGS_ACTION_HEADER, for
        // example SETTINGS_ACTION_HEADER followed by "wifi".
        String action = getIntent().getAction();
        return action == null || !action.startsWith(SETTINGS_ACTION_HEADER);
    }

    /**
     * Strips the fragment extras from the intent and, when not standalone,
     * schedules the requested initial selection and positions the card.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // These fragment extras are removed before super processes the intent, so
            // PreferenceActivity never sees them.
            removeFragmentExtras(intent);
            super.onNewIntent(intent);

            // Stores the stripped intent, so later calls to getIntent() and isStandalone() use it.
            setIntent(intent);

            if (!isStandalone()) {
                // selection is applied once the list view has been set up
                String selectionPrefKey =
                    intent.getStringExtra(EXTRA_SETTINGS_SELECT);
                if (!TextUtils.isEmpty(selectionPrefKey)) {
                    // clicking is only allowed if this activity requires the settings permission
                    setInitialSelection(selectionPrefKey, intent.getBooleanExtra(EXTRA_SETTINGS_CLICK, false)
                            && SETTINGS_PERMISSION.equals(getPackageManager().getActivityInfo(
                            getComponentName(), PackageManager.GET_PERMISSIONS).permission));
                }

                // Only non-standalone launches are placed from the card rect that comes in the
                // intent.
                Rect rect = getCardPosition();
                if (rect == null) {
                    Log.e(TAG, "onNewIntent: missing card position");
                } else {
                    if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                        Log.v(TAG, "onNewIntent: card position " + rect);
                    }
                    positionCard(rect);
                }
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Removes the extras with which PreferenceActivity would show a fragment named by the caller.
     */
    private static void removeFragmentExtras(Intent intent) {
        intent.removeExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT);
        intent.removeExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE);
        intent.removeExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_SHORT_TITLE);
        intent.removeExtra(PreferenceActivity.EXTRA_NO_HEADERS);
    }

    /**
     * Created lazily and bound to the main looper, so posted runnables always run on the UI
     * thread.
     */
    protected Handler getMainHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }
        return mHandler;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onResume");
            }
            mIsActive = true;
            // The background is faded in only when it is not already visible, so a plain resume
            // does not replay the animation.
            View backgroundView = findViewById(R.id.double_pane_background);
            if (backgroundView != null && backgroundView.getVisibility() != View.VISIBLE) {
                backgroundView.setVisibility(View.VISIBLE);
                // make the background come in with a fade.
                Animation fadeInAnimation =
                        AnimationUtils.loadAnimation(this, R.anim.settings_bg_fade_in);
                backgroundView.startAnimation(fadeInAnimation);
            }
            // Recreated here because onStop releases it.
            if (mAudioManager == null) {
                mAudioManager = new LauncherAudioManager(this);
            }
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
            mIsActive = false;
            super.onPause();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }
    

    @Override
    protected void onStop() {
        // Releases the audio context while the activity is not visible; getAudioManager() returns
        // null until the next onResume.
        super.onStop();
        if (mAudioManager != null) {
            mAudioManager.cleanupAudioContext();
            mAudioManager = null;
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    /************************** LAYOUT HANDLING **************************/
    
    /** 
     * Call to navigate to a preference with the specified name, and optionally click on it
     * 
     * @param prefKey Key of the preference to navigate to
     * @param performClick Whether the preference should be clicked
     */
    protected void setInitialSelection(String prefKey, boolean performClick) {
        // post at end of UI processing so the list and items have had a chance to get setup
        Handler handler = getMainHandler();

        // if we already have a pending runnable just make it do the new key and click
        if (mInitialSelectionRunnable != null) {
            // The pending post is cancelled, and the same runnable is posted again with the new
            // key and click flag.
            handler.removeCallbacks(mInitialSelectionRunnable);
        } else {
            mInitialSelectionRunnable = new InitialSelectionRunnable(this);
        }
        mInitialSelectionRunnable.setPrefKey(prefKey, performClick);

        // Runs after the current UI work, so the list has had a chance to be built first.
        handler.post(mInitialSelectionRunnable);
    }

    /**
     * Set the content view.
     * Called from onCreate before the intent has been processed.
     */
    protected abstract void setContentViewPreferenceList();
    /**
     * Returns the rect to place the card at; null logs an error and skips positioning.
     */
    protected abstract Rect getCardPosition();
    /**
     * XML preference resource that is loaded into the main screen during onCreate.
     */
    protected abstract int getPrefResourceId();

    /**
     * Position the card: place the settings column at the rectangle's
     * top left with its width, and size the headers view to its height.
     *
     * @param rect the rectangle around which to position the card.
     */
    protected void positionCard(Rect rect) {
        View cardContainer = findViewById(R.id.settings_column);
        if (cardContainer == null) {
            Log.e(TAG, "onNewIntent: null settings_column view");
        } else {
            ViewGroup.LayoutParams layoutParam = cardContainer.getLayoutParams();
            // Assumes that the settings_column view sits in a FrameLayout, because its params are
            // cast to FrameLayout.LayoutParams below.
            ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams) layoutParam;
            marginLayoutParam.leftMargin = rect.left;
            marginLayoutParam.topMargin = rect.top;
            marginLayoutParam.width = rect.width();
            ((FrameLayout.LayoutParams) layoutParam).gravity = Gravity.START;
            cardContainer.setLayoutParams(marginLayoutParam);
            View headersView = findViewById(R.id.headers);

            if (headersView == null) {
                Log.e(TAG, "onNewIntent: null headers view");
            } else {
                layoutParam = headersView.getLayoutParams();

                // Only the headers view takes the card's height; the column takes the left, top
                // and width.
                layoutParam.height = rect.height();
                headersView.setLayoutParams(layoutParam);
            }
        }
    }

    /**
     * Start an activity using the settings fade transition.
     * Plays the error sound if it can't be started.
     *
     * @param intent the Intent to start
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);

            // override any selected animation.
            overridePendingTransition(R.anim.settings_fade_in, R.anim.settings_fade_out);
        } catch (Throwable t){
            // mAudioManager is null outside onResume to onStop, so a launch failure in that window
            // throws here.
            mAudioManager.playErrorSound();
            UnhandledException.onException(TAG, t);
        }
    }
    
    /***************************** PREFERENCE SELECTION MANAGEMENT ************************/

    /**
     * Show or hide an arrow pointing down to indicate that while the list is scrollable,
     * the bottom isn't currently visible.
     */
    private void refreshScrollCaret() {
        ImageView caret = (ImageView) findViewById(R.id.more_indicator);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // The caret is shown unless the adapter's last item is on screen and its bottom fits
        // inside the list.
        int position = listView.getLastVisiblePosition();
        boolean shouldShowCaret = true;

        // For example, with 10 items the caret can be hidden only when position 9 is the last
        // visible position.
        if (position == listView.getAdapter().getCount() - 1) {
            // see if the last item is fully visible
            View view = listView.getChildAt(listView.getChildCount() - 1);
            // if there is no child here, return right away
            if (view == null) {
                // With no child view to measure, the caret is left as it was.
                return;
            }
            shouldShowCaret = view.getBottom() > listView.getHeight();
        }
        caret.setVisibility(shouldShowCaret ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            refreshScrollCaret();
            // The first selection of position 0 makes no sound, because mLastSel starts at 0.
            if (mLastSel != position) {
                playNavSound();
            }
            mLastSel = position;
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Refresh the scroll caret
     * @param parent
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        try {
            refreshScrollCaret(); // always do this - even if no selection
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }
    
    /**
     * Returns the currently selected {@link Preference}.
     *
     * <p>If the selected list item is not a Preference of the PreferenceScreen,
     * null is returned.
     *
     * @return the <code>Preference</code> object associated with the selected list item.
     *
     */
    public final Preference getSelectedPreference() {
        // Header views come before the preferences in the list, so their count is subtracted to
        // get a preference index.
        int position = this.getListView().getSelectedItemPosition() - this.getListView()
                .getHeaderViewsCount();

        Preference pref = null;
        // A negative value covers both no selection (-1) and a selected header view.
        if (position < 0 || position >= this.getPreferenceScreen().getPreferenceCount()) {
            if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "getSelectedPreference: no selection " + position);
            }
        } else {
            pref = this.getPreferenceScreen().getPreference(position);
        }
        return pref;
    }

    /*************************** USER FEEDBACK ************************* */

    /**
     * Play the navigation click sound through the list view.
     */
    protected void playNavSound() {
        View rootView = this.getListView();
        // Sound effects are turned on only for this one click, so the list does not play its own
        // sounds during other navigation.
        rootView.setSoundEffectsEnabled(true);
        rootView.playSoundEffect(SoundEffectConstants.CLICK);
        rootView.setSoundEffectsEnabled(false);
    }

    /**
     * Check for network connectivity and
     * nag the user if there is none.
     */
    protected void ensureNetworkConnectivity() {
        NetMon.checkConnectivity(this, NetMon.NagBehavior.SHOW_ALWAYS);
    }

    /**
     * {@inheritDoc}
     * <br>Logs the click and plays the navigation sound for intent preferences
     * or the success sound for clickable and toggle preferences.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // Intent items play the navigation sound; items with a click listener, checkboxes and
        // switches play the success sound.
        SettingsLogger.logClick(preference);
        if (preference.getIntent() != null) {
            playNavSound();
        } else if ((preference.getOnPreferenceClickListener() != null)
                || (preference instanceof CheckBoxPreference)
                || (preference instanceof SwitchPreference)) {
            mAudioManager.playSuccessSound(getApplicationContext());
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Suppress the options menu.
     *
     * @return false
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;

    }

    /**
     * {@inheritDoc}
     * <br>Logs the change and forwards it to the listener the preference
     * had before it was replaced. Returns true if there was none.
     */
    @Override
    public boolean onPreferenceChange(Preference changedPref, final Object newValue) {
        // The change is accepted when there is no earlier listener; otherwise that listener's
        // answer decides.
        SettingsLogger.logChange(changedPref, newValue);
        Preference.OnPreferenceChangeListener changeListener =
                mExistingOnPreferenceChangeListeners.get(changedPref);
        return changeListener == null
                || changeListener.onPreferenceChange(changedPref, newValue);
    }

    /***************** GETTERS AND SETTERS ################
     */

    public LauncherAudioManager getAudioManager() {
        return mAudioManager;
    }

    private static class InitialSelectionRunnable implements Runnable {
        private String mPrefKey = null;
        private boolean mPerformClick = false;
        /**
         * Held weakly so that a pending or delayed post does not keep a finished activity alive.
         */
        private final WeakReference<BaseSettingsActivity> mActivity;

        /**
         * Create selection runnable.
         *
         * @param activity
         */
        private InitialSelectionRunnable(BaseSettingsActivity activity) {
            mActivity = new WeakReference<BaseSettingsActivity>(activity);
        }

        private void setPrefKey(String prefKey, boolean performClick) {
            mPrefKey = prefKey;
            mPerformClick = performClick;
        }

        /**
         * Select (and possibly perform click) the specific preference item.
         * If the list view is not laid out yet this reschedules itself.
         */
        @Override
        public void run() {
            try {
                BaseSettingsActivity activity = mActivity.get();
                // Skips the work once the activity has been collected or is finishing.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (TextUtils.isEmpty(mPrefKey)) {
                    Log.e(TAG, "InitialSelectionRunnable: no prefKey set");
                } else {
                    if (activity.getListView() == null
                            || activity.getListView().isLayoutRequested()) {
                        // Retries every 100 ms until the list exists and its layout is done.
                        activity.getMainHandler().postDelayed(this, 100);
                    } else {
                        PreferenceScreen ps = activity.getPreferenceScreen();
                        for (int i = 0; i < ps.getPreferenceCount(); ++i) {
                             Preference pref = activity.getPreferenceScreen().getPreference(i);
                             if (mPrefKey.equals(pref.getKey())) {
                                 activity.getListView().setSelection(
                                         activity.getListView().getHeaderViewsCount() + i);
                                 if (mPerformClick) {
                                     // Preference.performClick(PreferenceScreen) is not public, so
                                     // it is called through reflection.
                                     Method m = Preference.class.getDeclaredMethod(
                                             "performClick", PreferenceScreen.class);
                                     m.setAccessible(true);
                                     m.invoke(pref, ps);
                                 }
                                 // Clearing the key makes any further run only log an error.
                                 mPrefKey = null; // request handled
                                 return;
                             }
                         }
                        Log.w(TAG, "setInitialSelection post: pref not found " + mPrefKey);
                    }
                }
            } catch (Throwable t){
                UnhandledException.onException(TAG, t);
            }
        }
    }

} // end class
