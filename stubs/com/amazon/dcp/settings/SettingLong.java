/*
 * Stand-in for the device's DCP SettingLong: a long setting read from SettingsCache, with a
 * default. A value that is not a long throws NumberFormatException.
 */
package com.amazon.dcp.settings;

public class SettingLong {
    private final String mKey;
    private final long mDefaultValue;

    public SettingLong(String key, long defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public long getValue() {
        String value = SettingsCache.getValue(SettingsNamespace.Default, mKey);
        return value == null ? mDefaultValue : Long.parseLong(value);
    }
}
