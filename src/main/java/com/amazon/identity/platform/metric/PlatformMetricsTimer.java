package com.amazon.identity.platform.metric;

/**
 * Measures the time from start() to stop() and reports it.
 */
public abstract class PlatformMetricsTimer {

    private static final long NANOSECONDS_PER_MILLISECOND = 1000000;

    public abstract void start();

    public abstract void stop();

    /**
     * Returns a timer that records its time with the collector, under the identifier and the timer
     * name. Without a collector (metrics not initialised) the timer records nothing.
     */
    public static PlatformMetricsTimer getInstance(final PlatformMetricsCollector collector,
                                                   final PlatformMetricIdentifier metricIdentifier,
                                                   final String timerName) {
        return new PlatformMetricsTimer() {
            private long mStartTimeNanos;

            @Override
            public void start() {
                mStartTimeNanos = System.nanoTime();
            }

            @Override
            public void stop() {
                if (collector != null) {
                    collector.recordMetricTimerEvent(metricIdentifier, timerName,
                            (System.nanoTime() - mStartTimeNanos) / NANOSECONDS_PER_MILLISECOND);
                }
            }
        };
    }
}
