/*
 * Answers whether the device runs an Android API level below Ice Cream Sandwich (14).
 */
package com.amazon.identity.auth.device.framework;

import android.os.Build;

public final class SystemVersionHelpers {
    private SystemVersionHelpers() {
    }

    public static boolean isLessThanIceCreamSandwich() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
