/*
 * Stand-in for the device's DCP SettingBoolean: a boolean setting read from SettingsCache, with a
 * default. A value other than "true" (in any case) reads as false.
 */
package com.amazon.dcp.settings;

public class SettingBoolean {
    private final String mKey;
    private final boolean mDefaultValue;

    public SettingBoolean(String key, boolean defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public boolean getValue() {
        String value = SettingsCache.getValue(SettingsNamespace.Default, mKey);
        return value == null ? mDefaultValue : Boolean.parseBoolean(value);
    }
}
