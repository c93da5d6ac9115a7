/*
 * Reveals cover images progressively from left to right across the region of interest, with each
 * draw driving the next step. Every onDraw runs updateLeftToRightLoadIndex, which counts the
 * consecutively loaded covers and raises a shared load index, either at once or through a delayed
 * SpillRunnable; canShowImage then allows only indices below that index. Adapter changes, pushes,
 * pops and onShow reset the index and may hold covers hidden until the visible ones load or
 * WaitForPopInRunnable times out. The view also owns a SICSCachingPolicy that is rebuilt when the
 * image manager changes, and it offers key events to the selected cover first.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;
import com.amazon.bueller.launcher.ui.list.OnCategoryChangeListener;
import com.amazon.bueller.launcher.ui.list.PagingView;
import com.amazon.bueller.launcher.ui.list.RegionOfInterest;
import com.amazon.bueller.launcher.ui.list.RegionOfInterestListener;
import com.amazon.bueller.launcher.util.ObjectCallback;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.bueller.sics.SICSCachingPolicy;

public class PagingCarouselView extends ImageCarouselView implements PagingView, RegionOfInterestListener,
                                                                     CoverLoadPolicy {
    /**
     * -1 means unset; only values of 0 or more reach the caching policy, both here and when
     * setImageManager rebuilds the policy.
     */
    private int                         mBufferImages                  = -1;
    private SICSCachingPolicy           mSics;
    /**
     * Remembered so that a policy created later by setImageManager starts in the last requested
     * enabled state.
     */
    private boolean                     mEnableSics                    = true;

    protected OnCategoryChangeListener  mCategoryChangeListener        = null;
    /**
     * Set true by a draw that finds every cover in the region loaded, and cleared again by each
     * adapter set, change, push or pop.
     */
    private boolean                     mAllImagesLoaded               = false;

    private final Handler               mHandler                       = new Handler();
    private boolean                     mShowLoadingTiles              = LauncherLibrarySettings
                                                                               .getInstance().getShowLoadingTiles();
    private boolean                     mLoadLeftToRight               = LauncherLibrarySettings.getInstance()
                                                                               .getLoadLeftToRight();
    private final SpillRunnable         mSpillRunnable                 = new SpillRunnable();
    private final WaitForPopInRunnable  mWaitForPopInRunnable          = new WaitForPopInRunnable();
    /**
     * Exclusive upper bound for showable covers when left-to-right loading is on; starting at 1
     * lets cover 0 show before any draw.
     */
    private int                         mLeftToRightLoadIndex          = 1;
    /**
     * Integer.MAX_VALUE means the consecutive-count test can never pass, so only a fully loaded
     * region or the timeout ends the wait.
     */
    private int                         mMinimumConsecutiveImages;
    private PopIn                       mPopIn                         = PopIn.NONE;

    private static final int            LEFT_TO_RIGHT_LOAD_DELAY_MS    = 100;
    /**
     * Delay after which WaitForPopInRunnable stops holding covers back and forces a redraw.
     */
    private static final int            POP_IN_DELAY_MS                = 500;                            ;

    public PagingCarouselView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mMinimumConsecutiveImages = Integer.MAX_VALUE;
        // Registering itself means a region change raises the load index to the region's lower
        // bound.
        addRegionOfInterestListener(this);
    }

    public PagingCarouselView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setSicsEnabled(final boolean enable) {
        mEnableSics = enable;
        // The policy exists only after setImageManager, so here just the flag is kept until then.
        if (mSics != null) {
            if (enable) {
                mSics.enable();
            }
            else {
                mSics.disable();
            }
        }
    }

    @Override
    public void onRegionOfInterestChanged(final int lower, final int upper) {
        // The index is only raised, never lowered; scrolling to region 10..16 with index 4 makes
        // it 10, so draws resume from the new region.
        increaseLeftToRightLoadIndex(lower);
    }

    private void invalidateAll() {
        final RegionOfInterest roi = getRegionOfInterest();
        invalidateChildrenInRange(roi.first, roi.second);
    }

    /**
     * Invalidates this view, then only the children whose index lies in both [from, to) and the
     * region; getChildView may give null for covers without a view.
     */
    private void invalidateChildrenInRange(final int from, final int to) {
        invalidate();
        final RegionOfInterest roi = getRegionOfInterest();
        for (int i = Math.max(roi.first, from), max = Math.min(roi.second, to); i < max; ++i) {
            final View child = getChildView(i);
            if (child != null) {
                child.invalidate();
            }
        }
    }

    public void setShowLoadingTiles(final boolean showLoadingTiles) {
        mShowLoadingTiles = showLoadingTiles;
        invalidateAll();
    }

    public void setLoadLeftToRight(final boolean loadLeftToRight) {
        mLoadLeftToRight = loadLeftToRight;
        invalidateAll();
    }

    @Override
    public boolean getShowLoadingTiles() {
        return mShowLoadingTiles;
    }

    @Override
    public boolean getLoadLeftToRight() {
        return mLoadLeftToRight;
    }

    @Override
    public boolean canShowImage(final int index) {
        // With load index 4, covers 0 to 3 may show and cover 4 may not; with left-to-right
        // loading off every index may show.
        return (mLoadLeftToRight ? (index < getLeftToRightLoadIndex()) : true);
    }

    /**
     * An index of 0 hides every cover, and cancelling both runnables stops a stale spill or
     * timeout from acting on the new content.
     */
    private void resetLeftToRightState(final PopIn popIn) {
        setLeftToRightLoadIndex(0);
        mPopIn = popIn;
        mSpillRunnable.disable();
        mWaitForPopInRunnable.disable();
    }

    private int getLeftToRightLoadIndex() {
        return mLeftToRightLoadIndex;
    }

    /**
     * Only the changed span is redrawn; a change from 3 to 6 invalidates children 3, 4 and 5 where
     * they lie in the region.
     */
    private void setLeftToRightLoadIndex(final int index) {
        if (mLeftToRightLoadIndex != index) {
            final int oldIndex = mLeftToRightLoadIndex;
            mLeftToRightLoadIndex = index;
            getRegionOfInterest();
            if (index > oldIndex) {
                invalidateChildrenInRange(oldIndex, index);
            }
            else {
                invalidateChildrenInRange(index, oldIndex);
            }
        }
    }

    private void increaseLeftToRightLoadIndex(final int index) {
        setLeftToRightLoadIndex(Math.max(index, getLeftToRightLoadIndex()));
    }

    /**
     * Counts from roi.first up to the first cover whose image is not loaded, treating other views
     * as loaded. For region 5..10 with cover 7 unloaded it returns 2, and an empty region returns
     * 0.
     */
    private int getConsecutiveImagesLoaded(final RegionOfInterest roi) {
        for (int i = roi.first; i < roi.second; ++i) {
            final View view = getChildView(i);
            if (view instanceof DecoratedCoverView) {
                final DecoratedCoverView coverView = (DecoratedCoverView) view;
                if (!coverView.isImageLoaded()) {
                    return (i - roi.first);
                }
            }
        }
        return (roi.second - roi.first);
    }

    public boolean getAllImagesLoaded() {
        return mAllImagesLoaded;
    }

    private void updateLeftToRightLoadIndex() {
        final RegionOfInterest roi = getRegionOfInterest();
        if (getConsecutiveImagesLoaded(roi) == (roi.second - roi.first)) {
            mAllImagesLoaded = true;
        }

        boolean popIn = false;
        // While waiting, covers pop in once the whole region or at least mMinimumConsecutiveImages
        // are loaded. Otherwise the first such draw starts the timer and returns, and later draws
        // return while it is pending. Once it has finished, this branch falls through with popIn
        // false, so loading goes on without pop-in.
        if (mPopIn == PopIn.HIDE_UNTIL_ALL_VISIBLE_OR_TIMEOUT) {
            final int numImagesLoaded = getConsecutiveImagesLoaded(roi);
            popIn =
                    ((numImagesLoaded == (roi.second - roi.first))
                            || (numImagesLoaded >= mMinimumConsecutiveImages));
            if (!popIn) {
                // not popping images in yet; post a delayed runnable to enable if it not already started
                if (mWaitForPopInRunnable.getStatus() == PopInRunnableStatus.INACTIVE) {
                    mWaitForPopInRunnable.post();
                    return;
                }
                else
                    if (mWaitForPopInRunnable.getStatus() == PopInRunnableStatus.PENDING) {
                        return;
                    }
            }
        }
        else
            if (mPopIn == PopIn.IMMEDIATE) {
                popIn = true;
            }

        // clear the pop in flag and associated runnable
        mPopIn = PopIn.NONE;
        mWaitForPopInRunnable.disable();

        // force the first image in the roi to load immediately
        increaseLeftToRightLoadIndex(roi.first + 1);

        int i = roi.first;
        boolean fastForward = isLongScrolling() || popIn;

        // if we're long scrolling, increase the index to the end of roi without spilling
        int max = fastForward ? roi.second : Math.min(getLeftToRightLoadIndex(), roi.second);
        for (; i < max; ++i) {
            final View view = getChildView(i);
            if (view instanceof DecoratedCoverView) {
                final DecoratedCoverView coverView = (DecoratedCoverView) view;
                if (!coverView.isImageLoaded()) {
                    break;
                }
            }
        }

        final int oldIndex = getLeftToRightLoadIndex();
        // Adding 1 also makes the first unloaded cover, or the one after the scanned span,
        // showable.
        final int newIndex = Math.max(oldIndex, i + 1);

        // if anything has loaded, increase the index and spill if appropriate
        if (oldIndex != newIndex) {
            // Without fast-forward each step waits 100 ms; the index change invalidates the view,
            // and the next draw schedules the following step.
            if (fastForward) {
                increaseLeftToRightLoadIndex(newIndex);
            }
            else {
                // not long scrolling; spill over to more covers after a short delay if we're not already spilling
                if (!mSpillRunnable.isPending()) {
                    // A pending spill is not re-posted, so frequent redraws cannot keep pushing
                    // its timer back.
                    mSpillRunnable.post(newIndex);
                }
            }
        }

        if (popIn) {
            // popping images in now; disable the pop in fade so that they show up immediately instead of fading in
            for (i = roi.first; i < roi.second; ++i) {
                final View view = getChildView(i);
                if (view instanceof DecoratedCoverView) {
                    final DecoratedCoverView coverView = (DecoratedCoverView) view;
                    coverView.disableFadeInAnim();
                }
            }
        }
    }

    public void setMinimumConsecutiveImages(final int minimumConsecutiveImages) {
        mMinimumConsecutiveImages = minimumConsecutiveImages;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Each draw re-evaluates progress, and every index change invalidates the view, which
        // keeps the reveal advancing until the region is done.
        updateLeftToRightLoadIndex();
    }

    @Override
    public void setAdapter(final CarouselAdapter adapter) {
        // A newly set adapter waits for pop-in, while an in-place change via onAdapterChanged
        // reveals covers immediately.
        resetLeftToRightState(PopIn.HIDE_UNTIL_ALL_VISIBLE_OR_TIMEOUT);
        mAllImagesLoaded = false;
        super.setAdapter(adapter);
    }

    @Override
    protected void onAdapterChanged() {
        resetLeftToRightState(PopIn.IMMEDIATE);
        mAllImagesLoaded = false;
        super.onAdapterChanged();
    }

    @Override
    public void setImageManager(final ImageManager imageManager) {
        // Setting the same manager again does nothing; otherwise the old policy is released and
        // the new one gets the stored buffer size and enabled state.
        if (imageManager != mImageManager) {
            super.setImageManager(imageManager);
            if (mSics != null) {
                mSics.release();
            }

            mSics = new SICSCachingPolicy(mImageManager, this);
            if (mBufferImages >= 0) {
                mSics.setNumBufferImages(mBufferImages);
            }
            setSicsEnabled(mEnableSics);
        }
    }

    @Override
    public void setOnCategoryChangeListener(final OnCategoryChangeListener listener) {
        mCategoryChangeListener = listener;
    }

    @Override
    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return mCategoryChangeListener;
    }

    @Override
    public void refreshImages() {
        // Walks every attached child, not just the region, then requests an update.
        for (int i = 0; i < getChildCount(); ++i) {
            final View view = getChildAt(i);
            if (view instanceof DecoratedCoverView) {
                final DecoratedCoverView coverView = (DecoratedCoverView) view;
                coverView.refreshImages();
            }
        }

        requestUpdate();
    }

    @Override
    public void loadImages() {
        super.loadImages();
        // Loading images switches caching on regardless of the earlier flag.
        setSicsEnabled(true);
    }

    @Override
    public void onShow() {
        super.onShow();
        setSicsEnabled(true);
        // Coming back on screen hides covers again until they pop in, so they are not revealed one
        // by one from stale state.
        resetLeftToRightState(PopIn.HIDE_UNTIL_ALL_VISIBLE_OR_TIMEOUT);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Caching is switched off while hidden and switched back on by onShow or loadImages.
        setSicsEnabled(false);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The selected cover gets the key first while the view is enabled; the carousel handles it
        // only if the cover does not consume it.
        boolean result = false;

        final View view = getSelectedView();
        if (view != null && isEnabled()) {
            result = view.onKeyDown(keyCode, event);
        }

        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean result = false;

        final View view = getSelectedView();
        if (view != null && isEnabled()) {
            result = view.onKeyUp(keyCode, event);
        }

        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public void pushAdapter(final CarouselAdapter adapter) {
        if (mCategoryChangeListener != null) {
            // The selected item's title is pushed before the new adapter takes over, so the
            // listener gets the title of the category being entered.
            final CoverItemProvider item = (CoverItemProvider) getSelectedItem();
            if (item != null) {
                mCategoryChangeListener.onCategoryChanged(pushTitle(item.getTitle()));
            }
        }
        mAllImagesLoaded = false;
        // A drilled-in level pops in once a default stack's worth of covers is loaded; popAdapter
        // restores Integer.MAX_VALUE, so only the full region or the timeout ends the wait there.
        setMinimumConsecutiveImages(DecoratedCoverView.getDefaultStackSize());
        resetLeftToRightState(PopIn.HIDE_UNTIL_ALL_VISIBLE_OR_TIMEOUT);
        super.pushAdapter(adapter);
    }

    @Override
    public CarouselAdapter popAdapter() {
        if (mCategoryChangeListener != null) {
            mCategoryChangeListener.onCategoryChanged(popTitle());
        }
        mAllImagesLoaded = false;
        setMinimumConsecutiveImages(Integer.MAX_VALUE);
        resetLeftToRightState(PopIn.HIDE_UNTIL_ALL_VISIBLE_OR_TIMEOUT);
        return super.popAdapter();
    }

    public void setNumBufferImages(final int num) {
        mBufferImages = num;
        if (mSics != null && mBufferImages >= 0) {
            mSics.setNumBufferImages(mBufferImages);
        }
    }

    @Override
    protected void restoreStack(final int[] stack) {
        // Replays a saved selection path one level at a time: on each stack-data-loaded callback
        // it selects the next position and, unless that is the last entry, clicks it and registers
        // itself again. For stack {2, 5} it selects 2, clicks, waits, then selects 5 and stops; an
        // empty stack selects nothing.
        final ObjectCallback<Void> restoreStackCallback = new ObjectCallback<Void>() {
            private final int[] mStack = stack;
            private int         mIndex = 0;

            @Override
            public void onCallback(final Void object) {
                if (mIndex < mStack.length) {
                    // set the cover selection to previous launch state
                    setSelection(mStack[mIndex]);
                    if (mIndex != (mStack.length - 1)) {
                        // emulate a click on the selected cover
                        getAdapter().onCarouselItemClicked(PagingCarouselView.this, getSelectedView(),
                                getSelectedItemPosition());
                        ++mIndex;
                        getAdapter().setOnStackDataLoadedCallback(this);
                    }
                }
            }
        };

        // set a callback to load next cover when the selected cover's stack data is loaded
        getAdapter().setOnStackDataLoadedCallback(restoreStackCallback);
    }

    private enum PopIn {
        NONE, HIDE_UNTIL_ALL_VISIBLE_OR_TIMEOUT, IMMEDIATE;
    }

    /**
     * FINISHED differs from INACTIVE so that a timed-out wait ends waiting instead of starting a
     * new timer.
     */
    private enum PopInRunnableStatus {
        INACTIVE, PENDING, FINISHED;
    }

    private class WaitForPopInRunnable implements Runnable {
        private PopInRunnableStatus mStatus = PopInRunnableStatus.INACTIVE;

        public PopInRunnableStatus getStatus() {
            return mStatus;
        }

        public void post() {
            // Cancelling any earlier posting first keeps only one timer queued.
            disable();
            mHandler.postDelayed(this, POP_IN_DELAY_MS);
            mStatus = PopInRunnableStatus.PENDING;
        }

        public void disable() {
            if (mStatus == PopInRunnableStatus.PENDING) {
                mHandler.removeCallbacks(this);
            }
            mStatus = PopInRunnableStatus.INACTIVE;
        }

        @Override
        public void run() {
            // The redraw lets the next onDraw see FINISHED and stop holding covers back.
            invalidateAll();
            mStatus = PopInRunnableStatus.FINISHED;
        }
    }

    /**
     * Raises the load index to a stored target after LEFT_TO_RIGHT_LOAD_DELAY_MS; posting again
     * replaces the target and restarts the delay.
     */
    private class SpillRunnable implements Runnable {
        private int      mIndex;
        private boolean  mIsPending = false;

        public void post(final int index) {
            disable();
            mHandler.postDelayed(this, LEFT_TO_RIGHT_LOAD_DELAY_MS);
            mIndex = index;
            mIsPending = true;
        }

        public boolean isPending() {
            return mIsPending;
        }

        public void disable() {
            if (mIsPending) {
                mHandler.removeCallbacks(this);
            }
            mIsPending = false;
        }

        @Override
        public void run() {
            increaseLeftToRightLoadIndex(mIndex);
            // Clearing the flag after the raise lets the next draw post the following spill step.
            mIsPending = false;
        }
    }
}
