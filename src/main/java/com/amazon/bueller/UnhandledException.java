package com.amazon.bueller;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class is used to handle unhandled exceptions in an unified manner.
 * In some cases, we rely on try/catch/finally blocks to cover a range of code statements.
 * This class will help avoid duplication of this kind of code and allow us to define our own
 * actions that are unique to our own product needs / enable us to customize for
 * development / production situations (i.e. halting execution, logging, crashing, etc.)
 */
public class UnhandledException {
    private static final String TAG = UnhandledException.class.getSimpleName();

    /**
     * Controls the handling of the unhandled exceptions coming from this class's helper methods
     */
    public enum Policy {
        CRASH, LOG, CONTINUE
    }

    // This singleton simply allows us / others to have different Policy values than
    // the static helper methods
    private static UnhandledException sInstance = null;
    private final Policy mPolicy;

    /**
     * Constructor will initialize the singleton
     */
    public UnhandledException() {
        init();
        mPolicy = ("user".equals(Build.TYPE) ? Policy.LOG : Policy.CRASH);
    }

    /**
     * Constructor will initialize the singleton with a specific policy type
     */
    public UnhandledException(Policy policy) {
        init();
        mPolicy = policy;
    }

    /**
     * Helps to guarantee there is only one instance of this class
     */
    private void init() {
        if (sInstance != null) {
            final IllegalStateException exc =
                    new IllegalStateException("More than one UnhandledException singleton defined");
            Log.e(TAG, exc.getMessage(), exc);
            throw exc;
        }

        sInstance = this;
    }

    /**
     * Log an error to the log as system.
     *
     * @param tag
     * @param msg
     * @param t The stack trace of this is appended to the msg after a new line.
     * @return true if the log was sent successfully, false if failed.
     */
    public static boolean Slog(String tag, String msg, Throwable t) {
        return Slog(tag, msg + "\n" + Log.getStackTraceString(t));
    }

    /**
     * Log an error to the log as if it were logged by the system.
     *
     * @param tag
     * @param msg
     * @return true if the log was sent successfully, false if failed.
     */
    public static boolean Slog(String tag, String msg) {
        // Write to the system log buffer through the hidden native logging method
        boolean ret = false;
        try {
            final Method method = Log.class.getMethod(
                    "println_native", int.class, int.class, String.class, String.class);
            final Field field = Log.class.getField("LOG_ID_SYSTEM");
            ret = ((Integer) method.invoke(null, field.get(null), Log.ERROR, tag, msg) > 0);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to log error as system", e);
        }
        return ret;
    }

    /**
     * Controls the handling of unhandled exceptions whenever such events are encountered to ensure
     * consistent handling in the event of unhandled exceptions.
     * <p>
     * With the CRASH policy the exception is rethrown, wrapped in a RuntimeException if needed.
     *
     * @param tag The tag to display in the log for the exception
     * @param exc The exception to handle; {@code null} is valid and will not cause further problems
     */
    public static void onException(final String tag, final Throwable exc) {
        if (sInstance == null) {
            sInstance = new UnhandledException(); // Just in case
        }

        // Take actions based on this instance's policy
        switch (sInstance.mPolicy) {
            case CRASH:
                if (exc instanceof RuntimeException) {
                    throw (RuntimeException) exc;
                }

                throw new RuntimeException(exc);

            case LOG:
                if (!Slog(tag, "Unhandled exception", exc)) {
                    Log.e(tag, "Unhandled exception", exc);
                }
                break;

            case CONTINUE:
            default:
                break;
        }
    }
}
