/*
 * Names the caller of the current Binder transaction as a string, taken from its UID's packages or
 * else its process ID.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.os.Binder;

public final class ServiceHelper {
    private ServiceHelper() {
    }

    public static String getPackageNameFromUID(Context context) {
        String[] packagesForUid = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // A UID may own several packages, of which only the first is used, or none, in which case
        // the calling PID, e.g. "1234", is returned as text.
        return (packagesForUid == null || packagesForUid.length == 0) ? String.valueOf(Binder.getCallingPid()) : packagesForUid[0];
    }
}
