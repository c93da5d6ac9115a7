/*
 * Reads dynamic configuration from platform settings, and each read waits for the settings cache's
 * initial sync. Each getter looks up a typed setting by key, blocks on the sync, then returns that
 * setting's value.
 */
package com.amazon.identity.auth.device.framework;

import com.DraroRa.Identity.Common.DynamicConfigurationStorage;
import com.amazon.identity.platform.setting.PlatformSettingInteger;
import com.amazon.identity.platform.setting.PlatformSettingLong;
import com.amazon.identity.platform.setting.PlatformSettingString;
import com.amazon.identity.platform.setting.PlatformSettingsCache;

import java.util.regex.Pattern;

public class DynamicConfigPreferences extends DynamicConfigurationStorage {
    //CHECKSTYLE:OFF
    private static final Pattern NAMESPACE_KEY_PATTERN = Pattern.compile("^([^/]+)/([^/]+)$");
    //CHECKSTYLE:ON

    @Override
    public String getString(String key) {
        // Unlike the numeric getters, no caller default is taken here; null is passed instead.
        PlatformSettingString theSetting = PlatformSettingString.getInstance(key, null);
        // The wait comes before getValue, so the value is read only after the initial sync
        // finishes.
        PlatformSettingsCache.getInstance().waitForInitialSync();
        return theSetting.getValue();
    }

    @Override
    public int getNum(String key, int def) {
        final PlatformSettingInteger setting = PlatformSettingInteger.getInstance(key, def);
        PlatformSettingsCache.getInstance().waitForInitialSync();

        return setting.getValue();
    }

    public long getLong(String key, long def) {
        final PlatformSettingLong theSetting = PlatformSettingLong.getInstance(key, def);
        PlatformSettingsCache.getInstance().waitForInitialSync();
        return theSetting.getValue();
    }

}
