/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack. Nothing is uploaded: each recorded event is written
 * to the log, with its program, source, priority, usage info and data points.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * The metrics client of this process.
 */
public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "Metrics";

    private static AndroidMetricsFactoryImpl sInstance;

    /**
     * One session id per process.
     */
    private final String mSessionId = UUID.randomUUID().toString();

    private AndroidMetricsFactoryImpl() {
    }

    public static synchronized MetricsFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public ClickStreamMetricsEvent createClickStreamMetricEvent(String program, String source,
            MetricEventType type) {
        return new ClickStreamMetricsEvent(program, source, type);
    }

    @Override
    public void record(ClickStreamMetricsEvent event) {
        record(event, Priority.NORMAL);
    }

    @Override
    public void record(ClickStreamMetricsEvent event, Priority priority) {
        Log.i(TAG, "record " + priority + " " + event);
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        Log.i(TAG, "record " + event);
    }

    @Override
    public String getSessionID() {
        return mSessionId;
    }
}
