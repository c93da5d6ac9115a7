/*
 * Reports metrics by writing each counter, state value and timer as one info line through MAPLog,
 * keyed by the identifier's domain, component and name. Durable timers keep their start times in a
 * concurrent in-memory map. startDurableTimer stores a start time, and stopDurableTimer removes
 * it, takes the elapsed wall-clock time and logs it through recordMetricTimerEvent. A timer must
 * therefore be started before it is stopped.
 */
package com.amazon.identity.platform.metric;

import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collector for where no metrics service is available: it only logs each metric.
 */
public class PlatformLoggingMetricsCollector implements PlatformMetricsCollector {
    private static final String TAG = PlatformLoggingMetricsCollector.class.getName();

    private final String mPrefix;
    /**
     * Start times of the durable timers, by timer key.
     */
    private final Map<String, Long> mDurableTimers = new ConcurrentHashMap<String, Long>();

    /**
     * @param name Put before each logged metric; may be null
     */
    public PlatformLoggingMetricsCollector(final String name) {
        // A null name gives an empty prefix, so lines begin straight with the key; "Auth" gives
        // lines such as "Auth: MAP:WebserviceCall:Latency counters [a] +1".
        mPrefix = name == null ? "" : name + ": ";
    }

    @Override
    public void incrementMetricCounter(final PlatformMetricIdentifier metricIdentifier,
                                       final String... counterNames) {
        log(metricIdentifier, "counters " + Arrays.toString(counterNames) + " +1");
    }

    @Override
    public void incrementMetricCounter(final PlatformMetricIdentifier metricIdentifier,
                                       final Map<String, Integer> counters) {
        log(metricIdentifier, "counters " + counters);
    }

    @Override
    public void incrementStateMetricCounter(final PlatformMetricIdentifier metricIdentifier,
                                            final Map<String, String> counters) {
        log(metricIdentifier, "states " + counters);
    }

    @Override
    public void recordMetricTimerEvent(final PlatformMetricIdentifier metricIdentifier,
                                       final String timerName, final long time) {
        log(metricIdentifier, "timer " + timerName + " " + time + " ms");
    }

    @Override
    public void startDurableTimer(final PlatformMetricIdentifier metricIdentifier, final String timerName) {
        // A second start under the same key overwrites the first start time, restarting that
        // timer.
        mDurableTimers.put(timerKey(metricIdentifier, timerName), System.currentTimeMillis());
    }

    @Override
    public long stopDurableTimer(final PlatformMetricIdentifier metricIdentifier, final String timerName) {
        // remove both reads and clears the entry, so a second stop of the same timer finds nothing
        // and returns 0 without logging a time.
        final Long startTime = mDurableTimers.remove(timerKey(metricIdentifier, timerName));
        if (startTime == null) {
            MAPLog.e(TAG, "Error stopping timer that doesn't exist, ignoring");
            return 0;
        }
        // Example: started at 1000 ms and stopped at 1250 ms gives 250, logged as "timer <name>
        // 250 ms".
        final long deltaTime = System.currentTimeMillis() - startTime;
        recordMetricTimerEvent(metricIdentifier, timerName, deltaTime);
        return deltaTime;
    }

    @Override
    public long stopDurableTimer(final PlatformMetricIdentifier metricIdentifier, final String timerName,
                                 final String... alsoStop) {
        final long deltaTime = stopDurableTimer(metricIdentifier, timerName);
        // The extra timers are stopped and logged, but their times are dropped; only the first
        // timer's time is returned, or 0 if it was not running.
        for (String timerToStop : alsoStop) {
            stopDurableTimer(metricIdentifier, timerToStop);
        }
        return deltaTime;
    }

    @Override
    public PlatformMetricsTimer createPeriodicTimer(final String timerName) {
        // The periodic timer's stop logs through this collector under a fixed "Periodic" domain
        // and component.
        return PlatformMetricsTimer.getInstance(this,
                PlatformMetricIdentifier.getInstance("Periodic", "Periodic", timerName), timerName);
    }

    private void log(final PlatformMetricIdentifier metricIdentifier, final String what) {
        MAPLog.i(TAG, mPrefix + timerKey(metricIdentifier, null) + " " + what);
    }

    /**
     * Joins the parts with colons and adds the timer name only when given: ("MAP",
     * "WebserviceCall", "Latency", "t") gives "MAP:WebserviceCall:Latency:t", while the null that
     * log passes drops the last part.
     */
    private static String timerKey(final PlatformMetricIdentifier metricIdentifier, final String timerName) {
        return metricIdentifier.getDomain() + ":" + metricIdentifier.getComponent() + ":"
                + metricIdentifier.getName() + (timerName == null ? "" : ":" + timerName);
    }
}
