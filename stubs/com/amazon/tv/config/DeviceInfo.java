/*
 * Stand-in for the device maker's com.amazon.tv.config.DeviceInfo, which the device's firmware
 * provides and these machines lack. The device type is read from android.os.Build.DEVICE: a
 * device named after a DeviceType constant (in any case) has that type, any other is UNKNOWN.
 */
package com.amazon.tv.config;

import android.os.Build;

public class DeviceInfo {

    public enum DeviceType {
        BUELLER,
        DEVICE_148,
        UNKNOWN
    }

    private static final DeviceInfo sInstance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    public DeviceType getDeviceType() {
        for (DeviceType type : DeviceType.values()) {
            if (type.name().equalsIgnoreCase(Build.DEVICE)) {
                return type;
            }
        }
        return DeviceType.UNKNOWN;
    }
}
