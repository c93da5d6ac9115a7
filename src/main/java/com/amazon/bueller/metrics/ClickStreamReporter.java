/*
 * Builds and records clickstream metrics events for the launcher through one shared metrics
 * factory. initialize must run before getInstance, which throws until then; it creates the single
 * instance and stores the customer adapter that every usage info later reads. A caller builds an
 * event with createUsageInfo, may add data points such as the page type id source, and then hands
 * the event to recordClickStreamEvent, which validates it, attaches an optional ref-override and
 * records it.
 */
package com.amazon.bueller.metrics;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.clickstream.UsageInfo;

/**
 * This wrapper is to simplify the process of logging Clickstream events
 */
public class ClickStreamReporter {

    private static final String TAG = "ClickStream";
    /**
     * Used both as the usage info program name and as the program of every event made by
     * createEvent.
     */
    private static final String PROGRAM_NAME = "p11";
    private static final String SOURCE_NAME = "launcher";
    private static final String SITE_VARIANT = "NA";
    private static final boolean ENABLE_DEBUG = false;

    /**
     * Replaced on each initialize call, so a later call drops the earlier adapter and factory
     * reference.
     */
    private static ClickStreamReporter sInstance;

    /**
     * Each constant carries the hit type string that createUsageInfo passes into UsageInfo.
     */
    public enum HitType {
        PAGE("pageHit"), // Page Hit
        ACTION("actionOnly"), // Action Only Hit
        DEVICE("deviceAction"),
        DATA("dataOnly");

        private final String mQueryLogName;

        private HitType(String queryLogName) {
            mQueryLogName = queryLogName;
        }
    }

    public static interface ICustomerAdapter {
        public boolean isLoggedIn();
        public boolean isPrime();
    }

    private ICustomerAdapter mCustomerAdapter;
    private MetricsFactory mMetricsFactory;

    /**
     * Fails with IllegalArgumentException rather than returning null, so an early caller fails at
     * the point of access.
     */
    public static ClickStreamReporter getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("Cannot access ClickStream before initialization");
        }
        return sInstance;
    }

    private ClickStreamReporter(Context context) {
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
    }

    public static void initialize(Context appContext,
                                  ICustomerAdapter customerAdapter) {
        // createUsageInfo calls the adapter directly on every call, so it must be set before any
        // event is built.
        sInstance = new ClickStreamReporter(appContext);
        sInstance.mCustomerAdapter = customerAdapter;
    }

    /**
     * Record a ClickStream event
     * If refMarker is passed, it is added to the event as a "ref-override" data point
     *
     * @param event ClickStream event
     * @param refMarker ref override for the current page
     */
    public void recordClickStreamEvent(ClickStreamMetricsEvent event, String refMarker) {
        // verify if ClickStream Metrics event is valid
        event.validateMetricEvent();
        // The data point is added after validation, so validateMetricEvent sees the event without
        // it.
        if (refMarker != null) {
            addDataPoint("ref-override", refMarker, event);
        }
        // send the metrics data
        mMetricsFactory.record(event);
    }

    public static String generateRefMarker(String baseMarker, int pos) {
        // Positions are zero-based but markers are one-based: generateRefMarker("row", 0) gives
        // "row_1".
        return baseMarker + "_" + (pos + 1);
    }

    public void addPageTypeIdSourceDataPoint(String clickStreamIdSource, ClickStreamMetricsEvent metricEvent) {
        addDataPoint("pageTypeIdSource", clickStreamIdSource, metricEvent);
    }

    private void addDataPoint(String name, String value, ClickStreamMetricsEvent metricEvent) {
        DataPoint dataPoint;
        try {
            // Each data point uses count 1 and type CK. A MetricsException is logged and the event
            // goes on without that point instead of failing the caller.
            dataPoint =
                    new DataPoint(name, value, 1,
                            DataPointType.CK);
            metricEvent.addDataPoint(dataPoint);
        } catch (MetricsException e) {
            Log.e(TAG, "Failed to add ClickStream DataPoint", e);
        }
    }

    public ClickStreamMetricsEvent createUsageInfo(String pageType, HitType hitType) {
        return createUsageInfo(pageType, hitType, null);
    }

    public ClickStreamMetricsEvent createUsageInfo(String pageType, HitType hitType, String pageTypeId) {
        // create Usage Info
        UsageInfo usageInfo = new UsageInfo(pageType, hitType.mQueryLogName, PROGRAM_NAME, SITE_VARIANT);
        // Login and Prime flags are read from the adapter on every call, so each event reflects
        // the state at creation time.
        usageInfo.setIsCustomerHit(mCustomerAdapter.isLoggedIn());
        usageInfo.setIsPrimeCustomer(mCustomerAdapter.isPrime());
        usageInfo.setPageTypeID(pageTypeId);
        // Every event is created as an aggregating event under this program and source name.
        ClickStreamMetricsEvent result = createEvent();
        result.setUsageInfo(usageInfo);

        return result;
    }

    private ClickStreamMetricsEvent createEvent() {
        return mMetricsFactory.createClickStreamMetricEvent(PROGRAM_NAME, SOURCE_NAME, MetricEventType.AGGREGATING);
    }

    /**
     * @see SessionIdManager#getSessionId()
     */
    @Deprecated
    public String getSessionId() {
        // Reads straight from the factory, without the local fallback and caching that
        // SessionIdManager adds.
        return mMetricsFactory.getSessionID();
    }
}
