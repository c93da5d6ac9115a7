package com.amazon.android.webkit;

import java.util.Map;

/**
 * Manages the storage the web view's origins use.
 */
public abstract class AmazonWebStorage {

    /**
     * Gets the origins that use storage.
     *
     * @param callback receives the origins, by name
     */
    public abstract void getOrigins(AmazonValueCallback<Map> callback);

    /**
     * Gets the storage an origin uses, in bytes.
     *
     * @param origin the origin
     * @param callback receives the usage
     */
    public abstract void getUsageForOrigin(String origin, AmazonValueCallback<Long> callback);

    /**
     * Gets the storage quota of an origin, in bytes.
     *
     * @param origin the origin
     * @param callback receives the quota
     */
    public abstract void getQuotaForOrigin(String origin, AmazonValueCallback<Long> callback);

    /**
     * Sets the storage quota of an origin.
     *
     * @param origin the origin
     * @param quota the quota, in bytes
     */
    public abstract void setQuotaForOrigin(String origin, long quota);

    /**
     * Deletes the stored data of an origin.
     *
     * @param origin the origin
     */
    public abstract void deleteOrigin(String origin);

    /**
     * Deletes the stored data of all origins.
     */
    public abstract void deleteAllData();
}
