package com.amazon.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * The host's part: installs the launcher app, whose preferences hold the library's settings.
 */
public final class Launcher {

    public static final String PACKAGE = "com.amazon.tv.launcher";

    private Launcher() {
    }

    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.dataDir =
                new File(context.getDataDir().getParentFile(), PACKAGE).getPath();
        // The launcher's era: its preferences may be opened world-readable.
        info.applicationInfo.targetSdkVersion = 22;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
