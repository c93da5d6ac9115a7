/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import java.io.File;

/**
 * A cache's settings, made by SicsConfigs.Builder.
 */
public interface ISicsConfig {
    /** The directory downloads go to. */
    File getDlCacheDir();

    String getName();

    /** How many downloaded files the cache keeps on disk. */
    int getDlCacheSize();
}
