/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack: a click-stream event, its usage info and data points.
 */
package com.amazon.client.metrics;

import com.amazon.client.metrics.clickstream.UsageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page or action hit: the usage info that describes it and its data points.
 */
public class ClickStreamMetricsEvent {
    private final String mProgram;
    private final String mSource;
    private final MetricEventType mType;
    private final List<DataPoint> mDataPoints = new ArrayList<DataPoint>();
    private UsageInfo mUsageInfo;
    private String mNonAnonymousCustomerId;

    ClickStreamMetricsEvent(String program, String source, MetricEventType type) {
        mProgram = program;
        mSource = source;
        mType = type;
    }

    public void addDataPoint(DataPoint dataPoint) {
        mDataPoints.add(dataPoint);
    }

    public void setUsageInfo(UsageInfo usageInfo) {
        mUsageInfo = usageInfo;
    }

    public void setNonAnonymousCustomerId(String customerId) {
        mNonAnonymousCustomerId = customerId;
    }

    public String getNonAnonymousCustomerId() {
        return mNonAnonymousCustomerId;
    }

    /**
     * Throws IllegalStateException when the event can't be recorded: it needs a program, a source
     * and its usage info.
     */
    public void validateMetricEvent() {
        if (mProgram == null || mProgram.isEmpty() || mSource == null || mSource.isEmpty()) {
            throw new IllegalStateException("A metric event needs a program and a source");
        }
        if (mUsageInfo == null) {
            throw new IllegalStateException("A click-stream event needs its usage info");
        }
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " " + mType + " " + mUsageInfo
                + (mNonAnonymousCustomerId == null ? "" : " customer=" + mNonAnonymousCustomerId)
                + " " + mDataPoints;
    }
}
