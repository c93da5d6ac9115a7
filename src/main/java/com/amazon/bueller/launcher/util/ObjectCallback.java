package com.amazon.bueller.launcher.util;

/**
 * A simple callback to deliver an object to a callback implementer.
 *
 * @param <T> The object type delivered by the callback
 */
public interface ObjectCallback<T> {
    /**
     * Provides a value to the callback handler's callback() method
     *
     * @param value The value being passed to the callback method of the callback
     *              handler
     */
    void onCallback(T value);
}
