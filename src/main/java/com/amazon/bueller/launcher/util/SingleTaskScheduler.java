/*
 * Keeps at most one delayed runnable pending on a Handler: each schedule call cancels the previous
 * one before posting the new one.
 */
package com.amazon.bueller.launcher.util;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class SingleTaskScheduler {
    /**
     * Bound to the Looper of the thread that constructs this object, where scheduled runnables
     * run.
     */
    private final Handler mHandler = new Handler();
    private Runnable mLastScheduledRunnable = null;

    //Cancels the last scheduled runnable if it is still pending
    public void removePendingRunnable() {
        if (mLastScheduledRunnable != null) {
            mHandler.removeCallbacks(mLastScheduledRunnable);
            mLastScheduledRunnable = null;
        }
    }

    public void schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
        removePendingRunnable();
        mLastScheduledRunnable = runnable;
        // Sub-millisecond parts are truncated, e.g. 1500 microseconds becomes a 1 ms delay.
        mHandler.postDelayed(mLastScheduledRunnable, TimeUnit.MILLISECONDS.convert(delay, timeUnit));
    }

    public void scheduleBackground(final Runnable runnable, long delay, TimeUnit timeUnit,
                                   final Executor executor) {

        removePendingRunnable();
        // Only the hand-off to the executor is pending, so cancelling stops the task before it
        // reaches the executor, not after.
        mLastScheduledRunnable = new Runnable() {
            @Override
            public void run() {
                executor.execute(runnable);
            }
        };
        mHandler.postDelayed(mLastScheduledRunnable, TimeUnit.MILLISECONDS.convert(delay, timeUnit));
    }

}
