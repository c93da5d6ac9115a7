/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack: one named value of a metric event.
 */
package com.amazon.client.metrics;

/**
 * A named value, counted count times.
 */
public class DataPoint {
    private final String mName;
    private final String mValue;
    private final int mCount;
    private final DataPointType mType;

    /**
     * @throws MetricsException when the name is empty or the count is below 1
     */
    public DataPoint(String name, String value, int count, DataPointType type)
            throws MetricsException {
        if (name == null || name.isEmpty() || count < 1) {
            throw new MetricsException("Invalid data point " + name + " x" + count);
        }
        mName = name;
        mValue = value;
        mCount = count;
        mType = type;
    }

    @Override
    public String toString() {
        return mName + "=" + mValue + " (" + mType + " x" + mCount + ")";
    }
}
