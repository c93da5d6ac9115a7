/*
 * Checks the metrics path of ClickStreamReporter and SessionIdManager under Robolectric. A
 * reporter initialized with a customer adapter builds a page-hit event, gets a data point added to
 * it, and records it with a generated ref marker. The test then reads back the single line the
 * metrics client logged under the "Metrics" tag. The second test sets up the launcher, its
 * settings and the session manager, then checks that the session id stays the same and matches the
 * one stored in the settings.
 */
package com.amazon.bueller.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.host.Launcher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClickStreamReporterTest {

    @Test
    public void aRecordedEventReachesTheMetricsClientWithItsDataPoints() {
        // initialize has to run before getInstance; the adapter's answers show up in the recorded
        // event as customerHit and prime.
        ClickStreamReporter.initialize(RuntimeEnvironment.getApplication(),
                new ClickStreamReporter.ICustomerAdapter() {
                    @Override
                    public boolean isLoggedIn() {
                        return true;
                    }

                    @Override
                    public boolean isPrime() {
                        return false;
                    }
                });
        ClickStreamReporter reporter = ClickStreamReporter.getInstance();
        // The event carries the page type, the hit type and, as pageTypeId, the third argument.
        ClickStreamMetricsEvent event =
                reporter.createUsageInfo("home", ClickStreamReporter.HitType.PAGE, "movies");
        reporter.addPageTypeIdSourceDataPoint("catalog", event);
        // The expected text shows generateRefMarker("home", 0) producing home_1, so the index
        // appears one-based.
        reporter.recordClickStreamEvent(event, ClickStreamReporter.generateRefMarker("home", 0));

        // Exactly one line means the event was recorded once; each assertion then looks for one
        // group of fields inside that text and prints the whole line if it fails.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Metrics");
        assertEquals(1, logs.size());
        String recorded = logs.get(0).msg;
        assertTrue(recorded, recorded.contains("p11/launcher AGGREGATING"));
        assertTrue(recorded, recorded.contains("pageType=home, hitType=pageHit"));
        assertTrue(recorded, recorded.contains("customerHit=true, prime=false, pageTypeId=movies"));
        // The added data point and the ref marker carry a "(CK x1)" suffix, which the event's base
        // fields do not.
        assertTrue(recorded, recorded.contains("pageTypeIdSource=catalog (CK x1)"));
        assertTrue(recorded, recorded.contains("ref-override=home_1 (CK x1)"));
    }

    @Test
    public void theSessionIdStaysTheSameAndIsStoredInTheSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Setup runs in this order: the launcher, then its settings, then the session manager,
        // whose id is later read back from those settings.
        Launcher.install(context);
        LauncherLibrarySettings.getInstance().init(context);
        SessionIdManager.initialize(context);

        String sessionId = SessionIdManager.getInstance().getSessionId();
        assertNotNull(sessionId);
        // A second call returns the same id rather than a new one, and the settings hold that same
        // value.
        assertEquals(sessionId, SessionIdManager.getInstance().getSessionId());
        assertEquals(sessionId, LauncherLibrarySettings.getInstance().getMetricsSessionId());
    }
}
