/*
 * A process-wide singleton that runs registered Runnables only while the screen is off. Each
 * registration is kept in a TaskHolder list. When the screen goes off, or a task is registered
 * while it is already off, every unscheduled holder with a positive delay is put on one
 * low-priority thread with randomized timing. A screen-on broadcast cancels and clears every
 * future, so the same holders are scheduled again at the next screen-off. initialize must be
 * called before registering.
 */
package com.amazon.bueller.launcher.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager {
    private static final String TAG = BackgroundTaskManager.class.getSimpleName();
    /**
     * A period of zero or less means a one-shot task.
     */
    private static final int NOT_RECURRING = -1;

    private static BackgroundTaskManager sInstance = null;

    private ScheduledThreadPoolExecutor mExecutor;
    private Context mContext;
    private final List<TaskHolder> mRegisteredTasks = new ArrayList<TaskHolder>();
    private final Random mRandom = new Random();

    private BackgroundTaskManager() {

    }

    public static synchronized BackgroundTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackgroundTaskManager();
        }
        return sInstance;
    }

    public synchronized void initialize(final Context context) {
        if (mExecutor == null) {
            mExecutor =
                    new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(TAG, Thread.MIN_PRIORITY));
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(new ScreenBroadcastReceiver(), intentFilter);

            mContext = context;
        }
    }

    public synchronized void registerBackgroundTask(final Runnable callback, final long delay) {
        registerBackgroundTask(callback, delay, NOT_RECURRING);
    }

    public synchronized void registerBackgroundTask(final Runnable callback, final long delay,
            final long period) {
        mRegisteredTasks.add(new TaskHolder(callback, delay, period));

        // mContext is set only by initialize, so registering before initialize has no context to
        // query.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        // While the screen is on, the task waits in the list until the SCREEN_OFF broadcast
        // schedules it.
        if (!pm.isScreenOn()) {
            Log.i(TAG, "Screen was off. Scheduling background tasks");

            scheduleBackgroundTasks();
        }
    }

    public synchronized void deregisterBackgroundTask(final Runnable callback) {
        // The loop walks backwards, so removing index i never shifts entries it has yet to visit.
        for (int i = mRegisteredTasks.size() - 1; i >= 0; i--) {
            TaskHolder holder = mRegisteredTasks.get(i);

            // Matches by identity and removes every holder with this callback; a future already
            // scheduled is cancelled here.
            if (callback == holder.mCallback) {
                ScheduledFuture future = holder.mFuture;
                if (future != null) {
                    future.cancel(false);
                }
                mRegisteredTasks.remove(i);
            }
        }
    }

    private synchronized void scheduleBackgroundTasks() {
        for (TaskHolder holder : mRegisteredTasks) {
            // A non-null future means the holder is already queued, so repeated screen-off events
            // do not schedule it twice. Holders with a delay of zero or less are never scheduled.
            if ((holder.mFuture == null) && (holder.mDelay > 0)) {
                BackgroundRunnable br = new BackgroundRunnable(holder);

                // Fixed delay counts each period from the end of one run to the start of the next.
                if (holder.mPeriod > 0) {
                    holder.mFuture =
                            mExecutor.scheduleWithFixedDelay(br, randomize(holder.mDelay), randomize(holder.mPeriod),
                                    TimeUnit.MILLISECONDS);
                } else {
                    holder.mFuture =
                            mExecutor.schedule(br, randomize(holder.mDelay), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private synchronized void cancelBackgroundTasks() {
        for (TaskHolder holder : mRegisteredTasks) {
            ScheduledFuture future = holder.mFuture;
            if (future != null) {
                // cancel(false) lets a callback that is already running finish. Clearing the
                // future makes the holder schedulable again.
                future.cancel(false);
                holder.mFuture = null;
            }
        }
        // purge drops the cancelled tasks from the executor's queue right away instead of leaving
        // them until their due time.
        mExecutor.purge();
    }

    /**
     * Adds jitter of about minus 10% to plus 10%. For 1000 ms, nextInt(200) gives 0 to 199;
     * subtracting 100 yields 900 to 1099 ms. Math.max keeps the result at least 1 ms; for a time
     * of 1, the result 0 is raised to 1.
     */
    private long randomize(final long time) {
        long randomness = (long) (mRandom.nextInt((int) Math.ceil(time * .20))
                - Math.ceil(time * .10));
        long newTime = time + randomness;
        return Math.max(1, newTime);
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "Screen went off. Scheduling background tasks");

                scheduleBackgroundTasks();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Screen went on.  Cancelling background tasks.");

                cancelBackgroundTasks();
            }
        }
    }

    private class BackgroundRunnable implements Runnable {
        private final TaskHolder mHolder;

        public BackgroundRunnable(final TaskHolder holder) {
            mHolder = holder;
        }

        @Override
        public void run() {
            // A one-shot holder drops its future before running, so the next screen-off schedules
            // it again.
            mHolder.removeRunningTask();

            if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Executing background task " + mHolder.mCallback);
            }

            // Catching here also keeps periodic tasks alive, because a scheduled executor
            // suppresses later runs of a task that throws.
            try {
                mHolder.mCallback.run();

                if (Utils.isSafeLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Background task " + mHolder.mCallback + " completed successfully");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception thrown in background task " + mHolder.mCallback + " " + e);
            }
        }
    }

    private class TaskHolder {
        private final Runnable mCallback;
        private final long mDelay;
        private final long mPeriod;
        /**
         * Null whenever the holder is not queued with the executor.
         */
        private ScheduledFuture mFuture;

        public TaskHolder(final Runnable callback, final long delay,
                final long period) {
            mCallback = callback;
            mDelay = delay;
            mPeriod = period;
        }

        synchronized void removeRunningTask() {
            if (mPeriod <= 0) {
                mFuture = null;
            }

        }
    }
}
