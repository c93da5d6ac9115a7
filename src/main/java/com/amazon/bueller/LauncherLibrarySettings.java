package com.amazon.bueller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.bueller.launcher.util.SettingsBase;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.MAPAccountManager;

import java.util.HashMap;
import java.util.Set;

public class LauncherLibrarySettings extends SettingsBase {
    private static final String TAG = LauncherLibrarySettings.class.getSimpleName();

    private static final LauncherLibrarySettings sInstance = new LauncherLibrarySettings();

    public static LauncherLibrarySettings getInstance() {
        return sInstance;
    }

    private static final String SETTINGS_NAME = "launcher_library_settings";
    private static final String SETTING_PRIME_ACCOUNT = "primeAccount";
    private static final String SETTING_PRIME_FREE_TRIAL_ELIGIBLE = "primeFreeTrialEligible";
    private static final String SETTING_VOICE_CUE = "voice_cue_toggle";
    private static final String SETTING_UP_AS_BACK_IN_1D = "up_button_goes_back";
    private static final String SETTING_UP_AS_BACK_IN_SEARCH_RESULTS =
            "up_button_goes_back_in_search";
    private static final String SETTING_SHOW_LOADING_TILES = "showLoadingTiles";
    private static final String SETTING_AUDIO_VFX_TYPE = "audio_vfx_type";
    private static final String SETTING_LOAD_LEFT_TO_RIGHT = "loadLeftToRight";
    private static final String SETTING_USE_SHRUNKEN_BG = "useShrunkenBg";

    private static final String SETTING_SESSION_ID_KEY = "clickstreamSessionID";

    /**
     * Setting for whether navigating left behaves like back.
     */
    private static final String SETTING_NAV_LEFT_BEHAVIOR_IS_BACK = "navLeftBehaviorIsBack";

    /**
     * Setting for whether navigating up behaves like back.
     */
    private static final String SETTING_NAV_UP_BEHAVIOR_IS_BACK = "navUpBehaviorIsBack";

    private final HashMap<String, Integer> mDefaultAnimIntegers = new HashMap<String, Integer>();
    private final HashMap<String, Float> mDefaultAnimFloats = new HashMap<String, Float>();
    private final HashMap<String, Float> mDefaultAnimPixels = new HashMap<String, Float>();
    private final HashMap<String, Float> mDefaultAnimFontPixels = new HashMap<String, Float>();

    private static final String SETTINGS_CHANGED_INTENT_PID = "pid";

    private static final String SETTINGS_CHANGED_INTENT =
            "com.amazon.tv.launcher.LauncherLibrarySettingsChanged";
    private static final String PERMISSION = "com.amazon.device.permission.LAUNCHER_LIBRARY_SETTINGS";

    private MAPAccountManager mAcctManager;
    private Context mContext;

    /**
     * Must be called before getString is used.
     */
    public void init(Context context) {
        mContext = context;
        mAcctManager = new MAPAccountManager(mContext);

        IntentFilter filter = new IntentFilter(SETTINGS_CHANGED_INTENT);
        mContext.registerReceiver(new UpdateReceiver(), filter, PERMISSION, null);

        update();
    }

    private void update() {
        Context launcherContext = null;
        try {
            launcherContext = mContext.createPackageContext(
                    "com.amazon.tv.launcher", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to open launcher shared preferences", e);
            return;
        }

        super.init(launcherContext.getSharedPreferences(SETTINGS_NAME,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
                        | Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE));
    }

    /**
     * Called when a value changes. Broadcasts the change so other processes can reload
     * their settings.
     *
     * @param name - the name of the value which changed
     */
    @Override
    protected void onValueChanged(String name) {
        Intent intent = new Intent(SETTINGS_CHANGED_INTENT);
        intent.putExtra(SETTINGS_CHANGED_INTENT_PID, android.os.Process.myPid());
        mContext.sendBroadcast(intent, PERMISSION);
    }

    /**
     * Allows a constant to be registered with the specified key in this class as the default
     * value to be used anytime resetAnimToDefaultValues is called. Integer
     *
     * @param settingName - key to be assigned to the defaultValue
     * @param defaultVal - default value of setting
     */
    public void addAnimInt(String settingName, Integer defaultVal) {
        mDefaultAnimIntegers.put(settingName, defaultVal);
    }

    /**
     * Allows a constant to be registered with the specified key in this class as the default
     * value to be used anytime resetAnimToDefaultValues is called. Float
     *
     * @param key - key to be assigned to the defaultValue
     * @param defaultVal - default value of setting
     */
    public void addAnimFloat(String key, Float defaultVal) {
        mDefaultAnimFloats.put(key, defaultVal);
    }

    /**
     * Allows a constant to be registered with the specified key in this class as the default
     * value to be used anytime resetAnimToDefaultValues is called. Pixel
     *
     * @param key - key to be assigned to the defaultValue
     * @param defaultVal - default value of setting
     */
    public void addAnimPixel(String key, Float defaultVal) {
        mDefaultAnimPixels.put(key, defaultVal);
    }

    /**
     * Allows a constant to be registered with the specified key in this class as the default
     * value to be used anytime resetAnimToDefaultValues is called. SP
     *
     * @param key - key to be assigned to the defaultValue
     * @param defaultVal - default value of setting
     */
    public void addAnimFontPixel(String key, Float defaultVal) {
        mDefaultAnimFontPixels.put(key, defaultVal);
    }

    /**
     * Allows integer setting to be saved by default keyed by their name.
     *
     * @param key - key to set
     * @param val - value you want to set setting to
     */
    public void setAnimInt(String key, Integer val) {
        if (mDefaultAnimIntegers.containsKey(key)) {
            super.setInt(key, val);
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }
    }

    /**
     * Gets value of setting
     *
     * @param key
     * @return val
     */
    public int getAnimInt(String key) {
        return (mDefaultAnimIntegers.containsKey(key) ? super.getInt(key, mDefaultAnimIntegers.get(key)) : 0);
    }

    /**
     * Allows float setting to be saved by default keyed by their name.
     *
     * @param key - key to set
     * @param val - value you want to set setting to
     */
    public void setAnimFloat(String key, Float val) {
        if (mDefaultAnimFloats.containsKey(key)) {
            super.setFloat(key, val);
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }
    }

    /**
     * Gets value of setting
     *
     * @param key
     * @return val
     */
    public float getAnimFloat(String key) {
        float value = 0;
        if (mDefaultAnimFloats.containsKey(key)) {
            value =  super.getFloat(key, mDefaultAnimFloats.get(key));
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }

        return value;
    }

    /**
     * Allows pixel setting to be saved by default keyed by their name.
     *
     * @param key - key to set
     * @param val - value you want to set setting to
     */
    public void setAnimPixel(String key, Float val) {
        if (mDefaultAnimPixels.containsKey(key)) {
            super.setFloat(key, val);
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }
    }

    /**
     * Gets value of setting
     *
     * @param key
     * @return val
     */
    public float getAnimPixel(String key) {
        return (mDefaultAnimPixels.containsKey(key) ? getFloat(key, mDefaultAnimPixels.get(key)) : 0);
    }

    /**
     * Allows SP setting to be saved by default keyed by their name.
     *
     * @param key - key to set
     * @param val - value you want to set setting to
     */
    public void setAnimFontPixel(String key, Float val) {
        if (mDefaultAnimFontPixels.containsKey(key)) {
            super.setFloat(key, val);
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }
    }

    /**
     * Gets value of setting
     *
     * @param key
     * @return val
     */
    public float getAnimFontPixel(String key) {
        return (mDefaultAnimFontPixels.containsKey(key) ? super.getFloat(key, mDefaultAnimFontPixels.get(key)) : 0);
    }

    /**
     * Allows DP setting to be saved by default keyed by their name. The DP value is
     * converted to pixels before it is stored.
     *
     * @param key - key to set
     * @param val - value you want to set setting to
     */
    public void setAnimDP(String key, Float val, Context context) {
        if (mDefaultAnimPixels.containsKey(key)) {
            super.setFloat(key, val * context.getResources().getDisplayMetrics().density);
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }
    }

    /**
     * Gets value of setting
     *
     * @param key
     * @return val
     */
    public float getAnimDP(String key, Context context) {
        float val = 0;
        if (mDefaultAnimPixels.containsKey(key)) {
            val = getFloat(key, mDefaultAnimPixels.get(key)) / context.getResources().getDisplayMetrics().density;
        }
        return val;
    }

    /**
     * Allows SP setting to be saved by default keyed by their name. The SP value is
     * converted to pixels before it is stored.
     *
     * @param key - key to set
     * @param val - value you want to set setting to
     */
    public void setAnimSP(String key, Float val, Context context) {
        if (mDefaultAnimFontPixels.containsKey(key)) {
            super.setFloat(key, val * context.getResources().getDisplayMetrics().scaledDensity);
        } else {
            Log.e(TAG, "default value for key: " + key + " not tracked");
        }
    }

    /**
     * Gets value of setting
     *
     * @param key
     * @return val
     */
    public float getAnimSP(String key, Context context) {
        float val = 0;
        if (mDefaultAnimFontPixels.containsKey(key)) {
            val = getFloat(key, mDefaultAnimFontPixels.get(key)) / context.getResources().getDisplayMetrics().scaledDensity;
        }
        return val;
    }

    /**
     * Gets all keys that are asssociated with an integer
     *
     * @return keys
     */
    public Set<String> getAnimIntKeys() {
        return mDefaultAnimIntegers.keySet();
    }

    /**
     * Gets all keys that are asssociated with an float
     *
     * @return keys
     */
    public Set<String> getAnimFloatKeys() {
        return mDefaultAnimFloats.keySet();
    }

    /**
     * Gets all keys that are asssociated with an Pixel
     *
     * @return keys
     */
    public Set<String> getAnimPixelKeys() {
        return mDefaultAnimPixels.keySet();
    }

    /**
     * Gets all keys that are asssociated with an FontPixel
     *
     * @return keys
     */
    public Set<String> getAnimFontPixelKeys() {
        return mDefaultAnimFontPixels.keySet();
    }

    /**
     * Gets all keys that are asssociated with an DP
     *
     * @return keys
     */
    public Set<String> getAnimDPKeys() {
        return mDefaultAnimPixels.keySet();
    }

    /**
     * Gets all keys that are asssociated with an SP(scaled pixel)
     *
     * @return keys
     */
    public Set<String> getAnimSPKeys() {
        return mDefaultAnimFontPixels.keySet();
    }

    /**
     * Reset all tracked animation settings to the default values registered for them.
     */
    public void resetAnimToDefaultValues() {
        for (String key : mDefaultAnimIntegers.keySet()) {
            setAnimInt(key, mDefaultAnimIntegers.get(key));
        }
        for (String key : mDefaultAnimFloats.keySet()) {
            setAnimFloat(key, mDefaultAnimFloats.get(key));
        }
        for (String key : mDefaultAnimPixels.keySet()) {
            setAnimPixel(key, mDefaultAnimPixels.get(key));
        }
        for (String key : mDefaultAnimFontPixels.keySet()) {
            setAnimFontPixel(key, mDefaultAnimFontPixels.get(key));
        }
    }


    /**
     * Gets default value of setting
     *
     * @param key
     * @return val
     */
    public Float getAnimDefault(String key) {
        Float defVal = 0f;
        if (mDefaultAnimIntegers.containsKey(key)) {
            defVal = (float) mDefaultAnimIntegers.get(key);
        } else if (mDefaultAnimFloats.containsKey(key)) {
            defVal =  mDefaultAnimFloats.get(key);
        } else if (mDefaultAnimPixels.containsKey(key)) {
            defVal =  mDefaultAnimPixels.get(key);
        } else if (mDefaultAnimFontPixels.containsKey(key)) {
            defVal =  mDefaultAnimFontPixels.get(key);
        }

        return defVal;
    }

    /**
     * Gets default value of setting
     *
     * @param key of the integer
     * @return val
     */
    public Integer getAnimIntDefault(String key) {
        return (mDefaultAnimIntegers.containsKey(key) ? mDefaultAnimIntegers.get(key) : Integer.valueOf(0));
    }

    /**
     * Gets default value of setting
     *
     * @param key of the float
     * @return val
     */
    public Float getAnimFloatDefault(String key) {
        return (mDefaultAnimFloats.containsKey(key) ? mDefaultAnimFloats.get(key) : Float.valueOf(0f));
    }

    /**
     * Gets default value of setting
     *
     * @param key of the pixel
     * @return val
     */
    public Float getAnimPixelDefault(String key) {
        return (mDefaultAnimPixels.containsKey(key) ? mDefaultAnimPixels.get(key) : Float.valueOf(0f));
    }

    /**
     * Gets default value of setting
     *
     * @param key of the font pixel
     * @return val
     */
    public Float getAnimFontPixelDefault(String key) {
        return (mDefaultAnimFontPixels.containsKey(key) ? mDefaultAnimFontPixels.get(key) : Float.valueOf(0f));
    }

    /**
     * Gets DefaultValue assigned to setting converted from pixels to DP
     *
     * @param key
     * @return val
     */
    public Float getAnimDpDefault(String key, Context context) {
        Float defVal = 0f;
        if (mDefaultAnimPixels.containsKey(key)) {
            defVal =  mDefaultAnimPixels.get(key);
            defVal = defVal / context.getResources().getDisplayMetrics().density;
        }
        return defVal;
    }

    /**
     * Gets DefaultValue assigned to setting converted from pixels to SP
     *
     * @param key
     * @return val
     */
    public Float getAnimSpDefault(String key, Context context) {
        Float defVal = 0f;
        if (mDefaultAnimFontPixels.containsKey(key)) {
            defVal =  mDefaultAnimFontPixels.get(key);
            defVal = defVal / context.getResources().getDisplayMetrics().scaledDensity;
        }
        return defVal;
    }

    public boolean hasPrimeAccount() {
        return getBoolean(SETTING_PRIME_ACCOUNT, false);
    }

    public void setHasPrimeAccount(boolean hasPrimeAccount) {
        setBoolean(SETTING_PRIME_ACCOUNT, hasPrimeAccount);
    }

    public boolean hasPrimeFreeTrialEligibility() {
        return getBoolean(SETTING_PRIME_FREE_TRIAL_ELIGIBLE, false);
    }

    public void setPrimeFreeTrialEligibility(boolean primeFreeTrialEligible) {
        setBoolean(SETTING_PRIME_FREE_TRIAL_ELIGIBLE, primeFreeTrialEligible);
    }

    @Override
    protected void setBoolean(String name, boolean val) {
        if (mPrefs == null) {
            return;
        }

        synchronized (mPrefs) {
            mPrefs.edit().putBoolean(name, val).commit();
            onValueChanged(name);
        }
    }

    public AuthenticationMethodFactory getAuthenticationFactory() {
        return new AuthenticationMethodFactory(mContext, getAmazonAccount());
    }

    public boolean hasAmazonAccount() {
        if (mAcctManager == null) {
            Log.e(TAG, "hasAmazonAccount: missing mAcctManager; was init() never called?");
            return false;
        }

        return mAcctManager.isDeviceRegistered();
    }

    public String getAmazonAccount() {
        if (mAcctManager == null) {
            Log.e(TAG, "hasAmazonAccount: missing mAcctManager; was init() never called?");
            return null;
        }

        return mAcctManager.getAccount();
    }

    public boolean isVoiceCueActivated() {
        return getBoolean(SETTING_VOICE_CUE, true);
    }

    public void setVoiceCueActivated(boolean activated) {
        setBoolean(SETTING_VOICE_CUE, activated);
    }

    public boolean isUpButtonGoingBackIn1d() {
        return getBoolean(SETTING_UP_AS_BACK_IN_1D, true);
    }

    public void setUpButtonGoingBackIn1d(boolean activated) {
        setBoolean(SETTING_UP_AS_BACK_IN_1D, activated);
    }

    public boolean isUpButtonGoingBackInSearchResults() {
        return getBoolean(SETTING_UP_AS_BACK_IN_SEARCH_RESULTS, true);
    }

    public void setUpButtonGoingBackInSearchResults(boolean activated) {
        setBoolean(SETTING_UP_AS_BACK_IN_SEARCH_RESULTS, activated);
    }

    public boolean getLoadLeftToRight() {
        return getBoolean(SETTING_LOAD_LEFT_TO_RIGHT, true);
    }

    public void setLoadLeftToRight(boolean loadLeftToRight) {
        setBoolean(SETTING_LOAD_LEFT_TO_RIGHT, loadLeftToRight);
    }

    public boolean getShowLoadingTiles() {
        return getBoolean(SETTING_SHOW_LOADING_TILES, false);
    }

    public void setShowLoadingTiles(boolean showLoadingTiles) {
        setBoolean(SETTING_SHOW_LOADING_TILES, showLoadingTiles);
    }

    public boolean getUseShrunkenBackground() {
        return getBoolean(SETTING_USE_SHRUNKEN_BG, true);
    }

    public void setUseShrunkenBackground(boolean useShrunkenBg) {
        setBoolean(SETTING_USE_SHRUNKEN_BG, useShrunkenBg);
    }

    public String getMetricsSessionId() {
        return getString(SETTING_SESSION_ID_KEY, null);
    }

    public void setMetricsSessionId(String sessionId) {
        setString(SETTING_SESSION_ID_KEY, sessionId);
    }

    public boolean getNavLeftBehaviorIsBack() {
        return getBoolean(SETTING_NAV_LEFT_BEHAVIOR_IS_BACK, false);
    }

    public void setNavLeftBehaviorIsBack(boolean nav) {
        setBoolean(SETTING_NAV_LEFT_BEHAVIOR_IS_BACK, nav);
    }

    public boolean getNavUpBehaviorIsBack() {
        return getBoolean(SETTING_NAV_UP_BEHAVIOR_IS_BACK, false);
    }

    public void setNavUpBehaviorIsBack(boolean nav) {
        setBoolean(SETTING_NAV_UP_BEHAVIOR_IS_BACK, nav);
    }

    /**
     * Broadcast receiver for when other applications change settings. This will update the local
     * values.
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pid = intent.getIntExtra(SETTINGS_CHANGED_INTENT_PID, -1);
            if (pid != android.os.Process.myPid()) {
                // Asynchronously read the settings from disk
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        update();
                        return null;
                    }
                }.execute();
            }
        }
    }
}
