/*
 * Stand-in for the device's DCP SettingInteger: an int setting read from SettingsCache, with a
 * default. A value that is not an int throws NumberFormatException.
 */
package com.amazon.dcp.settings;

public class SettingInteger {
    private final String mKey;
    private final int mDefaultValue;

    public SettingInteger(String key, int defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public int getValue() {
        String value = SettingsCache.getValue(SettingsNamespace.Default, mKey);
        return value == null ? mDefaultValue : Integer.parseInt(value);
    }
}
