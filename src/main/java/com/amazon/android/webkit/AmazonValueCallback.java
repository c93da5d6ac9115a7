package com.amazon.android.webkit;

/**
 * Receives a value that is delivered later.
 *
 * @param <T> the type of the value
 */
public interface AmazonValueCallback<T> {

    /**
     * Called with the value once it is available.
     *
     * @param value the value
     */
    void onReceiveValue(T value);
}
