package com.amazon.android.webkit;

import android.content.Context;

/**
 * Keeps the web view's cookies in RAM and permanent storage in step.
 */
public abstract class AmazonCookieSyncManager {

    /**
     * Creates the sync manager; must be called before the other methods.
     *
     * @param context the application's context
     */
    public abstract void createInstance(Context context);

    /**
     * Starts a sync.
     */
    public abstract void sync();

    /**
     * Puts off the next sync.
     */
    public abstract void resetSync();

    /**
     * Runs the sync loop.
     */
    public abstract void run();

    /**
     * Starts syncing periodically.
     */
    public abstract void startSync();

    /**
     * Stops syncing periodically.
     */
    public abstract void stopSync();
}
