/*
 * Positions a carousel's items along one scroll axis ("u") around a selected item held at a fixed
 * target, and drives the scroll, scale, bump and flex-offset animations. Adapter changes rebuild
 * or patch the item list. Edge changes compute the selection target. Tap and long scrolls install
 * a scroll animation, and each drawItems call advances every animation, places the selected item
 * and then its neighbours outward, applies a shared offset, recycles views that fell out of range
 * and commits the new region of interest. Items, the pool of unused views and the region of
 * interest are shared by all these paths, so index changes must keep all three consistent.
 */
package com.amazon.bueller.launcher.ui.carousel;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.animation.AccelerateAndCoast;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.animation.Arrive;
import com.amazon.bueller.launcher.ui.animation.Decelerate;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.view.DecoratedCoverView;
import com.amazon.bueller.launcher.ui.list.RegionOfInterest;
import com.amazon.bueller.launcher.ui.list.RegionOfInterestListener;
import com.amazon.bueller.launcher.util.Releasable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Logic to align the selected item and position the remaining items around it.
 * 
 */
class CarouselScroller implements Releasable {
    private static final String TAG = CarouselScroller.class.getSimpleName();
    private static final boolean DEBUG_DRAW = false;
    private static final CarouselView.Orientation DEBUG_DRAW_ORIENTATION = CarouselView.Orientation.HORIZONTAL;

    /**
     * Owning view, used for resources, selection notification, focus and visibility state, child
     * padding, orientation and removing views.
     */
    private final CarouselView<?> mCarousel;
    /**
     * Optional; when set, drawItems passes the left-alignment drift offset through it, and
     * isAnimating also reports its animation.
     */
    CarouselView.AlignmentAdjuster mAlignmentAdjuster;

    /**
     * Controls the bump played when tapping before the first item; CHECK_LEFT_GOES_BACK enables it
     * only when the launcher settings say navigating left does not mean back. The bump past the
     * last item does not depend on this.
     */
    public enum BumpAtStart {
        ON, OFF, CHECK_LEFT_GOES_BACK
    };

    // one-dimensional scrolling
    private int mU0 = 0; // first usable edge
    private int mU1 = 0; // last usable edge
    /**
     * Cross-axis edges; every item is positioned to span mV0..mV1.
     */
    private int mV0 = 0; // carousel view edge
    private int mV1 = 0; // carousel view edge

    /**
     * One CarouselItem per adapter position, so list index equals adapter position; only items
     * inside the region of interest hold views.
     */
    private final List<CarouselItem> mItems = new ArrayList<CarouselItem>(); // children of
                                                                             // pseudo-viewgroup
    private final Queue<View> mUnusedViews = new ArrayDeque<View>();
    /**
     * Half-open range [first, second) of item indices that currently hold views; drawItems
     * rebuilds it inside a transaction each frame.
     */
    private final RegionOfInterest mRegionOfInterest = new RegionOfInterest();

    // selected item alignment
    private int mSelectedIndex = 0;
    /**
     * The u coordinate where the selected item's anchor comes to rest, computed in setEdges.
     */
    private int mSelectionTarget = 0;
    /**
     * Alignment constant handed to placeItem for the selected item.
     */
    private int mSelectionAlign = 0;
    /**
     * Current u of the selected item's anchor; scroll deltas move it and resetScroll snaps it back
     * to mSelectionTarget.
     */
    private float mSelectionCursor = 0;
    /**
     * Fraction along u about which the selected item scales: 0 is its low edge, 0.5 its centre.
     */
    private float mSelectionScaleOrigin = 0;
    private float mSelectionFloat = 0; // mScrollIndex plus the fractional scroll progress

    // smooth scrolling
    private boolean mIsFocused = false;
    private boolean mUpdateItems = false; // replaces recycled reps with new data
    /**
     * Scalar position animation; updateScroll turns the change in its value between frames into
     * cursor movement.
     */
    private Animation mScrollAnim = null;
    /**
     * Anchor position of the item at mScrollIndex, compared with the target to detect when the
     * scroll has passed that item.
     */
    private float mScrollCursor = 0;
    /**
     * Item the moving scroll is currently passing; during a tap scroll it catches up with
     * mSelectedIndex.
     */
    private int mScrollIndex = 0;
    /**
     * Sign of the last nonzero scroll delta: -1, 1, or 0 when at rest.
     */
    private int mScrollDirection = 0;
    /**
     * Animation value from the previous frame, so the next update yields a per-frame delta.
     */
    private float mScrollPosition = 0;

    /**
     * Distance from the target to the scroll cursor at the moment the scroll index last advanced;
     * it is the denominator for selectAmount and the flex interpolation.
     */
    private float mScrollDistance = 0;
    /**
     * True only during the drawItems pass in which the scroll index advanced without a direction
     * change; cleared at the end of drawItems.
     */
    private boolean mScrollStarted = false;
    private boolean mLongScrolling = false;
    /**
     * While set, updateFlexOffset blends from mFlexInterpStart to mFlexInterpEnd as the scroll
     * covers mScrollDistance instead of computing a fresh offset.
     */
    private boolean mFlexInterp = false;
    private float mFlexInterpStart = 0;
    private float mFlexInterpEnd = 0;
    /**
     * Last flex offset computed by drawItems, without the bump added.
     */
    private float mFlexOffset = 0;

    // temporaries for draw calls
    private final float[] mStartCursor = new float[2];
    /**
     * Items before the selected one scale about their high edge (1) and items after about their
     * low edge (0), so each scales toward the selected item.
     */
    private final float[] mScaleOrigin = new float[2];

    // scale and selection
    private boolean mScaleSelection = false;
    /**
     * One-shot flag set by skipScaleAnim; updateScale clears it on every call, so it only
     * suppresses the animation for the next focus change seen.
     */
    private boolean mSkipScaleAnim = false;
    private Animation mScaleAnim = null;

    /**
     * Its value is added to the flex offset for one frame only, so a bump shifts every item
     * temporarily without changing stored positions.
     */
    private Animation mBumpAnim = null;

    // carousel attributes
    float mSpacing = 20f;
    float mSelectedItemSpacing = mSpacing;
    boolean mConstantSpacing = false;
    boolean mNoRecycle = false;
    boolean mIgnoreWindowFocusForScale = false;
    float mSelectedItemScale = 1.0f;
    /**
     * Default comes from a resource value rather than a field initializer; see the constructor.
     */
    float mUnselectedItemScale;
    SelectionAlignment mSelectionAlignment = SelectionAlignment.LEFT;
    float mSelectionOffset = 0f;
    float mTapScrollDuration = 0.25f;
    float mLongScrollSpeed = 700f;
    float mLongScrollTransitionDuration = 1.2f; // approximately how long it takes from stand-still
                                                // to target max speed
    float mUnselectedFlexPaddingStart = 0;
    float mUnselectedFlexPaddingEnd = 0;
    float mSelectedFlexPaddingStart = 0;
    float mSelectedFlexPaddingEnd = 0;
    /**
     * Cross-axis scale origin fraction passed to every scaleView call.
     */
    float mVScaleOrigin = 0.5f;
    /**
     * Disables the drift offset that drawItems applies to a left-aligned selected item.
     */
    boolean mKeepLeftAligned = false;
    BumpAtStart mBumpAtStart = BumpAtStart.OFF;

    /**
     * Each attribute falls back to the field's current value. selected_item_spacing falls back to
     * the spacing just read, so leaving it unset makes both spacings equal. The unselected scale's
     * default is read from a resource value with TypedValue.getFloat, which needs that value to be
     * float-typed.
     */
    public CarouselScroller(CarouselView<?> owner, TypedArray attr) {
        mCarousel = owner;
        mSpacing = attr.getDimension(
                R.styleable.CarouselView_spacing,
                mSpacing);
        mSelectedItemSpacing = attr.getDimension(
                R.styleable.CarouselView_selected_item_spacing,
                mSpacing);
        mConstantSpacing = attr.getBoolean(
                R.styleable.CarouselView_constant_spacing, mConstantSpacing);
        mNoRecycle = attr.getBoolean(R.styleable.CarouselView_no_recycle, mNoRecycle);
        mIgnoreWindowFocusForScale = attr.getBoolean(
                R.styleable.CarouselView_ignore_focus_scale,
                mIgnoreWindowFocusForScale);
        mSelectedItemScale = attr.getFloat(
                R.styleable.CarouselView_selected_item_scale, mSelectedItemScale);
        TypedValue outValue = new TypedValue();
        mCarousel.getResources().getValue(R.string.carousel_unselected_item_scale, outValue, true);
        float defaultUnselectedScale = outValue.getFloat();
        mUnselectedItemScale = attr.getFloat(
                R.styleable.CarouselView_unselected_item_scale, defaultUnselectedScale);
        mTapScrollDuration = attr.getFloat(
                R.styleable.CarouselView_tap_scroll_duration, mTapScrollDuration);
        mLongScrollSpeed = attr.getFloat(
                R.styleable.CarouselView_long_scroll_speed, mLongScrollSpeed);
        mLongScrollTransitionDuration = attr.getFloat(
                R.styleable.CarouselView_long_scroll_transition_duration,
                mLongScrollTransitionDuration);
        mUnselectedFlexPaddingStart = attr.getDimension(
                R.styleable.CarouselView_flex_padding_start_unselected,
                mUnselectedFlexPaddingStart);
        mUnselectedFlexPaddingEnd = attr.getDimension(
                R.styleable.CarouselView_flex_padding_end_unselected,
                mUnselectedFlexPaddingEnd);
        mSelectedFlexPaddingStart = attr.getDimension(
                R.styleable.CarouselView_flex_padding_start_selected,
                mSelectedFlexPaddingStart);
        mSelectedFlexPaddingEnd = attr.getDimension(
                R.styleable.CarouselView_flex_padding_end_selected,
                mSelectedFlexPaddingEnd);
        mVScaleOrigin = attr.getFloat(
                R.styleable.CarouselView_v_scale_origin,
                mVScaleOrigin);
        // The integer attribute is used as an ordinal, so it must be 0 (LEFT), 1 (CENTER) or 2
        // (FLEX); any other value makes the array index throw.
        mSelectionAlignment = SelectionAlignment.values()[attr.getInteger(
                R.styleable.CarouselView_selection_alignment,
                mSelectionAlignment.ordinal())];
        mSelectionOffset = attr.getDimension(
                R.styleable.CarouselView_selection_offset, mSelectionOffset);
        mKeepLeftAligned = attr.getBoolean(
                R.styleable.CarouselView_keep_left_aligned, mKeepLeftAligned);
        // "true" selects ON and "check_left_goes_back" selects CHECK_LEFT_GOES_BACK. Any other
        // string logs a warning and sets OFF, and a missing attribute keeps OFF.
        String enableBumpAtStart = attr
                .getString(R.styleable.CarouselView_enable_bump_at_start);
        if (enableBumpAtStart != null) {
            if (enableBumpAtStart.equals("true")) {
                mBumpAtStart = BumpAtStart.ON;
            } else if (enableBumpAtStart.equals("check_left_goes_back")) {
                mBumpAtStart = BumpAtStart.CHECK_LEFT_GOES_BACK;
            } else {
                Log.w(TAG, "Unknown enable_bump_at_start carousel attribute value: "
                        + enableBumpAtStart
                        + ". Acceptable values are true, false, and check_left_goes_back");
                mBumpAtStart = BumpAtStart.OFF;
            }

        }
    }

    /**
     * Stops all three animations but leaves the items, views, cursors and any flex interpolation
     * untouched.
     */
    public void clear() {
        if (mScrollAnim != null)
            releaseScrollAnimation();
        if (mScaleAnim != null) {
            mScaleAnim.release();
            mScaleAnim = null;
        }
        if (mBumpAnim != null)
            releaseBumpAnimation();
    }

    /**
     * Clamps into the item range: with 5 items, 7 becomes 4 and -2 becomes 0. An empty list also
     * yields 0 because the max is applied last. The clamped index is pushed to the carousel.
     */
    public void setSelection(int index) {
        mSelectedIndex = Math.max(0, Math.min(mItems.size() - 1, index));
        mCarousel.setSelection(mSelectedIndex);
    }

    public View getSelectedView() {
        return getViewByIndex(mSelectedIndex);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public float getSelectionFloat() {
        return mSelectionFloat;
    }

    /**
     * Returns null both for out-of-range indices and for items that currently hold no view.
     */
    public View getViewByIndex(int index) {
        return ((index >= 0 && index < mItems.size()) ? mItems.get(index).getView() : null);
    }

    /**
     * Returns the region's views to the pool but leaves the region bounds unchanged; callers reset
     * or rebuild the region afterwards.
     */
    private void recycleAllViews() {
        for (int i = mRegionOfInterest.first; i < mRegionOfInterest.second; ++i) {
            mItems.get(i).recycleView(mUnusedViews);
        }
    }

    /**
     * The other scroller's region views go to its own pool first, and then that whole pool moves
     * into this one, leaving the other scroller with no spare views.
     */
    public void claimViews(CarouselScroller scroller) {
        scroller.recycleAllViews();
        mUnusedViews.addAll(scroller.mUnusedViews);
        scroller.mUnusedViews.clear();
    }

    public boolean isItemInRegionOfInterest(int position) {
        return (position >= mRegionOfInterest.first && position < mRegionOfInterest.second);
    }

    /**
     * Only items inside the region hold views that can be rebound; false tells the caller nothing
     * was refreshed.
     */
    public boolean updateItem(int position) {
        if (!isItemInRegionOfInterest(position)) {
            return false;
        }
        mItems.get(position).updateView(position);
        return true;
    }

    /**
     * The region is clamped first because items may have been removed since the last layout. The
     * flag makes the next drawItems rebind every item it lays out.
     */
    public void updateVisibleItems() {
        mUpdateItems = true;
        mRegionOfInterest.clamp(mItems.size());
        for (int i = mRegionOfInterest.first; i < mRegionOfInterest.second; ++i) {
            mItems.get(i).updateView(i);
        }
    }

    /**
     * Unlike getViewByIndex, an out-of-range index throws IndexOutOfBoundsException from the list.
     */
    public View getChildView(int adapterIndex) {
        return mItems.get(adapterIndex).getView();
    }

    /**
     * Maps the rectangle onto scroll and cross axes by orientation, then recomputes the target.
     * Shifting both cursors by the change in target keeps any scroll in progress at the same
     * relative place: with LEFT alignment and offset 10, moving left from 0 to 40 moves the target
     * from 10 to 50 and both cursors by 40.
     */
    public void setEdges(int left, int top, int right, int bottom) {
        mU0 = (mCarousel.isHorizontal() ? left : top);
        mU1 = (mCarousel.isHorizontal() ? right : bottom);
        mV0 = (!mCarousel.isHorizontal() ? left : top);
        mV1 = (!mCarousel.isHorizontal() ? right : bottom);

        int prevTarget = mSelectionTarget;
        mSelectionTarget = mU0;
        switch (mSelectionAlignment) {
            case LEFT:
                mSelectionTarget = (int) (mU0 + mSelectionOffset);
                mSelectionScaleOrigin = 0.0f;
                // ALIGN_RIGHT makes the selected item extend toward higher u, starting from the
                // target.
                mSelectionAlign = CarouselScroller.ALIGN_RIGHT;
                break;
            case CENTER:
            case FLEX:
                // CENTER and FLEX target the middle of the usable span plus the offset.
                mSelectionTarget = (int) ((mU0 + mU1) / 2 + mSelectionOffset);
                mSelectionScaleOrigin = 0.5f;
                mSelectionAlign = CarouselScroller.ALIGN_CENTER;
                break;
        }
        mSelectionCursor += (mSelectionTarget - prevTarget);
        mScrollCursor += (mSelectionTarget - prevTarget);
    }

    /**
     * Zeroing the selection before onAdapterChanged means the new list's clamp starts from the
     * first item instead of the old index.
     */
    public void setAdapter(CarouselAdapter adapter, boolean recycleViews) {
        mSelectedIndex = 0;
        onAdapterChanged(adapter, recycleViews);
        setSelection(0);
        snapScroll();
    }

    /**
     * Views must be recycled before the list is cleared, because recycleAllViews walks the
     * region's items. The region is reset to empty, so drawItems rebuilds it from scratch. The old
     * selected index is then clamped to the new count, and the scroll state snaps to rest.
     */
    public void onAdapterChanged(CarouselAdapter adapter, boolean recycleViews) {
        // Keep a reference to existing views for recycling
        if (recycleViews) {
            recycleAllViews();
        } else {
            mUnusedViews.clear();
        }
        // Clear views, pools and all current adapter items
        mItems.clear();
        mCarousel.removeAllViewsInLayout();
        mRegionOfInterest.first = 0;
        mRegionOfInterest.second = 0;
        // Create new adapter items with the count
        if (adapter != null) {
            for (int j = 0; j < adapter.getCount(); ++j) {
                mItems.add(new CarouselItem(mCarousel, adapter, j, mSelectedItemScale,
                        mUnselectedItemScale));
            }
        }
        setSelection(mSelectedIndex);
        snapScroll();
    }

    /**
     * Inserting shifts every later index up by one. The selection and scroll index move up when
     * they are at or after the insertion point, capped at the last item. For the region, inserting
     * at 5 into [3,8) gives [3,9), while inserting at 2 gives [4,9). The new item gets a view only
     * when a later drawItems lays it out.
     */
    public void handleItemAdded(CarouselAdapter adapter, int position) {
        mItems.add(position, new CarouselItem(mCarousel, adapter, position, mSelectedItemScale,
                mUnselectedItemScale));
        if (mSelectedIndex >= position) {
            mSelectedIndex = Math.min(mItems.size() - 1, mSelectedIndex + 1);
            setSelection(mSelectedIndex);
        }
        if (mScrollIndex >= position) {
            mScrollIndex = Math.min(mItems.size() - 1, mScrollIndex + 1);
        }
        if (mRegionOfInterest.second >= position) {
            ++mRegionOfInterest.second;
            if (mRegionOfInterest.first >= position) {
                ++mRegionOfInterest.first;
            }
        }
        mRegionOfInterest.clamp(mItems.size());
    }

    /**
     * Positions outside the list are ignored. The item's view returns to the pool before the item
     * is dropped. Removing index 2 from region [3,8) gives [2,7), and removing 5 gives [3,7). A
     * selection at or after the position moves down one but never below 0, so removing the
     * selected item 4 selects 3.
     */
    public void handleItemRemoved(int position) {
        if (position < 0 || position > mItems.size() - 1) {
            return;
        }
        CarouselItem removeItem = mItems.get(position);
        View view = removeItem.getView();
        if (view != null) {
            removeItem.recycleView(mUnusedViews);
        }
        mItems.remove(position);
        // Adjust current selection
        if (mSelectedIndex >= position) {
            mSelectedIndex = Math.max(0, mSelectedIndex - 1);
            setSelection(mSelectedIndex);
        }
        if (mScrollIndex >= position) {
            mScrollIndex = Math.max(0, mScrollIndex - 1);
        }
        if (position <= mRegionOfInterest.second) {
            mRegionOfInterest.second = Math.max(0, mRegionOfInterest.second - 1);
            if (position <= mRegionOfInterest.first) {
                mRegionOfInterest.first = Math.max(0, mRegionOfInterest.first - 1);
            }
        }
        mRegionOfInterest.clamp(mItems.size());
    }

    /**
     * Rebuilds the items from the carousel's current adapter, keeping existing views for reuse.
     */
    public void handleAdapterCleared() {
        setAdapter(mCarousel.getAdapter(), true);
    }

    /**
     * Reports true while any scroll, scale or bump animation exists, while a flex interpolation is
     * running, or while the alignment adjuster animates.
     */
    public boolean isAnimating() {
        return mScrollAnim != null || mScaleAnim != null || mBumpAnim != null || mFlexInterp
                || ((mAlignmentAdjuster != null) && mAlignmentAdjuster.isAnimating());
    }

    public boolean isLongScrolling() {
        return mLongScrolling;
    }

    /**
     * Puts the scroll at rest on the selected item: the scroll index catches up, the direction
     * clears and both cursors snap to the target.
     */
    private void resetScroll() {
        releaseScrollAnimation();
        mScrollIndex = mSelectedIndex;
        mScrollDirection = 0;
        mScrollCursor = mSelectionTarget;
        mSelectionCursor = mSelectionTarget;

        // This is a good time to set focused animation flag in DecoratedCover view
        View selectedView = getSelectedView();
        if (selectedView instanceof DecoratedCoverView) {
            ((DecoratedCoverView) selectedView).playFocusedAnimation();
        }
    }

    /**
     * Matches how the selected item is anchored at the target: by its centre for CENTER and FLEX,
     * and by its low edge for LEFT.
     */
    private float getCursorTarget(CarouselItem item) {
        switch (mSelectionAlignment) {
            case CENTER:
            case FLEX:
                return item.getCenter();
            default:
                return item.getU0();
        }
    }

    public void snapScroll() {
        resetScroll();
        drawItems();
    }

    /**
     * Returns false for an empty list or when an end blocks the move without a bump. A bump past
     * the last item always plays, while one before the first item needs bumpEnabled. A bump
     * already running also blocks a new one, so the tap returns false. The bump speed is half the
     * selected item's scaled size per tap duration: size 200 over 0.25 s gives 800. The bump
     * starts and ends at 0, with negative speed past the end and positive before the start.
     */
    public boolean tapScroll(int direction) {
        boolean validScroll = true;
        if (mItems.isEmpty()) {
            validScroll = false;
        } else {
            int nextIndex = mSelectedIndex + direction;
            if (nextIndex < 0 || nextIndex > mItems.size() - 1) {
                boolean bumpEnabled;
                if (mBumpAtStart == BumpAtStart.ON
                        || (mBumpAtStart == BumpAtStart.CHECK_LEFT_GOES_BACK && !LauncherLibrarySettings
                                .getInstance().getNavLeftBehaviorIsBack())) {
                    bumpEnabled = true;
                } else {
                    bumpEnabled = false;
                }
                if (nextIndex > mItems.size() - 1 && mBumpAnim == null) {
                    float bumpSpeed = mItems.get(mSelectedIndex).getScaledSize() * 0.5f
                            / mTapScrollDuration;
                    mBumpAnim = Arrive.transition(mTapScrollDuration, 0, 0, -bumpSpeed, mBumpAnim);
                } else if ((nextIndex < 0) && bumpEnabled && mBumpAnim == null) {
                    float bumpSpeed = mItems.get(mSelectedIndex).getScaledSize() * 0.5f
                            / mTapScrollDuration;
                    mBumpAnim = Arrive.transition(mTapScrollDuration, 0, 0, bumpSpeed, mBumpAnim);
                } else {
                    validScroll = false;
                }
            } else {
                // The selection moves at once. Its cursor jumps to where the new item currently
                // sits, and the animation carries the gap dp back to the target. With LEFT
                // alignment, target 100 and the next item's low edge at 340, dp is 240.
                // updateScroll subtracts the animation's progress each frame, so the cursor ends
                // at 100.
                setSelection(nextIndex);
                mSelectionCursor = getCursorTarget(mItems.get(mSelectedIndex));
                float dp = mSelectionCursor - mSelectionTarget;
                mScrollAnim = Arrive.transition(mTapScrollDuration, 0, dp, mScrollAnim);
                // Recording the first value makes later frames consume only the change since now.
                mScrollPosition = mScrollAnim.update();

                // This is a good time to notify DecoratedCover view that the focused animation has
                // ended
                View selectedView = getSelectedView();
                if (selectedView instanceof DecoratedCoverView) {
                    ((DecoratedCoverView) selectedView).stopFocusedAnimation();
                }
            }
        }
        return validScroll;
    }

    /**
     * Ignored when the neighbour in that direction does not exist. The old animation is released
     * first, so the new one is built with no previous animation. A speed of 700 in direction -1
     * gives an initial velocity of -700. The selection itself advances in updateScroll as items
     * pass the target.
     */
    public void longScroll(int direction) {
        int nextIndex = mSelectedIndex + direction;
        if (nextIndex < 0 || nextIndex > mItems.size() - 1) {
            return;
        }
        float v0 = mLongScrollSpeed * direction;
        releaseScrollAnimation();
        mScrollAnim = AccelerateAndCoast.transition(mLongScrollTransitionDuration, v0, mScrollAnim);
        mScrollPosition = mScrollAnim.update();
        mLongScrolling = true;
    }

    /**
     * dp is the distance still left between the selected cursor and the target. A deceleration is
     * used when it fits within the tap duration; otherwise an Arrive covers dp in exactly the tap
     * duration. Ignored when no long scroll is active.
     */
    public void endLongScroll() {
        if (mLongScrolling) {
            float dp = mSelectionCursor - mSelectionTarget;
            Decelerate decel = Decelerate.transition(0, dp, mScrollAnim);
            if (decel.getDuration() <= mTapScrollDuration) {
                releaseScrollAnimation();
                mScrollAnim = decel;
            } else {
                mScrollAnim = Arrive.transition(mTapScrollDuration, 0, dp, mScrollAnim, mScrollAnim);
            }
            mScrollPosition = mScrollAnim.update();
            mLongScrolling = false;
        }
    }

    private void releaseScrollAnimation() {
        if (mScrollAnim != null) {
            mScrollAnim.release();
            mScrollAnim = null;
        }
    }

    private void releaseBumpAnimation() {
        if (mBumpAnim != null) {
            mBumpAnim.release();
            mBumpAnim = null;
        }
    }

    @Override
    public void release() {
        // Refreshes the focus state before the animations and the region's items are released; the
        // scale animation is released here only if it has completed.
        updateScale();
        releaseScrollAnimation();
        releaseBumpAnimation();
        for (int i = mRegionOfInterest.first; i < mRegionOfInterest.second; ++i) {
            mItems.get(i).release();
        }
    }

    // ... Selection alignment ..............................................

    static final int ALIGN_LEFT = -1;
    static final int ALIGN_CENTER = 0;
    static final int ALIGN_RIGHT = 1;

    /**
     * When a scale animation is running, the new one starts from its current value, so reversing
     * focus mid-animation does not jump.
     */
    private void animateScale(float a0, float a1) {
        a0 = (mScaleAnim != null ? mScaleAnim.update() : a0);
        mScaleAnim = Arrive.transition(mTapScrollDuration, a0, a1, mScaleAnim, mScaleAnim);
    }

    /**
     * A running scale animation is stopped, so updateScale returns the steady scale. Otherwise the
     * next focus change that updateScale sees is applied without animating.
     */
    public void skipScaleAnim() {
        if (mScaleAnim != null) {
            mScaleAnim.release();
            mScaleAnim = null;
        } else {
            mSkipScaleAnim = true;
        }
    }

    /**
     * Turns an anchor cursor into a span of the measured size. ALIGN_LEFT with size 200, padding1
     * 10 and cursor 500 gives [310, 510], so the content ends at the cursor. ALIGN_RIGHT with
     * padding0 10 gives [490, 690], so the content starts at the cursor. ALIGN_CENTER truncates
     * each half: size 201 gives [cursor-100, cursor+100].
     */
    private void placeItem(CarouselItem item, int cursor, int align) {
        int u0 = 0;
        int u1 = 0;
        int sz = item.getMeasuredUSize();
        switch (align) {
            case ALIGN_LEFT:
                int pad = (int) item.getPadding1();
                u0 = cursor - sz + pad;
                u1 = cursor + pad;
                break;
            case ALIGN_CENTER:
                u0 = cursor - (int) (sz * 0.5f);
                u1 = cursor + (int) (sz * 0.5f);
                break;
            case ALIGN_RIGHT:
                pad = (int) item.getPadding0();
                u0 = cursor - pad;
                u1 = cursor + sz - pad;
                break;
        }
        item.positionView(u0, u1, mV0, mV1);
    }

    // ... Drawing items ....................................................

    private float updateScroll() {
        float selectAmount = 0;
        if (mScrollAnim != null) {
            float p = mScrollAnim.update();
            float dp = p - mScrollPosition;
            // Both cursors move against the animation's delta, so a positive dp moves items toward
            // lower u.
            mScrollCursor -= dp;
            mSelectionCursor -= dp;
            mScrollPosition = p;

            // When a change in user initiated scroll direction occurs, the position
            // interpolation needs to be calculated differently.
            boolean userDirectionChange = false;
            if (dp != 0) {
                int newDirection = (dp < 0 ? -1 : 1);
                userDirectionChange = (mScrollDirection != 0) && (mScrollDirection != newDirection);
                mScrollDirection = newDirection;
            }

            // The scroll index advances only during a long scroll or while it lags the selection,
            // and only once the scroll cursor has crossed the target in the direction of motion,
            // stopping at the list ends.
            if (mScrollAnim.isComplete()) {
                resetScroll();
            } else if ((mLongScrolling || mScrollIndex != mSelectedIndex)
            // Scrolling backwards
                    && ((mScrollDirection < 0 && mScrollCursor > mSelectionTarget
                            && mScrollIndex > 0)
                    // Scrolling forwards
                    || (mScrollDirection > 0 && mScrollCursor < mSelectionTarget && mScrollIndex < mItems
                            .size() - 1))) {
                mScrollIndex += mScrollDirection;
                // Item positions come from the previous layout, so this frame's delta, already
                // applied to the other cursors, is subtracted here too.
                mScrollCursor = getCursorTarget(mItems.get(mScrollIndex)) - dp;
                if (userDirectionChange) {
                    // On a reversal the distance and flex endpoints are flipped instead of
                    // recomputed, so the progress and any interpolation run back the way they
                    // came.
                    mScrollDistance = -mScrollDistance;
                    p = mFlexInterpEnd;
                    mFlexInterpEnd = mFlexInterpStart;
                    mFlexInterpStart = p;
                } else {
                    mScrollDistance = (mScrollCursor - mSelectionTarget);
                    mScrollStarted = true;
                    mFlexInterp = false;
                }

                // During a long scroll the selection follows every item that passes the target.
                // Reaching either end of the list switches to a deceleration into that item.
                if (mLongScrolling) {
                    setSelection(mScrollIndex);
                    mSelectionCursor = mScrollCursor;
                    if (mSelectedIndex == 0 || mSelectedIndex == mItems.size() - 1) {
                        endLongScroll();
                    }
                }
            }

            selectAmount = (mScrollDistance == 0 ? 0 : mScrollDirection
                    * (mSelectionTarget - mScrollCursor) / mScrollDistance);
        }
        return selectAmount;
    }

    /**
     * The carousel counts as focused when it is entered, has focus and, unless ignored, its window
     * has focus. On a change, the scale animates from the opposite steady scale unless the
     * carousel is hidden or the skip flag is set. The returned value is the animated scale or,
     * with no animation, the steady scale for the current state.
     */
    private float updateScale() {
        mIsFocused = mCarousel.isEntered() && mCarousel.isFocused()
                && (mIgnoreWindowFocusForScale || mCarousel.hasWindowFocus());
        if (mScaleSelection != mIsFocused) {
            if (mCarousel.isShown() && !mSkipScaleAnim) {
                float prevScaleSelection = mIsFocused ? mUnselectedItemScale
                        : mSelectedItemScale;
                animateScale(prevScaleSelection, mIsFocused ? mSelectedItemScale
                        : mUnselectedItemScale);
            }
            mScaleSelection = mIsFocused;
        }
        mSkipScaleAnim = false;

        float scaleSelection = mScaleSelection ? mSelectedItemScale : mUnselectedItemScale;
        if (mScaleAnim != null) {
            scaleSelection = mScaleAnim.update();
            if (mScaleAnim.isComplete()) {
                mScaleAnim.release();
                mScaleAnim = null;
            }
        }

        return scaleSelection;
    }

    /**
     * Returns the offset for zero progress. On the frame the scroll index advanced,
     * mScrollDistance equals the cursor's distance from the target, so the interpolation is 0 and
     * fstart is returned.
     */
    private float startFlexInterp(float fstart, float fend) {
        mFlexInterp = true;
        mFlexInterpStart = fstart;
        mFlexInterpEnd = fend;
        return updateFlexOffset(0, 0);
    }

    /**
     * Low flex boundary: the usable edge moved out by the child padding, then in by flex padding
     * blended from unselected to selected. With mU0 100, padding 20, selected padding 40,
     * unselected padding 0 and selectAmount 0.5, the boundary is 100.
     */
    private float getFlexU0(float selectAmount) {
        Rect padding = mCarousel.getChildPadding();
        return mU0 - (mCarousel.isHorizontal() ? padding.left : padding.top)
                + mSelectedFlexPaddingStart * selectAmount
                + (1 - selectAmount) * mUnselectedFlexPaddingStart;
    }

    /**
     * Mirror of getFlexU0 for the high boundary, with the flex padding subtracted.
     */
    private float getFlexU1(float selectAmount) {
        Rect padding = mCarousel.getChildPadding();
        return mU1 + (mCarousel.isHorizontal() ? padding.right : padding.bottom)
                - (mSelectedFlexPaddingEnd * selectAmount + (1 - selectAmount)
                        * mUnselectedFlexPaddingEnd);
    }

    /**
     * Returns the shift applied to every laid-out item so the list's ends sit against the flex
     * boundaries. An end is considered only when the laid-out range reaches it and its item holds
     * a view. Subtracting mScrollDistance from an edge predicts where it lands once the current
     * scroll finishes. When that prediction changes which case applies, an interpolation is
     * started instead of a jump.
     */
    private float updateFlexOffset(int firstIndex, int lastIndex) {
        if (mFlexInterp) {
            // Fraction of the scroll distance covered so far; the blend ends, returning the end
            // value, when the scroll animation is gone or the fraction exceeds 1.
            float interpolation = 1 - (mScrollCursor - mSelectionTarget) / mScrollDistance;
            if (mScrollAnim == null || interpolation > 1) {
                mFlexInterp = false;
                return mFlexInterpEnd;
            } else {
                return mFlexInterpStart + (mFlexInterpEnd - mFlexInterpStart) * interpolation;
            }
        }

        CarouselItem item0 = mItems.get(0);
        CarouselItem item1 = mItems.get(mItems.size() - 1);
        float u0 = item0.getU0();
        float u1 = item1.getU1();
        boolean item0InBounds = firstIndex <= 0 && item0.getView() != null;
        boolean item1InBounds = lastIndex >= mItems.size() && item1.getView() != null;
        float c0 = getFlexU0(item0InBounds ? item0.getSelectAmount() : 0);
        float c1 = getFlexU1(item1InBounds ? item1.getSelectAmount() : 0);

        float flexOffset = 0;
        if (item0InBounds) {
            // The first item starts inside the low boundary, so the items are pulled back by the
            // negative c0 - u0 to sit flush.
            if (u0 > c0) {
                float c0Target = getFlexU0(1f);
                if (mScrollStarted && u0 - mScrollDistance < c0Target
                        && (!item1InBounds || u1 - mScrollDistance > c1)) {
                    return startFlexInterp(c0 - u0, 0);
                } else {
                    return c0 - u0;
                }
            } else if (item1InBounds && u1 < c1 && item0.getU1() > c0) {
                // if both sides are out of bounds and will remain out of bound,
                // items are 'center' aligned; if both sides are pushing, we're
                // adding for each side its distance from desired boundary, weighted
                // by proximity to that side
                float t = 0;
                // t stays 0 unless there are exactly 3 items, so otherwise only the low-side
                // correction applies. With 3 items and mSelectionFloat 1, each side's correction
                // gets weight 0.5.
                if (mItems.size() == 3) {
                    t = mSelectionFloat / (mItems.size() - 1);
                }
                return (c0 - u0) * (1 - t) + (c1 - u1) * t;
            } else {
                // The first item overflows the low side. Its low edge is recomputed at the
                // selected scale; an interpolation starts if, once the scroll finishes, that edge
                // would clear the boundary.
                u0 = item0.getCenter() - 0.5f * item0.getScaledSize(mSelectedItemScale);
                float selectedC0 = c0;
                if (mSelectedIndex == 0) {
                    selectedC0 = getFlexU0(1f);
                }
                if (mScrollStarted && u0 - mScrollDistance > selectedC0) {
                    return startFlexInterp(0, selectedC0 - u0 + mScrollDistance);
                }
            }
        }

        // Reached only when no low-side case returned; returns 0 when neither end is in range.
        if (item1InBounds) {
            if (u1 < c1) {
                float c1Target = getFlexU1(1f);
                if (mScrollStarted && u1 - mScrollDistance > c1Target
                        && (!item0InBounds || u0 - mScrollDistance < c0)) {
                    flexOffset = startFlexInterp(c1 - u1, 0);
                } else {
                    flexOffset = c1 - u1;
                }
            } else {
                // Mirror of the low-side overflow case, using the last item's edge at the selected
                // scale and the fully selected boundary when it is selected.
                u1 = item1.getCenter() + 0.5f * item1.getScaledSize(mSelectedItemScale);
                if (mSelectedIndex == mItems.size() - 1) {
                    c1 = getFlexU1(1f);
                }
                if (mScrollStarted && u1 - mScrollDistance < c1) {
                    flexOffset = startFlexInterp(0, c1 - u1 + mScrollDistance);
                }

            }
        }
        return flexOffset;
    }

    /**
     * Per-frame layout. The scroll must update before the scale and placement, because placement
     * reads the cursors and scroll progress it produces. An empty list only clears the debug
     * lines.
     */
    public void drawItems() {
        mDebugLines.clear();
        if (mItems.size() == 0) {
            return;
        }

        // update scrolling state, scale, and determine selection alignment
        final float selectAmount = updateScroll();
        final float scaleSelection = updateScale();

        mSelectionFloat = mScrollIndex + selectAmount;

        // Normalized progress from the unselected to the selected scale: with scales 0.8 and 1.0
        // and a current scale of 0.9, it is 0.5. When the scales are equal, it is just 1 or 0 by
        // focus.
        float focusAmount = mIsFocused ? 1f : 0f;
        if (mSelectedItemScale != mUnselectedItemScale) {
            focusAmount = (scaleSelection - mUnselectedItemScale)
                    / (mSelectedItemScale - mUnselectedItemScale);
        }

        // region initially holds only the selected item
        int firstIndex = mSelectedIndex;
        int lastIndex = mSelectedIndex + 1;

        // align selected item
        mRegionOfInterest.startTransaction();
        CarouselItem item = mItems.get(mSelectedIndex);
        // Closeness of this index to the fractional scroll position, clamped to [0,1]. With the
        // selected item 4, scroll index 4 and selectAmount -0.5, it is 0.5. That gives a scale of
        // 0.5*1.0 + 0.5*0.8 = 0.9 for those scales.
        float itemSelectAmount = 1f
                - Math.min(1f, Math.abs((mSelectedIndex - mScrollIndex) - selectAmount));
        float itemScale = itemSelectAmount * scaleSelection + (1f - itemSelectAmount)
                * mUnselectedItemScale;
        float zoomAmount = 1f;
        if (mSelectedItemScale != mUnselectedItemScale) {
            zoomAmount = (itemScale - mUnselectedItemScale)
                    / (mSelectedItemScale - mUnselectedItemScale);
        }
        // Only the selected item receives the carousel's entered state; its neighbours are created
        // with false.
        item.createView(mSelectedIndex, mUnusedViews, mCarousel.isEntered(), zoomAmount, focusAmount);
        item.scaleView(itemScale, mSelectionScaleOrigin, mVScaleOrigin);

        // offset the left-aligned selected item by half its difference from the selected size
        float driftOffset = 0.0f;
        // Applies while the item is unfocused or its scale is still animating. The offset is half
        // the gap between the selected-scale size and the current size: 300 versus 240 gives +30.
        if (!mKeepLeftAligned && mSelectionAlignment == SelectionAlignment.LEFT
                && !mConstantSpacing) {
            if (!mScaleSelection || (mScaleSelection && mScaleAnim != null)) {
                float selectedSize = item.getScaledSize(mSelectedItemScale);
                float itemSize = item.getScaledSize();
                driftOffset += 0.5f * (selectedSize - itemSize);

                if (mAlignmentAdjuster != null) {
                    driftOffset = mAlignmentAdjuster.getAdjustedOffset(driftOffset);
                }
            }
        }
        placeItem(item, (int) (mSelectionCursor + driftOffset), mSelectionAlign);

        // place remaining items
        float anchorSpacing = (mConstantSpacing ? 0 : item.getSpacing() * zoomAmount);
        mStartCursor[0] = item.getU0() + anchorSpacing;
        mStartCursor[1] = item.getU1() - anchorSpacing;
        mScaleOrigin[0] = 1f;
        mScaleOrigin[1] = 0f;

        // positions of items near scroll pausing point
        int visibilityScrollIndex0 = Math.max(0,
                Math.min(mScrollIndex, mSelectedIndex) - 1);
        int visibilityScrollIndex1 = Math.min(mItems.size() - 1,
                Math.max(mScrollIndex, mSelectedIndex) + 1);
        if (!mCarousel.isHorizontal()) {
            visibilityScrollIndex1 = Math.min(mItems.size() - 1, visibilityScrollIndex1 + 1);
        }
        float filledSpan = mStartCursor[1] - mStartCursor[0];
        // Only FLEX keeps placing items until their summed size (filledSpan) covers the full usable span.
        float spanToFill = (mSelectionAlignment == SelectionAlignment.FLEX ? mU1 - mU0 : 0);

        // place remaining items
        for (int step = -1; step <= 1; step += 2) {
            int row = Math.max(0, step);

            float prevItemSpacing = mSelectedItemSpacing * zoomAmount + (1f - zoomAmount) * mSpacing;
            float u = mStartCursor[row];
            int index;
            for (index = mSelectedIndex + step; ((index >= visibilityScrollIndex0 //
                    && index <= visibilityScrollIndex1) //
                    || filledSpan < spanToFill // empty areas
                    || (u > mU0 && u < mU1)) // inside of bounds
                    && index >= 0 && index < mItems.size(); //
                    index += step) {

                item = mItems.get(index);
                itemSelectAmount = 1f
                        - Math
                                .min(1f,
                                        Math.abs((index - mScrollIndex) - selectAmount));

                // Spacing blends by closeness to the scroll position, and the gap uses the larger
                // of the two neighbours' spacings. With selected spacing 40, spacing 20 and
                // closeness 0.25, the current spacing is 25, but a previous spacing of 40 still
                // makes the gap 40.
                float currentItemSpacing = mSelectedItemSpacing
                        * itemSelectAmount
                        + (1f - itemSelectAmount)
                        * mSpacing;

                // current spacing is the greater of the last and following
                float itemSpacing = step * Math.max(prevItemSpacing, currentItemSpacing);
                u += itemSpacing;
                prevItemSpacing = currentItemSpacing;

                itemScale = itemSelectAmount * scaleSelection + (1f - itemSelectAmount)
                        * mUnselectedItemScale;

                item.createView(index, mUnusedViews, false, itemSelectAmount, focusAmount);
                item.scaleView(itemScale, mScaleOrigin[row], mVScaleOrigin);

                float itemSize = item.getScaledSize();
                int offset;
                if (mConstantSpacing) {
                    offset = step;
                    placeItem(item, (int) u, step);
                } else {
                    float defaultSize = item.getScaledSize(mUnselectedItemScale);
                    // The cursor advances by the unselected size, and a larger item is shifted
                    // back by half its extra size. A default of 200 and an actual size of 240 give
                    // an adjustment of 20, so the item overhangs its slot by 20 on each side.
                    float adjustment = 0.5f * step * (itemSize - defaultSize);
                    offset = step;
                    placeItem(item, (int) (u - adjustment), step);
                }

                filledSpan += Math.abs(offset * (mConstantSpacing ? itemSize : item
                        .getScaledSize(mUnselectedItemScale)));
                u += offset * (mConstantSpacing ? itemSize : item
                        .getScaledSize(mUnselectedItemScale));
            }
            // After each loop, index is the first item not placed. The step -1 pass sets the
            // inclusive start, the step 1 pass sets the exclusive end, and min and max keep the
            // other pass's bound.
            firstIndex = Math.min(firstIndex, index + 1);
            lastIndex = Math.max(lastIndex, index);
        }

        mFlexOffset = (mSelectionAlignment == SelectionAlignment.FLEX
                ? updateFlexOffset(firstIndex, lastIndex) : 0);
        float flexOffset = mFlexOffset;

        // The bump is added only to this frame's shift, not to mFlexOffset, and it is released on
        // the frame it completes.
        if (mBumpAnim != null) {
            flexOffset += mBumpAnim.update();
            if (mBumpAnim.isComplete()) {
                mBumpAnim.release();
                mBumpAnim = null;
            }
        }
        // With no_recycle, recycleView receives null instead of the pool.
        Queue<View> recycledViews = (mNoRecycle ? null : mUnusedViews);
        // recycle and detach views no longer of interest
        int lastItemIndex = Math.min(mItems.size(), mRegionOfInterest.second);
        for (int i = Math.max(0, mRegionOfInterest.first); i < lastItemIndex; ++i) {
            if (i < firstIndex || i >= lastIndex) {
                item = mItems.get(i);
                item.recycleView(recycledViews);
            }
        }

        // runs the gamut of position, size, z-order
        for (int i = firstIndex; i < lastIndex; ++i) {
            item = mItems.get(i);
            // The shift is undone after layout, so stored positions exclude the offset that the
            // next frame's cursor and flex computations read.
            item.shiftView((int) flexOffset);

            if (item.getU1() > mU0 || item.getU0() < mU1) {
                if (mUpdateItems) {
                    item.updateView(i);
                }
                // The flag passed to layoutView is true only when no scroll is running and the
                // item is not the selected one.
                item.layoutView(mScrollAnim == null && mSelectedIndex != i);
            }

            item.shiftView((int) -flexOffset);
        }

        // Publishes the new range, then clears the two one-frame flags, mUpdateItems and
        // mScrollStarted.
        mRegionOfInterest.endTransaction(firstIndex, lastIndex);
        mUpdateItems = false;
        mScrollStarted = false;
    }

    // ... debug drawing .....................................................

    private final List<DebugLine> mDebugLines = new LinkedList<DebugLine>();

    private static class DebugLine {
        public float position;
        public int color;

        public DebugLine(float position, int color) {
            this.position = position;
            this.color = color;
        }
    }

    private void addDebugLine(float position, int color) {
        mDebugLines.add(new DebugLine(position, color));
    }

    /**
     * Draws a full cross-axis line at scroll position u, vertical for horizontal carousels.
     */
    private void drawLine(Canvas canvas, Paint p, float u) {
        if (mCarousel.isHorizontal()) {
            canvas.drawLine(u, mV0, u, mV1, p);
        } else {
            canvas.drawLine(mV0, u, mV1, u, p);
        }
    }

    public void drawDebug(Canvas canvas) {
    }

    // ... region of interest management .......................................
    /**
     * Adds a {@link RegionOfInterestListener} to the list of watchers.
     * 
     * @param listener the listener to add
     */
    public void addRegionOfInterestListener(RegionOfInterestListener listener) {
        mRegionOfInterest.addListener(listener);
    }

    /**
     * Removes a {@link RegionOfInterestListener} from the list of watchers.
     * 
     * @param listener the listener to remove
     */
    public void removeRegionOfInterestListener(RegionOfInterestListener listener) {
        mRegionOfInterest.removeListener(listener);
    }

    /**
     * Returns the currently marked region of interest.
     * 
     * @return the current region of interest.
     */
    public RegionOfInterest getRegionOfInterest() {
        return mRegionOfInterest;
    }

    /**
     * The ordinal order is fixed by the constructor, which maps the selection_alignment attribute
     * index onto these values.
     */
    public enum SelectionAlignment {
        LEFT, CENTER, FLEX,
    }
}
