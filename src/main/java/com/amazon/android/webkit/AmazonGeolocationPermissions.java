package com.amazon.android.webkit;

import java.util.Set;

/**
 * Keeps the geolocation permissions of the web view's origins.
 */
public abstract class AmazonGeolocationPermissions {

    /**
     * Gets the origins that have a permission set.
     *
     * @param callback receives the origins
     */
    public abstract void getOrigins(AmazonValueCallback<Set<String>> callback);

    /**
     * Gets whether an origin may use geolocation.
     *
     * @param origin the origin
     * @param callback receives the permission
     */
    public abstract void getAllowed(String origin, AmazonValueCallback<Boolean> callback);

    /**
     * Lets an origin use geolocation.
     *
     * @param origin the origin
     */
    public abstract void allow(String origin);

    /**
     * Clears the permission of an origin.
     *
     * @param origin the origin
     */
    public abstract void clear(String origin);

    /**
     * Clears the permissions of all origins.
     */
    public abstract void clearAll();
}
