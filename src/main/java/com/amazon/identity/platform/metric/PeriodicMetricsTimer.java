package com.amazon.identity.platform.metric;

import com.amazon.client.metrics.MetricEvent;

/**
 * Implementation of PlatformMetricsTimer that adds its elapsed time to a periodic metric event.
 */
class PeriodicMetricsTimer extends PlatformMetricsTimer {

    /**
     * returns a new instance of a PeriodicMetricsTimer
     *
     * @param periodicMetricEvent A periodic metric event.
     * @param timerName Name of the timer
     */
    PeriodicMetricsTimer(final MetricEvent periodicMetricEvent, final String timerName) {
        this.mPeriodicMetricEvent = periodicMetricEvent;
        this.mTimerName = timerName;
    }

    /**
     * Dividing by this converts nanos to millis.
     */
    private static final long NANOSECONDS_PER_MILLISECOND = 1000000;

    private final String mTimerName;
    private final MetricEvent mPeriodicMetricEvent;
    /**
     * Zero until start() runs; calling stop() first measures from the zero origin of nanoTime, not
     * from a real start.
     */
    private long mStartTimeNanos;

    @Override
    public void start() {
        // nanoTime is monotonic, so wall-clock changes do not distort the measured interval.
        mStartTimeNanos = System.nanoTime();
    }

    @Override
    public void stop() {
        long elapsedTimeInNanos = System.nanoTime() - mStartTimeNanos;
        // The double division keeps fractions, e.g. 2,500,000 ns becomes 2.5 ms.
        mPeriodicMetricEvent.addTimer(mTimerName, elapsedTimeInNanos / (double) NANOSECONDS_PER_MILLISECOND);
    }
}
