/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

import android.graphics.drawable.Drawable;

/**
 * One image of the cache, with its state for each SicsOperationProgress: the state requested, the
 * one in progress and the one reached.
 */
public interface ISicsImage {
    IFileIdentifier getFileIdentifier();

    SicsImageState getImageState(SicsOperationProgress progress);

    /** False once the image has been dropped from the cache. */
    boolean isValid();

    Object getUserObject();

    void setUserObject(Object userObject);

    /** Higher priorities are served first; 0 is the lowest. */
    void requestPriority(long priority) throws SicsException;

    void requestImageState(SicsImageState state) throws SicsException;

    void registerObserver(ISicsObserver observer) throws SicsException;

    void deregisterObserver(ISicsObserver observer);

    /** The decoded image once it is Available, else null. */
    Drawable getDrawable();
}
