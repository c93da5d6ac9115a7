/*
 * Starts MAP initialization through one shared instance and, when the class loads, replaces
 * AsyncTask's default executor with a thread pool. getInstance creates the instance lazily under
 * the class lock and keeps the application context. initialize sets an atomic flag, and only the
 * first call goes on to MAPInit's initialize. The executor swap runs in the static initializer, so
 * it happens on first use of the class, before any instance exists.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.identity.auth.device.api.MAPInit;
import com.amazon.identity.auth.device.utils.MAPArgContracts;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ThreadUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoreMAPInit {
    private static CoreMAPInit sTheOneAndOnly;

    private static final String TAG = CoreMAPInit.class.getName();

    private final Context mContext;
    private final AtomicBoolean mInitalized;

    static {
        // Runs once, at class load; a RuntimeException thrown here fails class initialization, so
        // the class cannot be used.
        makeSureAsyncTasksAreParallel();
    }

    CoreMAPInit(Context context) {
        MAPArgContracts.throwIfNull(context, "context");

        // Keeping the application context means this long-lived instance does not hold a
        // shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();
        mInitalized = new AtomicBoolean(false);
    }

    /**
     * Gets the singleton instance of {@link CoreMAPInit}
     */
    public synchronized static CoreMAPInit getInstance(Context context) {
        // Only the first call's context is used; later arguments are ignored.
        if (sTheOneAndOnly == null) {
            sTheOneAndOnly = new CoreMAPInit(context);
        }

        return sTheOneAndOnly;
    }

    public void initialize() {
        // Error guard against multiple calls to this method.
        if (mInitalized.getAndSet(true)) {
            MAPLog.e(TAG, "MAP Components already initalized");
        } else {
            // getAndSet is atomic, so among concurrent callers just one sees false and reaches
            // here; the flag is set first, so a failed initialization is not retried.
            commonInitalize();
        }
    }

    private void commonInitalize() {
        // Initialize MAP API and subcomponents.
        MAPInit.getInstance(mContext).initialize();
    }

    /**
     * On ICS and above, replaces the default AsyncTask executor with a thread pool so that
     * AsyncTasks run in parallel, as they did before ICS. Has no effect on earlier versions.
     */
    private static void makeSureAsyncTasksAreParallel() {
        if (!SystemVersionHelpers.isLessThanIceCreamSandwich()) {
            MAPLog.i(TAG, "Changing Async task behavior to gingerbread default");
            try {
                // setDefaultExecutor is hidden, so it is looked up by reflection
                Method setDefaultExecutorMethod = AsyncTask.class
                        .getDeclaredMethod("setDefaultExecutor",
                                Executor.class);

                Executor executor = getGingerBreadThreadPoolExecutor();
                // The method is static, so the receiver passed to invoke is null.
                setDefaultExecutorMethod.invoke(null, executor);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Executor getGingerBreadThreadPoolExecutor() {
        BlockingQueue<Runnable> poolWorkQueue;
        final int CORE_POOL_SIZE = 5;
        final int MAXIMUM_POOL_SIZE = 128;
        final int KEEP_ALIVE = 1;
        final int GINGERBREAD_QUEUE_CAPACITY = 10;

        poolWorkQueue = new LinkedBlockingQueue<Runnable>(GINGERBREAD_QUEUE_CAPACITY);
        // Five threads stay alive, the queue holds ten more tasks, then threads grow up to 128;
        // extra idle threads end after one second. For example, 20 tasks at once: 5 run, 10 wait,
        // and 5 new threads take the rest.
        return new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, poolWorkQueue, ThreadUtils.getNamedThreadFactory("MAP-AsyncTask "));
    }
}
