/*
 * Checks what ClickStreamReporter records for click-stream events by reading the last message it
 * logs under the Metrics tag. Before each test the singleton is initialized with a customer
 * adapter that reports a logged-in Prime customer, then the instance is fetched. Events are built
 * with createUsageInfo, given extra data points, and recorded with a ref marker. The reporter adds
 * the ktb_ prefix to a marker that lacks it.
 */
package com.amazon.tv.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.amazon.client.metrics.ClickStreamMetricsEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClickStreamReporterTest {

    private ClickStreamReporter mReporter;

    @Before
    public void initialize() {
        // initialize runs before each test, so getInstance below returns a reporter that uses this
        // adapter. Its true answers show up as prime=true in the record.
        ClickStreamReporter.initialize(RuntimeEnvironment.getApplication(),
                new ClickStreamReporter.ICustomerAdapter() {
                    @Override
                    public boolean isPrime() {
                        return true;
                    }

                    @Override
                    public boolean isLoggedIn() {
                        return true;
                    }
                });
        mReporter = ClickStreamReporter.getInstance();
    }

    private String lastRecorded() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Metrics");
        // Takes the newest entry. If nothing was logged under the tag, this throws and the test
        // fails.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void aCustomersEventIsRecordedAsNonAnonymousWithThePrefixedRefMarker() {
        // Passing a customer id makes the event non-anonymous, so it is recorded under
        // RESERVED_FOR_NON_ANONYMOUS_METRICS with customer=customer-1.
        ClickStreamMetricsEvent event = mReporter.createUsageInfo("home",
                ClickStreamReporter.HitType.PAGE, "movies", "select", "row", "customer-1");
        mReporter.addPageTypeIdSourceDataPoint("catalog", event);
        mReporter.recordClickStreamEvent(event, "home_3");

        String recorded = lastRecorded();
        assertTrue(recorded, recorded.startsWith("record RESERVED_FOR_NON_ANONYMOUS_METRICS"));
        assertTrue(recorded, recorded.contains("customer=customer-1"));
        assertTrue(recorded, recorded.contains("siteVariant=Amazon TV, customerHit=true, prime=true, "
                + "pageTypeId=movies, pageAction=select, subPageType=row"));
        assertTrue(recorded, recorded.contains("site_variant=Amazon TV (CK x1)"));
        assertTrue(recorded, recorded.contains("pageTypeIdSource=catalog (CK x1)"));
        assertTrue(recorded, recorded.contains("ref-override=ktb_home_3 (CK x1)"));
    }

    @Test
    public void refMarkersDataAndAnonymousEvents() {
        // Position 0 becomes marker number 1, and a base that already starts with ktb_ is not
        // prefixed a second time.
        assertEquals("ktb_home_1", ClickStreamReporter.generateRefMarker("home", 0));
        assertEquals("ktb_home_1", ClickStreamReporter.generateRefMarker("ktb_home", 0));
        // The one-dimensional form joins the page and the action with an underscore and adds no
        // prefix.
        assertEquals("home_play", ClickStreamReporter.generate1DRefMarker("home", "play"));
        // A null page produces no event at all.
        assertNull(mReporter.createUsageInfo(null, ClickStreamReporter.HitType.PAGE, null));

        // An ACTION hit with no customer id is recorded as NORMAL with hitType=actionOnly.
        ClickStreamMetricsEvent event =
                mReporter.createUsageInfo("home", ClickStreamReporter.HitType.ACTION, null);
        Bundle data = new Bundle();
        // This key is recorded as ClickstreamInfo tagged DV, while an ordinary key such as row
        // keeps its own name and is tagged CK.
        data.putString("serializedRawSymphonyMetrics", "{}");
        data.putString("row", "2");
        mReporter.addArbitraryData(event, data);
        // This marker already carries the prefix, so the ref-override keeps it unchanged.
        mReporter.recordClickStreamEvent(event, "ktb_home_play");

        String recorded = lastRecorded();
        assertTrue(recorded, recorded.startsWith("record NORMAL"));
        assertTrue(recorded, recorded.contains("hitType=actionOnly"));
        assertTrue(recorded, recorded.contains("ClickstreamInfo={} (DV x1)"));
        assertTrue(recorded, recorded.contains("row=2 (CK x1)"));
        assertTrue(recorded, recorded.contains("ref-override=ktb_home_play (CK x1)"));
    }
}
