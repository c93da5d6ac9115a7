/*
 * Stand-in for the device maker's metrics client (com.amazon.client.metrics), which the device's
 * firmware provides and these machines lack.
 */
package com.amazon.client.metrics;

/**
 * Thrown when a metric can't be built.
 */
public class MetricsException extends Exception {

    public MetricsException(String message) {
        super(message);
    }
}
