/*
 * Stand-in for the device's DCP settings cache, which the device keeps in step with the settings
 * service. Here the device's settings are plain text values in the shared preferences
 * "dcp_settings" of the context given to setContext, under "<namespace>/<key>". Values are read
 * as they stand, so there is no sync to wait for; each change reaches the listeners.
 */
package com.amazon.dcp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SettingsCache {
    private static final String PREFERENCES_NAME = "dcp_settings";

    private static final SettingsCache sInstance = new SettingsCache();
    private static SharedPreferences sPreferences;

    private final List<IListener> mListeners = new CopyOnWriteArrayList<IListener>();
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    for (IListener listener : mListeners) {
                        listener.onCacheUpdated();
                    }
                }
            };

    public interface IListener {
        void onCacheUpdated();
    }

    private SettingsCache() {
    }

    public static SettingsCache getInstance() {
        return sInstance;
    }

    public void addListener(IListener listener) {
        mListeners.add(listener);
    }

    public static synchronized void setContext(Context context) {
        if (sPreferences != null) {
            sPreferences.unregisterOnSharedPreferenceChangeListener(sInstance.mChangeListener);
        }
        sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        sPreferences.registerOnSharedPreferenceChangeListener(sInstance.mChangeListener);
    }

    public static void waitForInitialSync() {
        // Values are read from the preferences as they stand: nothing to wait for.
    }

    /**
     * The value of the setting, or null when it has none (or no context was given).
     */
    static synchronized String getValue(SettingsNamespace namespace, String key) {
        return sPreferences == null ? null : sPreferences.getString(namespace + "/" + key, null);
    }
}
