/*
 * Sends counters, string states and timers to the metrics framework: each increment or record call
 * builds a fresh event from the identifier, fills it and records it through the shared factory.
 * Durable timers keep their start time in private shared preferences, so a start and its stop can
 * happen in different process lifetimes; stopping reads, removes and records the elapsed
 * milliseconds. Periodic timers all write into one event owned by the reporter started in the
 * constructor.
 */
package com.amazon.identity.platform.metric;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Collects metrics and records them via the ICEE framework.
 */
class PlatformICEEMetricsCollector implements PlatformMetricsCollector {
    private final MetricsFactory mMetricsFactory;
    private final SharedPreferences mSharedPrefs;
    private final PeriodicMetricReporter mPeriodicReporter;
    private final MetricEvent mPeriodicMetricEvent;

    private static final String TAG = PlatformICEEMetricsCollector.class.getName();

    /**
     * Read as seconds because the reporter is started with TimeUnit.SECONDS.
     */
    private static final int REPORT_INTERVAL = 15;    // seconds

    PlatformICEEMetricsCollector(Context context) {
        super();

        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        mSharedPrefs = context.getSharedPreferences("icee_durable_timers", Context.MODE_PRIVATE);

        final String programName = context.getPackageName();
        final String source = "MAPClientLib";
        mPeriodicReporter = new PeriodicMetricReporterImpl(mMetricsFactory, programName, source);
        // Reporting is started before the event is fetched, and every timer from
        // createPeriodicTimer adds to this one event rather than to its own.
        mPeriodicReporter.startRecordingPeriodically(REPORT_INTERVAL, TimeUnit.SECONDS);
        mPeriodicMetricEvent = mPeriodicReporter.getMetricEvent();
    }

    @Override
    public void incrementMetricCounter(PlatformMetricIdentifier metricIdentifier,
                                       String... counterNames) {
        MetricEvent metricEvent = convertMetricIdentifierToEvent(metricIdentifier);
        for (String counterName : counterNames) {
            metricEvent.incrementCounter(counterName, 1.0);
        }

        mMetricsFactory.record(metricEvent);
    }

    @Override
    public void incrementMetricCounter(PlatformMetricIdentifier metricIdentifier,
                                       Map<String, Integer> counters) {
        final MetricEvent metricEvent = convertMetricIdentifierToEvent(metricIdentifier);
        for (Map.Entry<String, Integer> entry : counters.entrySet()) {
            metricEvent.incrementCounter(entry.getKey(), entry.getValue());
        }

        mMetricsFactory.record(metricEvent);
    }

    @Override
    public void incrementStateMetricCounter(final PlatformMetricIdentifier metricIdentifier,
                                            final Map<String, String> counters) {
        final MetricEvent metricEvent = convertMetricIdentifierToEvent(metricIdentifier);
        for (Map.Entry<String, String> entry : counters.entrySet()) {
            // Values go in as strings through addString, not as counters, so each entry is
            // recorded as text.
            metricEvent.addString(entry.getKey(), entry.getValue());
        }

        mMetricsFactory.record(metricEvent);
    }

    @Override
    public void recordMetricTimerEvent(PlatformMetricIdentifier metricIdentifier,
                                       String timerName, long time) {
        MetricEvent metricEvent = convertMetricIdentifierToEvent(metricIdentifier);
        // The time is passed through unchanged; the durable-timer path hands in milliseconds.
        metricEvent.addTimer(timerName, time);

        mMetricsFactory.record(metricEvent);
    }

    @Override
    public void startDurableTimer(PlatformMetricIdentifier metricIdentifier, String timerName) {
        long now = System.currentTimeMillis();
        String key = generateTimerKey(metricIdentifier, timerName);

        // commit writes synchronously, so the start is stored before returning; starting the same
        // timer again overwrites the earlier start time.
        mSharedPrefs.edit().putLong(key, now).commit();
    }

    @Override
    public long stopDurableTimer(PlatformMetricIdentifier metricIdentifier, String timerName) {
        long now = System.currentTimeMillis();
        final String key = generateTimerKey(metricIdentifier, timerName);
        // Example: a start stored at 1000 and a stop at 4500 gives deltaTime 3500, which is
        // recorded and returned.
        long startTime = mSharedPrefs.getLong(key, 0);

        // Zero means no stored start; nothing is recorded and zero is returned.
        if (startTime == 0) {
            Log.e(TAG, "Error stopping timer that doesn't exist, ignoring");
            return 0;
        }

        // The key is removed before recording, so a second stop finds zero, logs and returns 0
        // without recording again.
        mSharedPrefs.edit().remove(key).commit();

        long deltaTime = now - startTime;

        recordMetricTimerEvent(metricIdentifier, timerName, deltaTime);

        return deltaTime;
    }

    @Override
    public long stopDurableTimer(PlatformMetricIdentifier metricIdentifier, String timerName,
                                 String... alsoStop) {
        // Only the primary timer's duration is returned; the alsoStop timers are recorded too, but
        // their durations are discarded, and any without a start is logged and skipped.
        long deltaTime = stopDurableTimer(metricIdentifier, timerName);

        for (String timerToStop : alsoStop) {
            stopDurableTimer(metricIdentifier, timerToStop);
        }
        return deltaTime;
    }

    private MetricEvent convertMetricIdentifierToEvent(PlatformMetricIdentifier metricIdentifier) {
        // Example: domain "MAP" and component "profile" give the category "MAP_profile".
        String category = metricIdentifier.getDomain() + "_" + metricIdentifier.getComponent();
        String name = metricIdentifier.getName();

        return mMetricsFactory.createMetricEvent(category, name);
    }

    private String generateTimerKey(PlatformMetricIdentifier metricIdentifier, String timerName) {
        // Example: "MAP", "profile", "login" and timer "total" give the key
        // "MAP:profile:login:total", so each timer name under one identifier gets its own stored
        // start.
        return metricIdentifier.getDomain() + ":" + metricIdentifier.getComponent() + ":" +
                metricIdentifier.getName() + ":" + timerName;
    }

    @Override
    public PlatformMetricsTimer createPeriodicTimer(String timerName) {
        // Each timer's stop adds its elapsed milliseconds under its name to the shared periodic
        // event.
        return new PeriodicMetricsTimer(mPeriodicMetricEvent, timerName);
    }

}
