/*
 * Adapts the Amazon cookie sync interface to Android's platform CookieSyncManager singleton,
 * passing each call straight through with nothing stored here.
 */
package com.amazon.android.webkit.android;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.amazon.android.webkit.AmazonCookieSyncManager;

public class AndroidCookieSyncManager extends AmazonCookieSyncManager {

    @Override
    public void sync() {
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void resetSync() {
        CookieSyncManager.getInstance().resetSync();
    }

    @Override
    public void run() {
        CookieSyncManager.getInstance().run();
    }

    @Override
    public void createInstance(Context context) {
        // The other methods fetch the singleton through getInstance, which the platform only
        // supplies after createInstance has run, so this call has to come first.
        CookieSyncManager.createInstance(context);
    }

    @Override
    public void startSync() {
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void stopSync() {
        CookieSyncManager.getInstance().stopSync();
    }

}
