/*
 * Stand-in for the sign-in SDK's MAPInit, which starts the SDK's components on the device. These
 * machines have none of them to start: initialize() only logs, once per call.
 */
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.util.Log;

public final class MAPInit {
    private static final String TAG = MAPInit.class.getName();

    private static MAPInit sInstance;

    private final Context mContext;

    private MAPInit(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MAPInit getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MAPInit(context);
        }
        return sInstance;
    }

    public void initialize() {
        Log.i(TAG, "MAP initialized for " + mContext.getPackageName());
    }
}
