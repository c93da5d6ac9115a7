package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.Intent;

public final class BuildInfo {
    /**
     * The action of the service through which the device's SSO component answers.
     */
    private static final String SSO_INFORMATION_ACTION = "com.amazon.dcp.sso.action.SSO_POST_SPLIT_INFORMATION";

    private BuildInfo() {
    }

    /**
     * Whether the device has the SSO component: a service answers its information action.
     */
    public static boolean doesSSOExist(final Context context) {
        return !context.getPackageManager()
                .queryIntentServices(new Intent(SSO_INFORMATION_ACTION), 0).isEmpty();
    }
}
