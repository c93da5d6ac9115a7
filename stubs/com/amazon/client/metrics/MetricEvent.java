/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack: a metric event of counters, text values and timers.
 */
package com.amazon.client.metrics;

import java.util.Map;
import java.util.TreeMap;

/**
 * The counters, text values and timers of one program and source. A counter or timer given again
 * adds to its total.
 */
public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new TreeMap<String, Double>();
    private final Map<String, String> mStrings = new TreeMap<String, String>();
    private final Map<String, Double> mTimers = new TreeMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void incrementCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    /**
     * Adds a measured time, in milliseconds.
     */
    public synchronized void addTimer(String name, double milliseconds) {
        mTimers.merge(name, milliseconds, Double::sum);
    }

    synchronized boolean isEmpty() {
        return mCounters.isEmpty() && mStrings.isEmpty() && mTimers.isEmpty();
    }

    synchronized void clear() {
        mCounters.clear();
        mStrings.clear();
        mTimers.clear();
    }

    @Override
    public synchronized String toString() {
        return mProgram + "/" + mSource + " counters=" + mCounters + " strings=" + mStrings
                + " timers=" + mTimers;
    }
}
