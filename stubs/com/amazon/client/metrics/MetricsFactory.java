/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack. AndroidMetricsFactoryImpl is the one implementation.
 */
package com.amazon.client.metrics;

/**
 * Creates metric events and records them.
 */
public interface MetricsFactory {

    /**
     * Returns a new, empty click-stream event of the given program and source.
     */
    ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source,
            MetricEventType type);

    /**
     * Records the event with the NORMAL priority.
     */
    void record(ClickStreamMetricsEvent event);

    void record(ClickStreamMetricsEvent event, Priority priority);

    /**
     * Returns a new, empty metric event of the given program and source.
     */
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);

    /**
     * Returns the id of this process's metrics session.
     */
    String getSessionID();
}
