/*
 * Holds the per-position state of one carousel child: its view, its bounds along the item axis u
 * and across it v, and its scale and pivot. The carousel drives a cycle: createView gets or reuses
 * a view, sets it up and measures it. positionView or shiftView then sets the bounds, scaleView
 * sets scale and pivot, layoutView pushes all of it onto the view and attaches it, and recycleView
 * hands the view back to a shared free queue. A dirty flag defers layout until the measured size
 * stops matching the bounds. Scaled edges, center and spacing are derived from bounds, scale and
 * the carousel's child padding.
 */
package com.amazon.bueller.launcher.ui.carousel;

import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.util.Releasable;

import java.util.Queue;

/**
 * A carousel item holds state for a view in the list.
 *
 * Coordinate system (u, v):
 *   u is along the direction of items
 *   v is perpendicular to the direction of items
 *   (u0, v0) is top-left
 *   (u1, v1) is bottom-right
 *
 *   | <-- view width --> |
 *
 *   +-------------------+          ---
 *   |                   |           ^
 *   |   (u0, v0)        |           |
 *   |       +------+    |           |
 *   |       |      |    |           |
 *   |       +------+    |           |
 *   |         (u1, v1)  |        view height
 *   |                   |           |
 *   |                   |           |
 *   +-------------------+          ---
 *
 */
class CarouselItem implements Releasable {
    // Squared translation differences up to these values are ignored when dejittering
    private static final int JITTER_THRESHOLD_1D    = 16;
    /**
     * Values are squared pixels: 16 ignores differences up to 4 px and 4 ignores up to 2 px.
     * layoutView applies the first to horizontal carousels and the second to vertical ones.
     */
    private static final int JITTER_THRESHOLD_2D    = 4;

    private CarouselView<?> mCarousel;
    private CarouselAdapter mAdapter;
    private View            mView               = null;

    private final float     mSelectedScale;
    private final float     mUnselectedScale;

    // Bounding box parameters
    private int             mU0                 = 0;
    private int             mU1                 = 0;
    private int             mV0                 = 0;
    private int             mV1                 = 0;

    // Tracks view scaling
    private float           mScale              = 1;
    /**
     * Fraction along u that stays fixed when scaling; at 0 the u0 edge stays put. Used by getU0,
     * getU1 and the pivot.
     */
    private float           mScaleOrigin        = 0;
    private float           mPivotX             = 0;
    private float           mPivotY             = 0;

    // Tracks select amount between 0 and 1 for non-view items to query
    private float           mSelectAmount       = 0;

    // Whether the view needs to be laid out again
    private boolean         mLayoutView         = false;

    // Whether the spacing has been computed, and the cached spacing
    private boolean         mComputedSizes      = false;
    /**
     * Half the gap between this item's selected and unselected scaled sizes, that is, how far each
     * edge moves when the item grows to selected.
     */
    private float           mSpacing            = 0;

    public CarouselItem(CarouselView<?> carousel, CarouselAdapter adapter, int itemIndex, float selectedScale , float unselectedScale) {
        mCarousel = carousel;
        mAdapter = adapter;
        mSelectedScale = selectedScale;
        mUnselectedScale = unselectedScale;
    }

    /**
     * The free queue may be empty, in which case the adapter gets a null convertView. Sizes and
     * spacing are recomputed on first use, after updateView, or when the view requests layout.
     */
    public View createView(int itemIndex, Queue<View> freeList, boolean isSelected, float selectAmount, float viewAmount) {
        if (mView == null) {
            View convertView = freeList.poll();
            mView = mAdapter.getView(itemIndex, convertView, mCarousel);
            mCarousel.setLtrLayoutDirection(mView);
            // If the adapter built a new view instead of reusing convertView, the unused one goes
            // back to the queue.
            if (convertView != null && mView != convertView) {
                freeList.add(convertView);
            }
            mLayoutView = true;
        }
        if (!mComputedSizes || mView.isLayoutRequested()) {
            mComputedSizes = true;
            computeSizesAndSpacing(itemIndex);
        }

        mSelectAmount = selectAmount;
        mView.setSelected(isSelected);

        // Setup runs before measuring so the size compared below reflects the state it applies.
        mAdapter.onCarouselItemSetup(mCarousel, mView, itemIndex, selectAmount, viewAmount);
        mCarousel.measureChild(mView);

        // Request a layout if the measured size differs from the current bounds,
        // while preserving any previously requested layout.
        boolean requestLayout = mLayoutView;
        // After recycleView with a null queue the bounds are zero, so a view measured 200 wide
        // differs from 0 and forces a layout. An earlier true value is kept by OR-ing it in.
        mLayoutView = requestLayout | getMeasuredUSize() != mU1 - mU0 || getMeasuredVSize() != mV1 - mV0;
        return mView;
    }

    /**
     * Only marks sizes stale; the measurement and spacing are redone on the next createView.
     */
    public void updateView(int itemIndex) {
        if (mView != null) {
            mAdapter.onCarouselItemUpdate(mCarousel, mView, itemIndex);

            // Request new measuring
            mComputedSizes = false;
        }
    }

    /**
     * The view is always detached, but only with a free queue is it released, queued and dropped.
     * With a null queue the item keeps it and layoutView re-adds it later.
     */
    public void recycleView(Queue<View> freeList) {
        // Release any current view that wasn't recycled
        if (mView != null) {
            mCarousel.removeViewInLayout(mView);
            if (freeList != null) {
                release();
                freeList.add(mView);
                mView = null;
            }
        }

        // Reset the layout position
        positionView(0, 0, 0, 0);
        mSelectAmount = 0;
    }

    @Override
    public void release() {
        if (mView != null && Releasable.class.isAssignableFrom(mView.getClass())) {
            ((Releasable)mView).release();
        }
    }

    public void positionView(int u0, int u1, int v0, int v1) {
        mU0 = u0;
        mU1 = u1;
        mV0 = v0;
        mV1 = v1;
    }

    public void shiftView(int shiftAmount) {
        mU0 += shiftAmount;
        mU1 += shiftAmount;
    }

    /**
     * iu and iv are fractions of the measured size. This needs a view because it reads the
     * measured size. Example: horizontal, 200 by 100, iu 0.5 and iv 1 give pivot (100, 100).
     */
    public void scaleView(float scale, float iu, float iv) {
        mScale = scale;
        mScaleOrigin = iu;

        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();

        if (mCarousel.isHorizontal()) {
            mPivotX = mScaleOrigin * width;
            mPivotY = iv * height;
        } else {
            mPivotX = iv * width;
            mPivotY = mScaleOrigin * height;
        }
    }

    /**
     * The view is laid out at u = 0 with the item's u length, and its position is applied as
     * translation, so moving the item needs no relayout. Pivot and scale are written only when
     * changed, and scale X stands for both axes. A view that is not yet a child gets layout params
     * and is added here.
     */
    public void layoutView(boolean dejitter) {
        if (mView != null) {
            if (mLayoutView || mView.isLayoutRequested()) {
                if (mCarousel.isHorizontal()) {
                    mView.layout(0, mV0, mU1 - mU0, mV1);
                } else {
                    mView.layout(mV0, 0, mV1, mU1 - mU0);
                }
                mLayoutView = false;
            }
            if (mCarousel.isHorizontal()) {
                float transU = mView.getTranslationX() - mU0;
                // Example: translation 103 and mU0 100 give a difference of 3; 9 is at most 16, so
                // with dejitter the view stays at 103.
                if (!dejitter || transU * transU > JITTER_THRESHOLD_1D){
                    mView.setTranslationX(mU0);
                }
            } else {
                float transU = mView.getTranslationY() - mU0;
                if (!dejitter || transU * transU > JITTER_THRESHOLD_2D) {
                    mView.setTranslationY(mU0);
                }
            }
            if (mView.getPivotX() != mPivotX) {
                mView.setPivotX(mPivotX);
            }
            if (mView.getPivotY() != mPivotY) {
                mView.setPivotY(mPivotY);
            }
            if (mView.getScaleX() != mScale) {
                mView.setScaleX(mScale);
                mView.setScaleY(mScale);
            }
            if (mCarousel.indexOfChild(mView) < 0) {
                mCarousel.setChildLayoutParams(mView);
                mCarousel.addViewInLayout(mView);
            }
        }
    }

    public View getView() {
        return mView;
    }

    public int getMeasuredUSize() {
        if (mView != null) {
            return mCarousel.isHorizontal() ? mView.getMeasuredWidth() : mView.getMeasuredHeight();
        } else {
            return 0;
        }
    }

    private int getMeasuredVSize() {
        if (mView != null) {
            return mCarousel.isHorizontal() ? mView.getMeasuredHeight() : mView.getMeasuredWidth();
        } else {
            return 0;
        }
    }

    /**
     * Example: measured 200, u padding 20 and scale 0.8 give 160 - 16 = 144.
     */
    public float getScaledSize(float scale) {
        return getMeasuredUSize() * scale - getPaddingU(scale);
    }
    public float getScaledSize() {
        return getScaledSize(mScale);
    }

    /**
     * The shrink (1 - scale) of the item length is split between the ends by mScaleOrigin.
     * Example: bounds 100..300, origin 0.5 and scale 0.8 give 100 + 200*0.5*0.2 = 120 before
     * padding.
     */
    public float getU0() {
        return mU0 + (mU1 - mU0) * mScaleOrigin * (1 - mScale) + getPadding0();
    }

    /**
     * Same example gives 300 - 20 = 280 before padding, so getCenter returns 200 when both
     * paddings are equal.
     */
    public float getU1() {
        return mU1 - (mU1 - mU0) * (1.0F - mScaleOrigin) * (1 - mScale) - getPadding1();
    }

    public float getSpacing() {
        return mSpacing;
    }

    public float getCenter() {
        float p0 = getU0();
        float p1 = getU1();
        return p0 + 0.5F * (p1 - p0);
    }

    // Gets 0-side coordinate of (scaled) padding along the carousel axis
    public float getPadding0() {
        float pad0 = mCarousel.isHorizontal() ? mCarousel.getChildPadding().left : mCarousel.getChildPadding().top;
        return mScale * pad0;
    }

    // Gets 1-side coordinate of (scaled) padding along the carousel axis
    public float getPadding1() {
        float pad1 = mCarousel.isHorizontal() ? mCarousel.getChildPadding().right : mCarousel.getChildPadding().bottom;
        return mScale * pad1;
    }

    public float getSelectAmount() {
        return mSelectAmount;
    }

    private float getPaddingU(float scale) {
        return mCarousel.getPaddingU(mCarousel.getChildPadding()) * scale;
    }

    /**
     * Measures the view after a baseline setup (select 0, view amount 1), before createView
     * applies the real amounts. Example: measured 200, u padding 20, scales 1.0 and 0.8 give 180
     * and 144, so spacing is 18.
     */
    private void computeSizesAndSpacing(int itemIndex) {
        // Complete basic view setup
        mAdapter.onCarouselItemSetup(mCarousel, mView, itemIndex, 0, 1);
        mCarousel.measureChild(mView);

        // Compute spacing based on scaled size
        float selectedSize = getScaledSize(mSelectedScale);
        float unselectedSize = getScaledSize(mUnselectedScale);
        mSpacing = 0.5F * (selectedSize - unselectedSize);
    }
}
