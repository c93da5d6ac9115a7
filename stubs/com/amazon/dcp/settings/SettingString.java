/*
 * Stand-in for the device's DCP SettingString: a text setting of a namespace (Default unless
 * given), read from SettingsCache, with a default.
 */
package com.amazon.dcp.settings;

public class SettingString {
    private final SettingsNamespace mNamespace;
    private final String mKey;
    private final String mDefaultValue;

    public SettingString(String key, String defaultValue) {
        this(SettingsNamespace.Default, key, defaultValue);
    }

    public SettingString(SettingsNamespace namespace, String key, String defaultValue) {
        mNamespace = namespace;
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        String value = SettingsCache.getValue(mNamespace, mKey);
        return value == null ? mDefaultValue : value;
    }
}
