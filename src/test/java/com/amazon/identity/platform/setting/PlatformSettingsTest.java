/*
 * Checks how the typed platform settings and DynamicConfigPreferences read device settings. Each
 * test writes raw strings into the shared preferences file the settings cache reads, keyed as
 * namespace/name, then reads them back through typed getters. Setup points the singleton
 * PlatformSettingsCache at the application context before any read. A stored value that parses is
 * returned; an absent or unparsable one gives the caller's default. A listener registered on the
 * cache is told once for a committed change.
 */
package com.amazon.identity.platform.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.framework.DynamicConfigPreferences;
import com.amazon.identity.platform.setting.PlatformSettingString.PlatformSettingsNamespace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformSettingsTest {

    /** Where the stand-in of the device's settings service keeps the device's settings. */
    private SharedPreferences mDeviceSettings;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PlatformSettingsCache.getInstance().setContext(context);
        // Tests write here directly. The short getInstance(name, default) form reads the Default
        // namespace, as "Default/retries" coming back as 7 below shows.
        mDeviceSettings = context.getSharedPreferences("dcp_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsGiveTheDeviceValueWhereGivenAndTheDefaultOtherwise() {
        mDeviceSettings.edit()
                .putString("Default/sync.enabled", "true")
                .putString("Default/retries", "7")
                .putString("Default/timeout", "120000")
                .putString("Default/endpoint", "https://device.example")
                .putString("AppLocal/endpoint", "https://app.example")
                .commit();

        assertTrue(PlatformSettingBoolean.getInstance("sync.enabled", false).getValue());
        assertEquals(7, PlatformSettingInteger.getInstance("retries", 3).getValue());
        assertEquals(120000L, PlatformSettingLong.getInstance("timeout", 5L).getValue());
        assertEquals("https://device.example",
                PlatformSettingString.getInstance("endpoint", "https://default").getValue());
        // The AppLocal namespace reads its own AppLocal/ key, so it gets the app value rather than
        // the Default one.
        assertEquals("https://app.example", PlatformSettingString.getInstance(
                PlatformSettingsNamespace.AppLocal, "endpoint", null).getValue());

        assertFalse(PlatformSettingBoolean.getInstance("absent", false).getValue());
        assertEquals(3, PlatformSettingInteger.getInstance("absent", 3).getValue());
        // Default holds an endpoint but DeviceGlobal has none, so the default comes back: one
        // namespace does not fall back to another.
        assertEquals("fallback", PlatformSettingString.getInstance(
                PlatformSettingsNamespace.DeviceGlobal, "endpoint", "fallback").getValue());
        assertEquals("retries", PlatformSettingInteger.getInstance("retries", 3).getKey());

        // DynamicConfigPreferences reads the same Default values. An absent string gives null,
        // while the numeric getters return the caller's default.
        DynamicConfigPreferences config = new DynamicConfigPreferences();
        assertEquals("https://device.example", config.getString("endpoint"));
        assertNull(config.getString("absent"));
        assertEquals(7, config.getNum("retries", 1));
        assertEquals(9L, config.getLong("absent", 9L));
    }

    @Test
    public void aValueTheDeviceCannotReadGivesTheDefault() {
        // Both values are present but cannot be parsed: "many" is not an integer and the empty
        // string is not a long, so each getter returns its default instead of failing.
        mDeviceSettings.edit()
                .putString("Default/retries", "many")
                .putString("Default/timeout", "")
                .commit();
        assertEquals(3, PlatformSettingInteger.getInstance("retries", 3).getValue());
        assertEquals(5L, PlatformSettingLong.getInstance("timeout", 5L).getValue());
        assertEquals(1, new DynamicConfigPreferences().getNum("retries", 1));
    }

    @Test
    public void listenersHearUpdates() {
        // A one-element array is used because the anonymous listener can capture only effectively
        // final locals but still has to count.
        final int[] updates = new int[1];
        PlatformSettingsCache.getInstance().addListener(new PlatformSettingsCache.IListener() {
            @Override
            public void onCacheUpdated() {
                updates[0]++;
            }
        });
        // The test waits for the initial sync first, so the single commit below has to account for
        // exactly one update.
        PlatformSettingsCache.getInstance().waitForInitialSync();

        mDeviceSettings.edit().putString("Default/retries", "4").commit();
        assertEquals(1, updates[0]);
        assertEquals(4, PlatformSettingInteger.getInstance("retries", 3).getValue());
    }
}
