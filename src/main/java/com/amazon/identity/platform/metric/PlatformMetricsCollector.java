package com.amazon.identity.platform.metric;

import java.util.Map;

/**
 * Collects the library's metrics: counters, timers and state values, each under a
 * {@link PlatformMetricIdentifier}. {@link MetricsCollectorHolder} picks the platform's collector.
 */
public interface PlatformMetricsCollector {

    /**
     * Adds 1 to each named counter.
     */
    void incrementMetricCounter(PlatformMetricIdentifier metricIdentifier, String... counterNames);

    /**
     * Adds each given amount to its counter.
     */
    void incrementMetricCounter(PlatformMetricIdentifier metricIdentifier, Map<String, Integer> counters);

    /**
     * Records each named state value.
     */
    void incrementStateMetricCounter(PlatformMetricIdentifier metricIdentifier, Map<String, String> counters);

    /**
     * Records a measured time, in milliseconds.
     */
    void recordMetricTimerEvent(PlatformMetricIdentifier metricIdentifier, String timerName, long time);

    /**
     * Starts a timer that survives a restart of the process.
     */
    void startDurableTimer(PlatformMetricIdentifier metricIdentifier, String timerName);

    /**
     * Stops a durable timer, records it and returns its time in milliseconds.
     */
    long stopDurableTimer(PlatformMetricIdentifier metricIdentifier, String timerName);

    /**
     * Stops a durable timer and the others named; returns the first one's time in milliseconds.
     */
    long stopDurableTimer(PlatformMetricIdentifier metricIdentifier, String timerName, String... alsoStop);

    /**
     * Returns a timer whose times are reported together, periodically.
     */
    PlatformMetricsTimer createPeriodicTimer(String timerName);
}
