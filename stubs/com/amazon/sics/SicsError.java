/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

/**
 * Why an image failed to reach the state requested.
 */
public class SicsError {
    private final String mDescription;

    public SicsError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
