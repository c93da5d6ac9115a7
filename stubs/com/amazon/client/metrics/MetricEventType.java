/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack.
 */
package com.amazon.client.metrics;

/**
 * How the client treats an event's data points.
 */
public enum MetricEventType {
    AGGREGATING
}
