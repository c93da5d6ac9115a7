package com.amazon.identity.platform.util;

import android.os.Build;

public final class PlatformUtils {
    private static final String DEVICE_MANUFACTURER = "Amazon";

    private PlatformUtils() {
    }

    /**
     * Whether this is an amazon device, by the manufacturer the build names.
     */
    public static boolean isDraroRa() {
        return DEVICE_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether the class can be loaded, so that code using it can run.
     */
    public static boolean isClassAvailable(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }
}
