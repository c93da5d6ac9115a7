/*
 * Stand-in for the device maker's trace logging (com.amazon.android.trapz), which the device's
 * firmware provides and these machines lack. Its loggers write each trace event to android.util.Log.
 */
package com.amazon.android.trapz;

/**
 * Hands out trace loggers by component name.
 */
public final class TLoggerFactory {

    private TLoggerFactory() {
    }

    public static TLogger getLogger(String component) {
        return new TLogger(component);
    }
}
