package com.amazon.bueller.sics;

import android.widget.Adapter;
import android.widget.AdapterView;

import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.launcher.ui.list.PagingView;
import com.amazon.bueller.launcher.ui.list.RegionOfInterest;
import com.amazon.bueller.launcher.ui.list.RegionOfInterestListener;
import com.amazon.bueller.launcher.ui.list.handler.ItemListListener;
import com.amazon.bueller.launcher.util.Releasable;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.sics.IFileIdentifier;

/**
 * This class handles caching for SICS.  It listens for changes to the adapter backing the paging
 * view as well as changes to the regions of interest and calls the image manager to request images
 * be cached for various items in the paging view.
 */
public class SICSCachingPolicy implements RegionOfInterestListener, ItemListListener, Releasable {
    private static final String TAG = "SICSCachingPolicy";

    private final ImageManager mImageManager;
    private final PagingView mPagingView;
    /**
     * Number of extra items cached on each side of the region of interest; 5 with a region of 10
     * to 14 caches indexes 5 through 19.
     */
    private int mBufferImages = 5;
    private boolean mEnabled = true;

    /**
     * Public constructor for the class that requires the ImageManager to perform
     * caching and the PagingView to watch for changes to the adapter and regions
     * of interest.
     *
     * @param imageManager ImageManager handle to perform caching with
     * @param pagingView PagingView to get cover items in regions of interest from
     */
    public SICSCachingPolicy(ImageManager imageManager, PagingView pagingView) {
        mImageManager = imageManager;
        mPagingView = pagingView;

        mPagingView.addRegionOfInterestListener(this);
        mPagingView.addItemListListener(this);

        // Loads the current region right away instead of waiting for the first listener callback.
        update();
    }

    @Override
    public void release() {
        // Listeners added in the constructor are removed here; without this the paging view keeps
        // this object alive and keeps calling update.
        mPagingView.removeRegionOfInterestListener(this);
        mPagingView.removeItemListListener(this);
    }

    @Override
    public void onRegionOfInterestChanged(final int first, final int last) {
        update(first, last);
    }

    @Override
    public void onItemListChanged(AdapterView<?> adapterView) {
        update();
    }

    /**
     * Get the number of buffer images before and after the region of interest range
     * that are cached.
     *
     * @return the number of images
     */
    public int getNumBufferImages() {
        return mBufferImages;
    }

    /**
     * Set the number of buffer images to cache before and after the region of interest range.
     *
     * @param numImages the number of images
     */
    public void setNumBufferImages(int numImages) {
        mBufferImages = numImages;
        // A new buffer size takes effect at once rather than at the next scroll.
        update();
    }

    /**
     * Enable caching for the images
     */
    public void enable() {
        mEnabled = true;
        // Refreshes before update so images held while disabled are replaced before the current
        // region is loaded again.
        refresh();
        update();
    }

    /**
     * Disable caching for the images
     */
    public void disable() {
        // Only stops new loads; images already requested stay as they are.
        mEnabled = false;
    }

    /**
     * Check if caching is enabled or disabled
     * @return Is caching enabled?
     */
    public boolean isEnabled() {
        return mEnabled;
    }


    /**
     * Refresh - calls the image manager to refresh the images, this method is necessary because
     * while the adapter may have the same data, the sics cache may have a different one.  The reason
     * for this is that the adapter data is loaded very early, on resume, whereas the sics cache is
     * loaded just before modifications on resume.  During the timeframe where SICSCachingPolicy.update is called
     * it can conceivably be called in paused state, where ImageManager thinks it is actually in paused state.
     */
    public void refresh() {
        //refresh the view so that the image manager invalidates and replaces all of its images.
        mPagingView.refreshImages();
    }

    /**
     * Update the cache images with the current regions of interest
     */
    public void update() {

        //get the current regions of interest range - this is an invariant set of data so it doesn't
        //need to persist any data in this class because of the update flow from paging view.
        RegionOfInterest roi = mPagingView.getRegionOfInterest();
        // in this case - roi.first and second are indexes into live collection; in case of there not being data, it is -1, -1.
        update(roi.first, roi.second);
    }

    private void update(int first, int last) {
        if (!mEnabled) {
            return;
        }

        Adapter adapter = mPagingView.getAdapter();
        if (adapter == null) {
            return;
        }

        //Fix concurrent modification exception that may happen when accessing the adapter
        //in the middle of a highlight page switch.
        //this fix handles the case where the roi reported by pagingView has not been updated but calling update on this.
        int adapterCount = adapter.getCount();

        int min = 0;
        int max = 0;
        // Equal bounds, including -1 and -1 with no data, mean an empty region, and loadImages(0,
        // 0) then loads nothing.
        if (first != last) { // if nothing in roi, zero, zero
            min = first - mBufferImages;
            max = last + mBufferImages;
            // With wrap on, min can go negative and max can pass the count; loadImages maps those
            // indexes back into range.
            if (!mPagingView.getWrap()) {
                min = Math.max(0, min);
                max = Math.min(adapterCount, max);
            }
        }

        loadImages(min, max);
    }


    //this method doesn't access paging view RoI, so it isn't that picky about races.
    private void loadImages(int min, int max) {

        Adapter adapter = mPagingView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return;
        }

        final int count = adapter.getCount();
        // A reversed range comes from a wrapped region; adding count keeps the loop running
        // forward, for example min 8 and max 2 with count 10 loads 8 through 11, which map to 8,
        // 9, 0 and 1.
        if (min > max) max += count; // because we don't split the range in non-wrapping case, we need to compensate

        mImageManager.startTransaction("SICSCachingPolicy.loadImages()");

        //for each image index from the first to last adapter position
        for (int i = min; i < max; i++) {

            //handle mod of negative numbers
            int modSafeIndex = i % count;
            // Java's % keeps the sign of the dividend, so -2 % 10 is -2; adding count gives index
            // 8.
            if (modSafeIndex < 0) {
                modSafeIndex += count;
            }

            //get the cover item provider for our adapter position
            @SuppressWarnings("unchecked")
            CoverItemProvider<?> coverItemProvider = (CoverItemProvider) adapter.getItem(modSafeIndex);

            // Empty slots in the adapter are skipped.
            if (coverItemProvider == null) {
                continue;
            }

            //get the file identifier for this cover item
            IFileIdentifier fileIdentifier = Utils.getFileIdentifier(coverItemProvider, ImageManager.UrlParams.FOR_CAROUSEL);

            //cache the file locally
            mImageManager.loadImage(fileIdentifier);

        }

        // Every loadImage call above is committed as one batch.
        mImageManager.commitTransaction();
    }
}
