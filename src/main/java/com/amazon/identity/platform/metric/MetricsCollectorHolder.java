package com.amazon.identity.platform.metric;

import android.content.Context;

import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.UnitTestUtils;
import com.amazon.identity.platform.util.PlatformUtils;

/**
 * Holder class for {@link PlatformMetricsCollector} instances.
 * This encapsulates all of the logic for selecting which {@link PlatformMetricsCollector}
 * is the platform default.
 */
public final class MetricsCollectorHolder {
    /**
     * Lazily filled by getInstance and replaceable by setInstance; every access is guarded by the
     * class lock.
     */
    private static PlatformMetricsCollector sMetricsCollector;

    private static final String TAG = MetricsCollectorHolder.class.getName();

    private MetricsCollectorHolder() {
    }

    /**
     * Set the static {@link PlatformMetricsCollector} instance.  Generally, this should only be done up-front,
     * after an instance has been created
     * @param metricsCollector the {@link PlatformMetricsCollector} instance.
     */
    public static synchronized void setInstance(final PlatformMetricsCollector metricsCollector) {
        // Passing null clears the cached collector, so the next getInstance call selects a default
        // again.
        sMetricsCollector = metricsCollector;
    }

    /**
     * Get the static {@link PlatformMetricsCollector} instance.   If one has not been set, the method returns
     * the instance selected by the logic in this class.  Objects returned by this method should never be null, but
     * may return a {@link PlatformLoggingMetricsCollector}
     *
     * @return The {@link PlatformMetricsCollector} instance
     */
    public static synchronized PlatformMetricsCollector getInstance(final Context context) {
        // A collector that was set or built earlier wins, so the selection below runs at most once
        // per cached instance.
        if (sMetricsCollector != null) {
            return sMetricsCollector;
        }

        // In unit tests, metrics are only logged.
        if (UnitTestUtils.isRunningInUnitTest()) {
            MAPLog.i(TAG, "Running in unit test, creating logging metrics collector");
            sMetricsCollector = new PlatformLoggingMetricsCollector("UnitTest");
        } else if (supportClientMetrics()) {
            MAPLog.d(TAG, "Using the PlatformICEEMetricsCollector");
            sMetricsCollector = new PlatformICEEMetricsCollector(context);
        } else {
            MAPLog.d(TAG, "Using the PlatformLoggingMetricsCollector");
            // A null name still yields a usable collector, so getInstance never returns null.
            sMetricsCollector = new PlatformLoggingMetricsCollector(null);
        }

        return sMetricsCollector;
    }

    /**
     * True only when the device check passes and the metrics factory class can be found, so
     * loading PlatformICEEMetricsCollector cannot fail for a missing class.
     */
    private static boolean supportClientMetrics() {
        boolean classAvailable = false;
        if (PlatformUtils.isDraroRa()) {
            MAPLog.d(TAG, "This is an amazon device. Try to check if the required classes are available.");
            classAvailable = PlatformUtils.isClassAvailable("com.amazon.client.metrics.MetricsFactory");
        }

        return classAvailable;
    }

}
