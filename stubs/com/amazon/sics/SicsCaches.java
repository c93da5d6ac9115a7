/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

/**
 * Makes image caches.
 */
public final class SicsCaches {

    private SicsCaches() {
    }

    /**
     * Returns a new cache at once; its observers hear onSicsReady() later, on the main thread.
     */
    public static ISicsCache createCache(ISicsConfig config) throws SicsException {
        return new SicsCache((SicsConfigs.Config) config);
    }
}
