/*
 * Exercises static helpers against Robolectric shadows. StringHelpers, PatternHelpers and
 * StringUtil handle text, matching and emptiness. PackageUtils, ServiceHelper and
 * SSOBroadcastIntentFactory handle package versions, the caller's package and broadcast intents.
 * WifiUtils handles wifi connection state and the radio id.
 */
package com.amazon.identity.auth.device.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void stringAndPatternRules() {
        // Each char becomes two lowercase hex digits: 'H' is 0x48 and 'i' is 0x69, giving "4869".
        assertEquals("4869", StringHelpers.convertToHex("Hi"));
        assertEquals("a;b;c", StringHelpers.join(";", new String[] {"a", "b", "c"}));
        assertNull(StringHelpers.join(";", (String[]) null));
        // Unlike String.split, splitToList keeps the trailing empty piece: "a.b." gives a, b and
        // "".
        assertEquals(List.of("a", "b", ""), StringHelpers.splitToList("a.b.", "\\."));
        // An empty separator yields an empty array instead of splitting per character.
        assertEquals(0, StringHelpers.split("a,b", "").length);
        // findMatch returns group 1 when the pattern has a group and the whole match otherwise;
        // null input gives null.
        assertEquals("42", StringHelpers.findMatch("id=(\\d+)", "x id=42 y"));
        assertEquals("id=42", StringHelpers.findMatch("id=\\d+", "x id=42 y"));
        assertNull(StringHelpers.findMatch("id=(\\d+)", null));
        // null sorts before any string, and two nulls compare equal.
        assertTrue(StringHelpers.compareTo(null, "a") < 0);
        assertEquals(0, StringHelpers.compareTo(null, null));

        Pattern pattern = Pattern.compile("(\\w+)@(\\w+)?\\.(com)");
        // In "me@.com" the optional middle group matches nothing, so getAllMatches reports it as
        // null and getAllNonNullMatches leaves it out.
        assertEquals(Arrays.asList("me", null, "com"), PatternHelpers.getAllMatches(pattern, "me@.com"));
        assertEquals(List.of("me", "com"), PatternHelpers.getAllNonNullMatches(pattern, "me@.com"));
        assertEquals("me", PatternHelpers.getFirstGroupOfMatch(pattern, "to me@x.com"));
        assertNull(PatternHelpers.getFirstGroupOfMatch(pattern, "nobody"));
        assertFalse(PatternHelpers.isMatch(pattern, "to me@x.com"));
        assertTrue(PatternHelpers.isMatch(pattern, "me@x.com"));

        // isEmptyOrWhitespace accepts null and blanks; isEmpty is true only for "", false for null
        // and " ".
        assertTrue(StringUtil.isEmptyOrWhitespace(" \t"));
        assertTrue(StringUtil.isEmptyOrWhitespace(null));
        assertFalse(StringUtil.isEmpty(null));
        assertFalse(StringUtil.isEmpty(" "));
        assertTrue(StringUtil.isEmpty(""));
    }

    @Test
    public void packagesCallersAndIntents() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sso";
        info.versionCode = 42;
        shadowOf(mContext.getPackageManager()).installPackage(info);
        // The installed package's versionCode comes back boxed; an unknown package gives null.
        assertEquals(Integer.valueOf(42), PackageUtils.getPackageVersion(mContext, "com.example.sso"));
        assertNull(PackageUtils.getPackageVersion(mContext, "com.example.absent"));

        // With no package mapped to the calling uid, the calling pid comes back as text ("4321");
        // once uid 10123 maps to a package, its name is returned.
        ShadowBinder.setCallingUid(10123);
        ShadowBinder.setCallingPid(4321);
        assertEquals("4321", ServiceHelper.getPackageNameFromUID(mContext));
        shadowOf(mContext.getPackageManager()).setPackagesForUid(10123, "com.example.caller");
        assertEquals("com.example.caller", ServiceHelper.getPackageNameFromUID(mContext));

        Intent intent = SSOBroadcastIntentFactory.createIntent("com.example.ACTION");
        assertEquals("com.example.ACTION", intent.getAction());
        // The flags equal exactly FLAG_INCLUDE_STOPPED_PACKAGES, so the broadcast also reaches
        // stopped packages and carries no other flag.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, intent.getFlags());
    }

    @Test
    public void wifiStateAndRadioId() {
        // Wifi counts as connected only for CONNECTED network info; DISCONNECTED info and missing
        // (null) info both give false.
        ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        assertTrue(WifiUtils.isWifiConnected(mContext));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(WifiUtils.isWifiConnected(mContext));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(WifiUtils.isWifiConnected(mContext));

        // The radio id is the MAC with its colons removed: "aa:bb:cc:dd:ee:ff" becomes
        // "aabbccddeeff".
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(mContext.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        assertEquals("aabbccddeeff", WifiUtils.getRadioId(mContext));
    }
}
