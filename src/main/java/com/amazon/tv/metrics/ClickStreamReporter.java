package com.amazon.tv.metrics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.ClickStreamMetricsEvent;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.clickstream.UsageInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Class designed to abstract common behavior and details so we don't just throw around paramaters like:
 * site_variant, query-log-name, program-name, etc.
 * 
 * Also prevents metrics implementation details from being exposed outside the singleton.
 */
public class ClickStreamReporter {

    private static final int REFMARKER_MAX_LENGTH = 32;
    private static final String REFMARKER_PREFIX = "ktb_";

    /**
     * Interface to help clickstream determine if the user is logged in and Prime.
     * 
     * Injected into the singleton.
     */
    public static interface ICustomerAdapter {

        /**
         * Returns true if the user is Prime.
         */
        boolean isPrime();

        /**
         * Returns true if the user is logged in.
         */
        boolean isLoggedIn();

    }

    /**
     * Clickstream hit types, each carrying the query log name used for the usage info.
     */
    public static enum HitType {
        PAGE("pageHit"),
        PAGE_TOUCH("pageTouch"),
        ACTION("actionOnly"),
        DEVICE("deviceAction"),
        DATA("dataOnly");

        private final String mQueryLogName;

        HitType(String queryLogName) {
            mQueryLogName = queryLogName;
        }
    }

    private static final String TAG = "ClickStream";
    private static final String PROGRAM_NAME = "p11";
    private static final String SITE_VARIANT = "Amazon TV";
    private static final String SOURCE_NAME = "launcher";

    private static final String PAGE_TYPE_ID_SOURCE_KEY = "pageTypeIdSource";

    private static final String CLICKSTREAM_INFO_KEY = "ClickstreamInfo";

    private static final String SERIALIZED_SYMPHONY_METRICS_KEY = "serializedRawSymphonyMetrics";

    private static final boolean ENABLE_DEBUG = false;

    private ICustomerAdapter mCustomerAdapter;

    private MetricsFactory mMetricsFactory;

    private Method mSetCustomerId;

    private Method mGetCustomerId;

    private static ClickStreamReporter sInstance;

    /**
     * Throws until initialize() has run, so every caller depends on initialization happening
     * first.
     */
    public static ClickStreamReporter getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("Cannot access ClickStream before initialization");
        }
        return sInstance;
    }

    /**
     * The two reflected methods stay null if the metrics library lacks them. Then no customer ID
     * is attached and events are recorded with the factory's default priority.
     */
    private ClickStreamReporter(Context context) {
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        try {
            mSetCustomerId = ClickStreamMetricsEvent.class.getMethod("setNonAnonymousCustomerId", String.class);
        } catch (NoSuchMethodException e) {
            // NOTE: As long as the reflected method is properly referenced in code, that type of exception would only occur for developer error.
            // OK to catch and resume.
            Log.e(ClickStreamReporter.TAG, "Unable to reflect ClickStreamMetricsEvent.setNonAnonymousCustomerId().", e);
        }
        try {
            mGetCustomerId = ClickStreamMetricsEvent.class.getMethod("getNonAnonymousCustomerId");
        } catch (NoSuchMethodException e) {
            // NOTE: As long as the reflected method is properly referenced in code, that type of exception would only occur for developer error.
            // OK to catch and resume.
            Log.e(ClickStreamReporter.TAG, "Unable to reflect ClickStreamMetricsEvent.getNonAnonymousCustomerId().", e);
        }
    }

    /**
     * Calling this again replaces the singleton. The adapter must be non-null, because
     * createUsageInfo() calls it for every event.
     */
    public static void initialize(Context appContext, ICustomerAdapter customerAdapter) {
        sInstance = new ClickStreamReporter(appContext);
        sInstance.mCustomerAdapter = customerAdapter;
    }

    /**
     * Records the event, adding the prefixed ref marker as a data point if one is given.
     */
    public void recordClickStreamEvent(ClickStreamMetricsEvent event, String refMarker) {
        event.validateMetricEvent();

        // The prefix is added only when missing, so "home_3" becomes "ktb_home_3". A marker over
        // 32 characters is still added; the length check only logs.
        if (refMarker != null) {
            final StringBuilder builder = new StringBuilder(refMarker);
            refMarker = addRefmarkerPrefixIfNotPresent(refMarker, builder).toString();
            addDataPoint("ref-override", refMarker, event);
            if (refMarker.length() > REFMARKER_MAX_LENGTH) {
                Log.w(TAG, "refmarker is too long:" + refMarker);
            }
        }

        // An event carrying a customer ID goes to the non-anonymous priority. If the reflective
        // call fails, the event is logged but never recorded.
        if (mGetCustomerId != null) {
            try {
                if (mGetCustomerId.invoke(event) == null) {
                    mMetricsFactory.record(event, Priority.NORMAL);
                } else {
                    mMetricsFactory.record(event, Priority.RESERVED_FOR_NON_ANONYMOUS_METRICS);
                }
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Unable to invoke reflected method, ClickStreamMetricsEvent.getNonAnonymousCustomerId().", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Unable to invoke reflected method, ClickStreamMetricsEvent.getNonAnonymousCustomerId().", e);
            }
        } else {
            mMetricsFactory.record(event);
        }
    }

    /**
     * This method returns the ref marker for a clickstream event. We append the 1 based index of the element
     * as the suffix. <br>
     * <br>
     * <b>This method is case sensitive.</b> Make sure to pass in proper case for refmarker.
     *
     * @param refMarker refmarker to append suffix to.
     * @param index the index where the element came from
     * @return the full ref marker string with a number suffix
     */
    public static String generateRefMarker(String refMarker, int index) {
        // The index is zero-based and the suffix one-based. For example ("home", 0) gives
        // "ktb_home_1". The prefix check uses the input marker, not the suffixed one.
        StringBuilder builder = new StringBuilder(refMarker);
        builder.append("_");
        builder.append(index + 1);
        return addRefmarkerPrefixIfNotPresent(refMarker, builder).toString();
    }

    /**
     * Generates 1D ref marker string from pageType and an arbitrary name. <br>
     * <br>
     * <b>This method is case sensitive.</b> Make sure to pass in proper case for refmarker parts.
     *
     * @param pageType pageType for ref marker
     * @param elementName index name
     * @return The generated ref marker without a prefix.
     */
    public static String generate1DRefMarker(String pageType, String elementName) {
        // No prefix is added here. recordClickStreamEvent() adds it when the marker is passed as
        // refMarker.
        return pageType + "_" + elementName;
    }

    /**
     * Adds name-value pair identifying pageTypeID's source to the specified ClickStreamMetricsEvent object
     * 
     * @param pageTypeIdSource
     *            identifier to add
     * @param event
     *            clickstream metric event object
     */
    public void addPageTypeIdSourceDataPoint(String pageTypeIdSource, ClickStreamMetricsEvent event) {
        if (pageTypeIdSource != null) {
            addDataPoint(PAGE_TYPE_ID_SOURCE_KEY, pageTypeIdSource, event);
        }
    }

    /**
     * @param event the clickstream event to use to record the extra metrics
     * @param dataBundle a bundle containing name-value pairs to add as data points
     */
    public void addArbitraryData(ClickStreamMetricsEvent event, Bundle dataBundle) {
        if (dataBundle != null) {
            for (String key : dataBundle.keySet()) {
                // Bundle.getString() gives null for values that are not strings, so such keys are
                // added with a null value.
                addDataPoint(key, dataBundle.getString(key), event);
            }
        }
    }

    /**
     * Adds extra clickstream metrics
     *
     * @param event the clickstream event to use to add the extra metrics
     * @param extraMetrics a map containing name-value pairs to add as data points
     */
    public void addArbitraryData(ClickStreamMetricsEvent event, Map<String, String> extraMetrics) {
        if (extraMetrics != null) {
            for (final Map.Entry<String, String> entry : extraMetrics.entrySet()) {
                addDataPoint(entry.getKey(), entry.getValue(), event);
            }
        }
    }

    /**
     * Adds data to the event as a data point.
     *
     * @param key the key for the data point
     * @param value string to add as the data point
     * @param event the clickstream event to use to record the extra metrics
     */
    private void addDataPoint(final String key, final String value, ClickStreamMetricsEvent event) {
        try {
            DataPoint dp;
            // The serialized metrics key is renamed to ClickstreamInfo and stored as a DV point.
            // Every other key keeps its name as a CK point.
            if (key.equals(SERIALIZED_SYMPHONY_METRICS_KEY)) {
                dp = new DataPoint(CLICKSTREAM_INFO_KEY, value, 1, DataPointType.DV);
            } else {
                dp = new DataPoint(key, value, 1, DataPointType.CK);
            }
            event.addDataPoint(dp);
        } catch (MetricsException ex) {
            Log.e(TAG, "Failed to add ClickStream DataPoint", ex);
        }
    }

    /**
     * Creates a page hit.
     *
     * @param pageName
     *            the pagename
     * @return
     *         null if the pageName was invalid
     */
    public ClickStreamMetricsEvent createUsageInfo(String pageName, HitType hitType, final String customerId) {
        return this.createUsageInfo(pageName, hitType, null, customerId);
    }

    /**
     * Creates a page hit.
     *
     * @param pageType
     *            pageType field
     * @param pageTypeId
     *            page type ID field
     * @return
     *         null if the pageType was invalid
     */
    public ClickStreamMetricsEvent createUsageInfo(String pageType, HitType hitType, String pageTypeId, final String customerId) {
        return this.createUsageInfo(pageType, hitType, pageTypeId, null, customerId);
    }

    /**
     * Creates a page hit with the option to include a clickstream pageAction and customerId (if logged in)
     * 
     * @param pageType
     *            pageType field
     * @param pageTypeId
     *            page type ID field
     * @param pageAction
     *            describes the general action within the page that occurred. See
     *            {@link ClickStreamReporter#generateRefMarker(String, int) generateRefMarker}
     * @param customerId
     *            the customerId of the current user or <code>null</code> if user is not logged-in
     * @return null if the pageType was invalid
     */
    public ClickStreamMetricsEvent createUsageInfo(String pageType, HitType hitType, String pageTypeId, String pageAction,
            final String customerId) {
        return this.createUsageInfo(pageType, hitType, pageTypeId, pageAction, null, customerId);
    }

    /**
     * Creates a usage info event.
     *
     * @param pageType
     *            pageType field
     * @param pageTypeId
     *            page type ID field
     * @param pageAction
     *            describes the general action within the page that occurred. See
     *            {@link ClickStreamReporter#generateRefMarker(String, int) generateRefMarker}
     * @param subPageType
     *            Describes the sub page this event occurred in, if one exists.
     * @param customerId
     *            the customerId of the current user or <code>null</code> if user is not logged-in
     * @return null if the pageName was invalid
     */
    public ClickStreamMetricsEvent createUsageInfo(String pageType, HitType hitType, String pageTypeId, String pageAction, String subPageType,
            final String customerId) {
        ClickStreamMetricsEvent clickstream = null;
        // Callers must handle a null return. hitType must be non-null, because its query log name
        // is read directly.
        if (pageType == null) {
            Log.e(TAG, "Null pageType supplied but not supported.");
        } else {
            final UsageInfo usageInfo = new UsageInfo(pageType, hitType.mQueryLogName, PROGRAM_NAME, SITE_VARIANT);

            usageInfo.setIsCustomerHit(mCustomerAdapter.isLoggedIn());
            usageInfo.setIsPrimeCustomer(mCustomerAdapter.isPrime());
            usageInfo.setPageTypeID(pageTypeId);
            usageInfo.setPageAction(pageAction);
            usageInfo.setSubPageType(subPageType);
            clickstream = this.createEvent();
            clickstream.setUsageInfo(usageInfo);

            try {
                clickstream.addDataPoint(new DataPoint("site_variant", SITE_VARIANT, 1, DataPointType.CK));
            } catch (MetricsException e) {
                Log.e(ClickStreamReporter.TAG, "Failed to add site variant to Clickstream event.", e);
            }

            // The customer ID is set only when both it and the reflected setter exist.
            // recordClickStreamEvent() later reads it back to choose the recording priority.
            if (customerId != null && mSetCustomerId != null) {
                try {
                    mSetCustomerId.invoke(clickstream, customerId);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Unable to invoke reflected method, ClickStreamMetricsEvent.setNonAnonymousCustomerId().", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Unable to invoke reflected method, ClickStreamMetricsEvent.setNonAnonymousCustomerId().", e);
                }
            }
        }
        return clickstream;
    }

    private static StringBuilder addRefmarkerPrefixIfNotPresent(String refMarker, final StringBuilder builder) {
        if (!refMarker.startsWith(ClickStreamReporter.REFMARKER_PREFIX)) {
            builder.insert(0, REFMARKER_PREFIX);
        }
        return builder;
    }

    /**
     * Creates an empty clickstream event.
     */
    private ClickStreamMetricsEvent createEvent() {
        // Every event uses the aggregating type with the fixed program and source names.
        return mMetricsFactory.createClickStreamMetricEvent(PROGRAM_NAME, SOURCE_NAME,
                MetricEventType.AGGREGATING);
    }

    /**
     * Gets the Session ID.
     *
     * @return the session ID
     */
    @Deprecated
    public String getSessionId() {
        return mMetricsFactory.getSessionID();
    }

}
