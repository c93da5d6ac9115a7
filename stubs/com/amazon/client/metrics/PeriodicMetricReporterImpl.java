/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack. The period runs on the main looper: at its end the
 * event, if anything was added to it, is recorded and emptied for the next period.
 */
package com.amazon.client.metrics;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Records its event through a metrics factory.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {
    private final MetricsFactory mMetricsFactory;
    private final MetricEvent mMetricEvent;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PeriodicMetricReporterImpl(MetricsFactory metricsFactory, String program, String source) {
        mMetricsFactory = metricsFactory;
        mMetricEvent = metricsFactory.createMetricEvent(program, source);
    }

    @Override
    public void startRecordingPeriodically(long period, TimeUnit unit) {
        final long periodMillis = unit.toMillis(period);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (mMetricEvent) {
                    if (!mMetricEvent.isEmpty()) {
                        mMetricsFactory.record(mMetricEvent);
                        mMetricEvent.clear();
                    }
                }
                mHandler.postDelayed(this, periodMillis);
            }
        }, periodMillis);
    }

    @Override
    public MetricEvent getMetricEvent() {
        return mMetricEvent;
    }
}
