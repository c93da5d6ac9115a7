/*
 * Static helper that reads an installed package's version code through the Android package
 * manager, turning an unknown package into a logged error and a null result instead of an
 * exception.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageUtils
{
    private static final String TAG = PackageUtils.class.getName();

    /**
     * Private so the class cannot be instantiated.
     */
    private PackageUtils()
    {

    }

    /**
     * Returns the version of the <code>packageName</code> or null if the package could not
     * be found.
     */
    public static Integer getPackageVersion(final Context context, final String packageName)
    {
        final PackageManager packageManager = context.getPackageManager();
        Integer version = null;
        try
        {
            // Flags 0 ask only for basic package information, which already includes versionCode.
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionCode;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            MAPLog.e(TAG, String.format("Could not find package %s", packageName), e);
        }

        return version;
    }
}
