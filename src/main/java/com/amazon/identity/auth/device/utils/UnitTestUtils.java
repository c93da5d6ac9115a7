package com.amazon.identity.auth.device.utils;

import android.os.Build;

public final class UnitTestUtils {
    /**
     * The build fingerprint of the unit-test host, Robolectric.
     */
    private static final String UNIT_TEST_FINGERPRINT = "robolectric";

    private UnitTestUtils() {
    }

    /**
     * Whether the code runs in a unit test rather than on a device.
     */
    public static boolean isRunningInUnitTest() {
        return UNIT_TEST_FINGERPRINT.equals(Build.FINGERPRINT);
    }
}
