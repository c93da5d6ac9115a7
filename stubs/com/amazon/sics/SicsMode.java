/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import android.content.Context;

/**
 * How the cache hands out images: as direct textures, which this stand-in cannot make, or as
 * bitmaps.
 */
public enum SicsMode {
    DirectTexture,
    Bitmap;

    public static SicsMode autoDetect(Context context) {
        return Bitmap;
    }
}
