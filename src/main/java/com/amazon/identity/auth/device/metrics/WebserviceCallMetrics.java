/*
 * Hands out timers for webservice calls, each named after the operation found in the request URL.
 * init stores a context, and getTimer lazily builds the shared collector, metric component and
 * timer identifier on first use before asking PlatformMetricsTimer for a timer. init must run
 * before getTimer, or the static collector and identifier are still null when passed on.
 */
package com.amazon.identity.auth.device.metrics;

import android.content.Context;

import com.amazon.identity.platform.metric.MetricsCollectorHolder;
import com.amazon.identity.platform.metric.PlatformMetricIdentifier;
import com.amazon.identity.platform.metric.PlatformMetricsCollector;
import com.amazon.identity.platform.metric.PlatformMetricsTimer;

public final class WebserviceCallMetrics {
    private static PlatformMetricIdentifier sWebServiceCallTimer;
    private static PlatformMetricsCollector sCollector;
    private static MetricsComponent sWebServiceMetricComp;
    private static Context sContext;

    /**
     * Name used when the URL is null or matches none of the fragments below.
     */
    private static final String UNKNOWN_WEBSERVICE = "UnkownWebservice";
    private static final String DEREGISTER_DEVICE = "disownFiona";
    private static final String GET_NEW_DEVICE_CREDENTIALS = "getNewDeviceCredentials";
    private static final String GET_TODO_ITEMS = "getItems";
    private static final String POST_MESSAGES = "PostMessages";
    private static final String REGISTER_ASSOCIATED_DEVICE = "registerAssociatedDevice";
    private static final String REGISTER_DEVICE = "registerDevice";
    private static final String REGISTER_DEVICE_WITH_TOKEN = "registerDeviceWithToken";
    private static final String RENAME_DEVICE = "renameFiona";
    private static final String REMOVE_TODO_ITEMS = "removeItems";
    private static final String UPLOAD_DET_LOG = "DETLogServlet";
    private static final String UPLOAD_MESSAGE_LOG = "MessageLogServlet";


    private WebserviceCallMetrics() {}

    public static void init(final Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's possibly shorter-lived context.
        sContext = context.getApplicationContext();
    }

    public static PlatformMetricsTimer getTimer(String url) {
        // Builds the shared fields on the first call after init; until then they remain null.
        doInit();
        return PlatformMetricsTimer.getInstance(sCollector,
                sWebServiceCallTimer,
                getTimerNameFromUrl(url));
    }

    /**
     * Returns the first fragment in this fixed order that the URL contains, using case-sensitive
     * substring checks, so a URL such as ".../getItems?id=1" yields "getItems".
     */
    private static String getTimerNameFromUrl(String url) {
        if (url == null) {
            return UNKNOWN_WEBSERVICE;
        }
        else if (url.contains(DEREGISTER_DEVICE)) {
            return DEREGISTER_DEVICE;
        }
        else if (url.contains(GET_NEW_DEVICE_CREDENTIALS)) {
            return GET_NEW_DEVICE_CREDENTIALS;
        }
        else if (url.contains(GET_TODO_ITEMS)) {
            return GET_TODO_ITEMS;
        }
        else if (url.contains(POST_MESSAGES)) {
            return POST_MESSAGES;
        }
        else if (url.contains(REGISTER_ASSOCIATED_DEVICE)) {
            return REGISTER_ASSOCIATED_DEVICE;
        }
        // the longer name must be checked first, it contains REGISTER_DEVICE
        else if (url.contains(REGISTER_DEVICE_WITH_TOKEN)) {
            return REGISTER_DEVICE_WITH_TOKEN;
        }
        else if (url.contains(REGISTER_DEVICE)) {
            return REGISTER_DEVICE;
        }
        else if (url.contains(RENAME_DEVICE)) {
            return RENAME_DEVICE;
        }
        else if (url.contains(REMOVE_TODO_ITEMS)) {
            return REMOVE_TODO_ITEMS;
        }
        else if (url.contains(UPLOAD_DET_LOG)) {
            return UPLOAD_DET_LOG;
        }
        else if (url.contains(UPLOAD_MESSAGE_LOG)) {
            return UPLOAD_MESSAGE_LOG;
        }
        else {
            return UNKNOWN_WEBSERVICE;
        }
    }

    /**
     * Synchronized so that concurrent first calls create the collector only once. After that, the
     * non-null collector makes each call return at once. Before init, sContext is null and nothing
     * is built, so setup is tried again on the next call.
     */
    private static synchronized void doInit() {
        if ((sContext != null) && (sCollector == null)) {
            sCollector = MetricsCollectorHolder.getInstance(sContext);
            sWebServiceMetricComp = new MetricsComponent("WebserviceCall", sContext);
            // create & init these only below if instantiated above
            sWebServiceCallTimer = sWebServiceMetricComp.generateMetric("WebserviceCallTime");
        }
    }
}
