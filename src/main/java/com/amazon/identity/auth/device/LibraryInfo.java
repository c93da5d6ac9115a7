/*
 * Holds process-wide library settings: a fixed library name, a logging tag and a mutable override
 * of the app state. The override starts as NO_FORCE in the static initializer and is changed
 * through setOverrideAppState. It is read by getOverrideLibraryState and isProd, and all three
 * methods synchronize on the class.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.utils.BuildInfo;
import com.amazon.identity.auth.device.utils.MAPLog;

public final class LibraryInfo {
    private static final String LIBRARY_NAME;
    private static final String TAG;
    /**
     * Shared mutable state, read and written only inside the synchronized static methods.
     */
    private static AccountManagerConstants.OVERIDE_APP_STATE sOverrideAppState;

    /**
     * Throws so that the class cannot be instantiated, even through reflection.
     */
    private LibraryInfo() {
        throw new AssertionError();
    }

    public static boolean doesIdentitySSOExist(final Context context) {
        return BuildInfo.doesSSOExist(context);
    }

    public static synchronized AccountManagerConstants.OVERIDE_APP_STATE getOverrideLibraryState() {
        return LibraryInfo.sOverrideAppState;
    }

    public static String getLibraryName() {
        return LIBRARY_NAME;
    }

    /**
     * True only for FORCE_PROD or NO_FORCE, so any other state, including null after
     * setOverrideAppState(null), reports non-production.
     */
    public static synchronized boolean isProd() {
        return LibraryInfo.sOverrideAppState == AccountManagerConstants.OVERIDE_APP_STATE.FORCE_PROD || LibraryInfo.sOverrideAppState == AccountManagerConstants.OVERIDE_APP_STATE.NO_FORCE;
    }

    public static synchronized void setOverrideAppState(final AccountManagerConstants.OVERIDE_APP_STATE overrideAppState) {
        LibraryInfo.sOverrideAppState = overrideAppState;
        MAPLog.d(LibraryInfo.TAG, "App State overwritten : " + LibraryInfo.sOverrideAppState);
    }

    static {
        TAG = LibraryInfo.class.getName();
        LIBRARY_NAME = "MAPClientLib";
        LibraryInfo.sOverrideAppState = AccountManagerConstants.OVERIDE_APP_STATE.NO_FORCE;
    }
}
