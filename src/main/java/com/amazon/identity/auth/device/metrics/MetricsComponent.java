package com.amazon.identity.auth.device.metrics;

import android.content.Context;

import com.amazon.identity.platform.metric.PlatformMetricIdentifier;

/**
 * A component of the library whose metrics are reported under the library's domain.
 */
public class MetricsComponent {
    private static final String DOMAIN = "MAP";

    private final String mName;

    /**
     * @param name The component's name, e.g. "WebserviceCall"
     * @param context The caller's context
     */
    public MetricsComponent(final String name, final Context context) {
        mName = name;
    }

    /**
     * Returns the identifier of the named metric of this component.
     */
    public PlatformMetricIdentifier generateMetric(final String metricName) {
        return PlatformMetricIdentifier.getInstance(DOMAIN, mName, metricName);
    }
}
