package com.amazon.bueller.launcher.util;

import android.util.Log;

import com.amazon.bueller.sics.ImageManager;
import com.amazon.bueller.sics.ImageManagerObserver;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

/**
 * Tracks one image at a time: binds it to the ImageManager, and calls showImage or hideImage as
 * its readiness changes.
 */
public abstract class BuellerSicsObserver implements ImageManagerObserver {

    private IFileIdentifier mObservingImage;

    /**
     * Non-null only after showImage returned true for the current image; this lets repeated
     * refreshes skip redrawing.
     */
    private IFileIdentifier mLastShownImage;

    private final String TAG = BuellerSicsObserver.class.getSimpleName();

    protected final ImageManager mImageManager;

    public BuellerSicsObserver(ImageManager imageManager){
        mImageManager = imageManager;
    }

    public IFileIdentifier getObservingImageId(){
        return mObservingImage;
    }

    public ISicsImage getObservingImage(){
        return mImageManager.getSicsImage(mObservingImage);
    }

    /**
     * Passing null unbinds the current image and hides it; the same id again only refreshes, with
     * no rebind.
     */
    public void observeImageState(final IFileIdentifier image){
        // The old image is unbound before the field is replaced, so the manager never keeps
        // callbacks for an image this observer dropped.
        if(!sameImageId(mObservingImage, image)) {
            // The image we want to observe has changed.
            deregisterImageObservation();
            mObservingImage = image;

            if (mObservingImage != null) {
                mImageManager.bindImage(mObservingImage, this);
            }
        }

        // Refresh the image view
        refreshImageDisplay();
    }

    @Override
    public void deregisterImageObservation(){
        if(mObservingImage != null) {
            //If we need to deregister, unbind, then show the correct image
            mImageManager.unbindImage(mObservingImage, this);
            mObservingImage = null;
        }
        refreshImageDisplay();
    }

    @Override
    public void onSicsImageChanged(final ISicsImage image){
        // Stale callbacks for an image no longer observed are unbound here instead of being shown.
        if(!sameImageId(image.getFileIdentifier(), mObservingImage)){
            Log.w(TAG, "We received a callback for an image we don't know about...");
            mImageManager.unbindImage(image.getFileIdentifier(), this);
            return;
        }
        // Refresh the image view
        refreshImageDisplay(true, true);
    }

    @Override
    public void onSicsError(ISicsImage image){
        Log.w(TAG, "onSicsError");
    }

    @Override
    public void onImageEvicted(ISicsImage image){
        // Eviction always hides, even if the image still reports ready.
        refreshImageDisplay(false, false);
    }

    @Override
    public void refreshImageDisplay(){
        refreshImageDisplay(true, false);
    }

    /**
     * Actually refresh the image
     *
     * @param showIfReady   If the image is ready and we are attempting to show it, this variable
     *                      decides whether to actually show it
     */
    protected void refreshImageDisplay(final boolean showIfReady, final boolean forceDrawableRefresh){
        //Check whether we can display the image
        if(showIfReady && isDrawableReady()){
            //We should only be deciding to refresh if the image is known to be ready.
            if(forceDrawableRefresh || !sameImageId(mLastShownImage, mObservingImage)) {
                // Cleared before the attempt so that a failed showImage leaves no stale "shown"
                // record.
                mLastShownImage = null;
                if(showImage()){
                    mLastShownImage = mObservingImage;
                }
            }
        } else {
            hideImage();
            mLastShownImage = null;
        }
    }

    protected boolean sameImageId(IFileIdentifier imageId1, IFileIdentifier imageId2){
        // Null-safe equality: two nulls match, and a null never matches a non-null id.
        return imageId1 == imageId2 || imageId1 != null && imageId1.equals(imageId2);
    }

    public boolean isDrawableReady(){
        return isDrawableReady(mObservingImage);
    }

    public boolean isDrawableReady(IFileIdentifier image) {
        ISicsImage sicsImage = mImageManager.getSicsImage(image);
        // Ready only when current, pending and requested states are all Available and the image is
        // valid, so a load still in progress counts as not ready.
        return (sicsImage != null) &&
                sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Available &&
                sicsImage.getImageState(SicsOperationProgress.Pending) == SicsImageState.Available &&
                sicsImage.getImageState(SicsOperationProgress.Request) == SicsImageState.Available &&
                sicsImage.isValid();
    }

    protected boolean isImageAvailableAndValid(){
        return isDrawableReady(mObservingImage);
    }

    protected boolean isImageAvailableAndValid(IFileIdentifier image){
        return isDrawableReady(image);
    }

    /**
     * Show the desired image
     *
     * @return @true if successfully shown, @false otherwise
     */
    protected abstract boolean showImage();

    /**
     * Hide the desired image
     */
    protected abstract void hideImage();

}
