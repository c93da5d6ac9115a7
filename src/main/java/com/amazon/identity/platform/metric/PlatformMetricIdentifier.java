package com.amazon.identity.platform.metric;

/**
 * Class used to identify metrics in a platform manner.  The domain should be the 'owner' of the metric
 * (for instance, MAP).  The component is the sub-area or sub-project (for instance, 'profile') and the
 * name is specific to the event that was measured.
 *
 */
public final class PlatformMetricIdentifier {

    /**
     * The level of a metric.
     */
    public enum Level {
        /**
         * Only stored here; none of the getters expose it.
         */
        INFO, ERROR
    }

    private final Level mLevel;
    private final String mDomain;
    private final String mComponent;
    private final String mMetricName;

    private PlatformMetricIdentifier(final String domain, final String component, final String metricName) {
        // Identifiers made without a level default to INFO.
        this(Level.INFO, domain, component, metricName);
    }

    private PlatformMetricIdentifier(final Level level, final String domain, final String component,
                                     final String metricName) {
        mLevel = level;
        mDomain = domain;
        mComponent = component;
        mMetricName = metricName;
    }

    /**
     * @return the metric domain
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * @return the metric component
     */
    public String getComponent() {
        return mComponent;
    }

    /**
     * @return the metric name
     */
    public String getName() {
        return mMetricName;
    }

    /**
     * Get an instance of PlatformMetricIdentifier based on domain, component and metricName.
     * @param domain        The domain or owner of the metric
     * @param component The sub-component of the domain
     * @param metricName The name of the metric (should be meaningful)
     * @return A PlatformMetricIdentifier with the parameters set in this method
     */
    public static PlatformMetricIdentifier getInstance(final String domain, final String component,
                                                       final String metricName) {
        // A new object on every call; instances are not cached or shared.
        return new PlatformMetricIdentifier(domain, component, metricName);
    }

    /**
     * Get an instance of PlatformMetricIdentifier based on domain, component and metricName.
     * @param level      The logging level of the metric
     * @param domain        The domain or owner of the metric
     * @param component The sub-component of the domain
     * @param metricName The name of the metric (should be meaningful)
     * @return A PlatformMetricIdentifier with the parameters set in this method
     */
    public static PlatformMetricIdentifier getInstance(final Level level, final String domain,
                                                       final String component, final String metricName) {
        return new PlatformMetricIdentifier(level, domain, component, metricName);
    }
}
