package com.amazon.bueller.metrics;

import com.amazon.client.metrics.ClickStreamMetricsEvent;

/**
 * An interface that is used to make the Scenarios/Contexts of this app agnostic to which app is
 * utilizing the LauncherLibrary.  It defines the way in which we ask each metrics client for a
 * single environment created using the data points that each page wants to report for itself
 */
public interface IClickStreamGenerator {
    /**
     * Tells the reporter when the event from createEvent should be sent.
     */
    public enum ReportMode {
        ON_CREATE, /* Indicates that the {@link ClickStreamMetricsEvent} created be reported at the time of creation (used for non-additive events like page view)*/
        ON_PRIMARY_DATA_LOAD, /*Indicates that the {@link ClickStreamMetricsEvent} created has some data that should be sent out when it gets dataloaded into it*/
        ON_DEMAND /*Indicates that the {@link ClickStreamMetricsEvent} created has some data that should be sent out when reporter wants (useful for edge cases where we KNOW the page has been complete to add all the data we need)*/
    }

    /**
     * Returns a single ClickStreamMetricsEvent that can/has been populated by the Scenario/Context
     * that wants to report data.  Only the Scenario/Context itself is capable of populating this data
     * properly so we do it this way rather than using a common object that has all needed fields
     */
    public ClickStreamMetricsEvent createEvent();

    /**
     * Tells the caller when to report the event returned by createEvent.
     */
    public ReportMode getMode();
}
