/*
 * Tests MetricsCollectorHolder, which picks a PlatformMetricsCollector from the Build values and
 * caches it. The default Robolectric build and other fingerprints get
 * PlatformLoggingMetricsCollector, whose lines go under its class name. The maker's fingerprint
 * and manufacturer get PlatformICEEMetricsCollector, whose records appear under the "Metrics" tag.
 * The cache is static, so tests clear it before switching builds and again in @After. The tests
 * also cover webservice-call timers, durable timers kept in shared preferences, and periodic
 * timers reported in batches.
 */
package com.amazon.identity.platform.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.metrics.WebserviceCallMetrics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MetricsCollectorHolderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Clears the static cache so the next test chooses its collector from its own Build values.
     */
    @After
    public void forgetCollector() {
        MetricsCollectorHolder.setInstance(null);
    }

    /** Turns the host into a device of the maker, where its metrics client runs. */
    private static void onTheMakersDevice() {
        ShadowBuild.setFingerprint("Amazon/tv/release-keys");
        ShadowBuild.setManufacturer("Amazon");
    }

    /**
     * Messages of the "Metrics" tag, one "record ..." line per report from the client collector.
     */
    private static List<String> recorded() {
        return ShadowLog.getLogsForTag("Metrics").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void picksTheLoggingCollectorInTestsAndElsewhereAndTheClientOnTheDevice() {
        assertEquals(PlatformLoggingMetricsCollector.class,
                MetricsCollectorHolder.getInstance(mContext).getClass());

        MetricsCollectorHolder.setInstance(null);
        ShadowBuild.setFingerprint("other/device/release-keys");
        assertEquals(PlatformLoggingMetricsCollector.class,
                MetricsCollectorHolder.getInstance(mContext).getClass());

        MetricsCollectorHolder.setInstance(null);
        onTheMakersDevice();
        PlatformMetricsCollector collector = MetricsCollectorHolder.getInstance(mContext);
        assertEquals(PlatformICEEMetricsCollector.class, collector.getClass());
        // A second getInstance returns the cached collector instead of building another.
        assertTrue(collector == MetricsCollectorHolder.getInstance(mContext));
    }

    @Test
    public void webserviceCallIsTimedUnderTheEndpointsName() {
        // The timer is named after the last path segment of the URL, without its query:
        // ".../registerDeviceWithToken?x=1" gives "registerDeviceWithToken". The elapsed whole
        // milliseconds are logged under the WebserviceCallTime metric.
        WebserviceCallMetrics.init(mContext);
        PlatformMetricsTimer timer = WebserviceCallMetrics.getTimer(
                "https://example.com/FirsProxy/registerDeviceWithToken?x=1");
        timer.start();
        timer.stop();

        List<ShadowLog.LogItem> logs =
                ShadowLog.getLogsForTag(PlatformLoggingMetricsCollector.class.getName());
        // Only the newest entry is checked, since init may log earlier entries under the same tag.
        String logged = logs.get(logs.size() - 1).msg;
        assertTrue(logged, logged.matches(
                "UnitTest: MAP:WebserviceCall:WebserviceCallTime timer registerDeviceWithToken \\d+ ms"));
    }

    @Test
    public void clientCollectorRecordsCountersTimersAndStates() {
        onTheMakersDevice();
        PlatformMetricsCollector collector = MetricsCollectorHolder.getInstance(mContext);
        PlatformMetricIdentifier id = PlatformMetricIdentifier.getInstance("MAP", "profile", "login");

        // Each call produces one record named "MAP_profile/login", from the identifier's parts.
        // Repeated counter names add up ("attempt" twice gives 2.0), map counters appear as
        // doubles, state counters land in strings, and the timer value lands in timers.
        collector.incrementMetricCounter(id, "attempt", "attempt", "success");
        collector.incrementMetricCounter(id, Collections.singletonMap("retries", 3));
        collector.incrementStateMetricCounter(id, Collections.singletonMap("network", "wifi"));
        collector.recordMetricTimerEvent(id, "latency", 250);
        assertEquals(List.of(
                "record MAP_profile/login counters={attempt=2.0, success=1.0} strings={} timers={}",
                "record MAP_profile/login counters={retries=3.0} strings={} timers={}",
                "record MAP_profile/login counters={} strings={network=wifi} timers={}",
                "record MAP_profile/login counters={} strings={} timers={latency=250.0}"),
                recorded());
    }

    @Test
    public void durableTimersOutliveTheCollector() {
        // startDurableTimer stores a start time greater than 0 in the "icee_durable_timers"
        // preferences, under the identifier's parts and the timer name joined by colons. After the
        // cache is cleared, a fresh collector can still stop it: it returns under a minute,
        // records the time, and removes the key, so the read falls back to 0.
        onTheMakersDevice();
        PlatformMetricIdentifier id = PlatformMetricIdentifier.getInstance("MAP", "sso", "migrate");
        MetricsCollectorHolder.getInstance(mContext).startDurableTimer(id, "total");
        SharedPreferences timers =
                mContext.getSharedPreferences("icee_durable_timers", Context.MODE_PRIVATE);
        long start = timers.getLong("MAP:sso:migrate:total", 0);
        assertTrue(start > 0);

        MetricsCollectorHolder.setInstance(null);
        long elapsed = MetricsCollectorHolder.getInstance(mContext).stopDurableTimer(id, "total");
        assertTrue(elapsed >= 0 && elapsed < 60000);
        assertTrue(recorded().get(0).startsWith("record MAP_sso/migrate counters={} strings={} timers={total="));
        assertEquals(0, timers.getLong("MAP:sso:migrate:total", 0));
    }

    @Test
    public void periodicTimerAddsElapsedTimeToTheNextReport() {
        onTheMakersDevice();
        PlatformMetricsCollector collector = MetricsCollectorHolder.getInstance(mContext);
        // Two periodic timers share the name "render"; stopping them records nothing yet.
        PlatformMetricsTimer first = collector.createPeriodicTimer("render");
        PlatformMetricsTimer second = collector.createPeriodicTimer("render");
        first.start();
        second.start();
        first.stop();
        second.stop();
        assertTrue(recorded().isEmpty());

        // After 15 seconds of looper time, both timings are reported in a single record under a
        // fixed source name with one render value. Another 15 seconds with no new timing adds no
        // record.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        List<String> recorded = recorded();
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0), recorded.get(0).matches(
                "record com\\.amazon\\.tv\\.legal\\.notices/MAPClientLib counters=\\{\\} strings=\\{\\}"
                        + " timers=\\{render=\\d+\\.\\d+(E-?\\d+)?\\}"));

        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("nothing new, nothing recorded", 1, recorded().size());
    }
}
