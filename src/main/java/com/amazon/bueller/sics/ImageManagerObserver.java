package com.amazon.bueller.sics;

import com.amazon.sics.ISicsImage;

/*
 * Manages adding "listeners" to SICS image downloads. UI components that want to
 * get notified when an image is available can add a listener that will then get
 * called when the individual image they care about is ready to be displayed.
 */
public interface ImageManagerObserver {
    /**
     * Called when the SICS image state has changed.  When the state changes, the image manager
     * calls a UI thread handler to eventually perform work on the UI thread.  The manager will
     * then check that this observer is interested in this image, then will call either
     * onSicsImageChanged or onSicsError, depending on the state of the image.
     *
     * The state has already been checked to make sure that the image has changed to an
     * appropriate state.
     *
     * This function should not do any work, and should ideally return quickly.  It should
     * post to a handler to do any work, this allows the image manager thread to continue
     * processing events in a timely manner.
     *
     * @param sicsImage The SicsImage that has changed state, will not be null
     */
    void onSicsImageChanged(ISicsImage sicsImage);


    /**
     * Called when the SICS image has encountered an error.  When the state changes, the image
     * manager calls a UI thread handler to eventually perform work on the UI thread.  After a
     * few state sanity checks, onSicsError will be called with the sicsImage derived from the
     * status update.
     *
     * It is probably important to make sure that this code is thread-safe as it uses a background
     * thread in sics to make the callback.  Try to send a message back to your
     * UI thread looper via a Handler to have your callback called on the UI thread.  You should
     * not perform work on this callback and should ideally return quickly as it can back up
     * the queue to the sics background thread.
     *
     * @param sicsImage The SicsImage that has changed state to an error
     *
     */
    void onSicsError(ISicsImage sicsImage);

    /**
     * No contract is given here; implementations decide what a refresh of the display does.
     */
    void refreshImageDisplay();

    /**
     * Called with the image that left the cache.
     */
    void onImageEvicted(ISicsImage image);

    /**
     * Called to deregister this observer.  This will be called on the UI thread, but it's possible that
     * concurrent processing could be happening on the sics thread and it's possible that an onSicsImageChanged
     * etc could be called after this function has been invoked, if the thread processing work is before
     * that point in the code path.
     */
    void deregisterImageObservation();
}
