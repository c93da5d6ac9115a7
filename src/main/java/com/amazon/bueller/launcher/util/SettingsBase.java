package com.amazon.bueller.launcher.util;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Provide base class to help implement settings.  Use init()
 * to specify the application's SharedPreferences instance to use.
 */
public abstract class SettingsBase {
    private static final String TAG = SettingsBase.class.getSimpleName();

    /**
     * Also serves as the lock that orders reads and writes between settings objects sharing these
     * preferences.
     */
    protected SharedPreferences mPrefs;

    /**
     *  Specify the SharedPreferences instance to use with this
     *  settings object.
     */
    protected void init(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     *  Implementation sublass should override to determine what
     *  behavior, if any, to invoke on any setting value change.
     *
     *  @param key key that changed
     */
    protected void onValueChanged(String key) {
        // default no-op
    }

    /**
     * Without init() the default is returned; only the boolean and string getters log this.
     */
    protected boolean getBoolean(String key, boolean def) {
        if (mPrefs == null) {
            Log.e(TAG, "getBoolean: missing mPrefs; was init() never called?");
        } else {
            synchronized (mPrefs) {  // lock on mPrefs because changes affect settings objects
                def = mPrefs.getBoolean(key, def);
            }
        }
        return def;
    }

    /**
     * Without init() the value is silently dropped and no change is reported.
     */
    protected void setBoolean(String key, boolean val) {
        if (mPrefs != null) {
            synchronized (mPrefs) {
               // apply() writes to disk asynchronously. onValueChanged runs while the lock is
               // held, so subclasses must not block in it.
               mPrefs.edit().putBoolean(key, val).apply();
                onValueChanged(key);
            }
        }
    }

    protected int getInt(String key, int def) {
        if (mPrefs != null) {
            synchronized (mPrefs) {  // lock on mPrefs because changes affect settings objects
                def = mPrefs.getInt(key, def);
            }
        }
        return def;
    }

    protected void setInt(String key, int val) {
        if (mPrefs != null) {
            synchronized (mPrefs) {
                mPrefs.edit().putInt(key, val).apply();
                onValueChanged(key);
            }
        }
    }

    protected String getString(String key, String def) {
        if (mPrefs == null) {
            Log.e(TAG, "getString: missing mPrefs; was init() never called?");
        } else {
            synchronized (mPrefs) {  // lock on mPrefs because changes affect settings objects
                def = mPrefs.getString(key, def);
            }
        }
        return def;
    }

    protected void setString(String key, String val) {
        if (mPrefs != null) {
            synchronized (mPrefs) {
                mPrefs.edit().putString(key, val).apply();
                onValueChanged(key);
            }
        }
    }

    protected float getFloat(String key, float def) {
        if (mPrefs != null) {
            synchronized (mPrefs) {  // lock on mPrefs because changes affect settings objects
                def = mPrefs.getFloat(key, def);
            }
        }
        return def;
    }

    protected void setFloat(String key, float val) {
        if (mPrefs != null) {
            synchronized (mPrefs) {
                mPrefs.edit().putFloat(key, val).apply();
                onValueChanged(key);
            }
        }
    }
}
