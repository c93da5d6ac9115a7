/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack.
 */
package com.amazon.client.metrics;

/**
 * Recording priorities; events that name a customer go to the reserved one.
 */
public enum Priority {
    NORMAL,
    RESERVED_FOR_NON_ANONYMOUS_METRICS
}
