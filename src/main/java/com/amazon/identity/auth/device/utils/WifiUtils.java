/*
 * Reads Wi-Fi state through Android system services: whether the Wi-Fi network is connected, and
 * the adapter's MAC address as a radio ID. A null NetworkInfo, WifiManager, WifiInfo or MAC
 * address is logged under the class name and becomes a false or null result.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiUtils {
    private static final String TAG = WifiUtils.class.getName();

    private WifiUtils() {
    }

    public static boolean isWifiConnected(Context context) {
        // A null result is logged and reported as not connected.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null) {
            MAPLog.e(TAG, "Failed to retrieve a NetworkInfo object for WIFI");
            return false;
        }
        return networkInfo.isConnected();
    }

    /**
     * Returns the MAC address with its colons removed, so "aa:bb:cc:dd:ee:ff" becomes
     * "aabbccddeeff", or null if any lookup on the way fails.
     */
    public static String getRadioId(Context context) {
        // Stays null on every failure branch below, so the single return covers them all.
        String radioId = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            MAPLog.e(TAG, "Failed to retrieve the wifi manager");
        } else {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                MAPLog.e(TAG, "Failed to retrieve the wifi info");
            } else {
                radioId = connectionInfo.getMacAddress();
                if (radioId == null) {
                    MAPLog.e(TAG, "Failed to retrieve the mac address");
                } else {
                    radioId = radioId.replace(":", "");
                }
            }
        }
        return radioId;
    }
}
