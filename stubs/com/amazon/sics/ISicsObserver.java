/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

/**
 * Told, on the main thread, when the cache is ready and when an image changed state or failed.
 */
public interface ISicsObserver {
    void onSicsReady();

    void onSicsImageChanged(ISicsImage image);

    void onSicsError(ISicsImage image, SicsError error);
}
