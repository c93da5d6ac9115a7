/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack: a metric event recorded again and again.
 */
package com.amazon.client.metrics;

import java.util.concurrent.TimeUnit;

/**
 * Keeps one metric event, to which its users add, and records it once each period.
 */
public interface PeriodicMetricReporter {

    /**
     * Records the event every period from now on.
     */
    void startRecordingPeriodically(long period, TimeUnit unit);

    /**
     * Returns the event that is recorded each period.
     */
    MetricEvent getMetricEvent();
}
