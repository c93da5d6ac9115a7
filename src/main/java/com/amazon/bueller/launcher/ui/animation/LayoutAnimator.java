package com.amazon.bueller.launcher.ui.animation;

import android.view.View;
import android.view.ViewGroup;

/**
 * Object animator for updating the left, right, top, bottom, width and height of a View
 */
public class LayoutAnimator extends ObjectAnimator {

    static final int LEFT_MARGIN_INDEX = 0;
    static final int RIGHT_MARGIN_INDEX = 1;
    static final int TOP_MARGIN_INDEX = 2;
    static final int BOTTOM_MARGIN_INDEX = 3;
    static final int WIDTH_INDEX = 4;
    static final int HEIGHT_INDEX = 5;
    /**
     * This index has no setter or handling in update. Only the reset and completion checks in
     * ObjectAnimator reach it.
     */
    static final int ALPHA_INDEX = 6;

    static final int MAX_PROPERTIES = 7;

    // Layout parameters that will actually be modified
    private final ViewGroup.MarginLayoutParams mCurrentParams;

    // Original layout parameters that will be built on to compute the new params
    private ViewGroup.MarginLayoutParams mOrigParams;

    // Previously computed layout parameters used at the beginning of an update, values may not have
    // been applied to view yet
    private ViewGroup.MarginLayoutParams mPrevParams;

    // Reference to the view actually being animated
    private final View mView;

    /**
     * LayoutAnimator constructor requires a View to modify
     *
     * @param view The view whose layout is animated
     */
    public LayoutAnimator(View view) {
        super(MAX_PROPERTIES);
        mView = view;
        // The view's LayoutParams must be a MarginLayoutParams, or the cast throws. This same
        // object is edited in place, and commit hands it back.
        mCurrentParams = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
        resetParams();
    }

    /**
     * Set an animation for left margin.
     * @param leftAnimation Animation to delegate to.
     * @return the current object animator to allow for method chaining.
     */
    public LayoutAnimator setLeftMarginAnimation(Animation leftAnimation) {
        setAnimation(LEFT_MARGIN_INDEX, leftAnimation);
        return this;
    }

    /**
     * Set an animation for right margin.
     * @param rightAnimation Animation to delegate to.
     * @return the current object animator to allow for method chaining.
     */
    public LayoutAnimator setRightMarginAnimation(Animation rightAnimation) {
        setAnimation(RIGHT_MARGIN_INDEX, rightAnimation);
        return this;
    }

    /**
     * Set an animation for top margin.
     * @param topAnimation Animation to delegate to.
     * @return the current object animator to allow for method chaining.
     */
    public LayoutAnimator setTopMarginAnimation(Animation topAnimation) {
        setAnimation(TOP_MARGIN_INDEX, topAnimation);
        return this;
    }

    /**
     * Set an animation for bottom margin.
     * @param bottomAnimation Animation to delegate to.
     * @return the current object animator to allow for method chaining.
     */
    public LayoutAnimator setBottomMarginAnimation(Animation bottomAnimation) {
        setAnimation(BOTTOM_MARGIN_INDEX, bottomAnimation);
        return this;
    }

    /**
     * Set an animation for width.
     * @param widthAnimation Animation to delegate to.
     * @return the current object animator to allow for method chaining.
     */
    public LayoutAnimator setWidthAnimation(Animation widthAnimation) {
        setAnimation(WIDTH_INDEX, widthAnimation);
        return this;
    }

    /**
     * Set an animation for height.
     * @param heightAnimation Animation to delegate to.
     * @return the current object animator to allow for method chaining.
     */
    public LayoutAnimator setHeightAnimation(Animation heightAnimation) {
        setAnimation(HEIGHT_INDEX, heightAnimation);
        return this;
    }

    /**
     * Update all of the animations assigned to this animator and update internal layout parameters.
     * @return True if the parameters of the object changed, false otherwise
     */
    @Override
    public boolean update() {
        // Starts as false and is combined with a logical OR. It becomes true if any animated
        // property changed.
        boolean hasChanged = false;

        // Update left margin
        if (getAnimation(LEFT_MARGIN_INDEX) != null) {
            // The offset is truncated toward zero when cast to int, so fractional pixel values are
            // dropped.
            mCurrentParams.leftMargin =
                    (int) (mOrigParams.leftMargin + getAnimation(LEFT_MARGIN_INDEX).update());
            hasChanged = hasChanged || hasChanged(mPrevParams.leftMargin, mCurrentParams.leftMargin);
        }

        // Update right margin
        if (getAnimation(RIGHT_MARGIN_INDEX) != null) {
            mCurrentParams.rightMargin =
                    (int) (mOrigParams.rightMargin + getAnimation(RIGHT_MARGIN_INDEX).update());
            hasChanged = hasChanged || hasChanged(mPrevParams.rightMargin, mCurrentParams.rightMargin);
        }

        // Update top margin
        if (getAnimation(TOP_MARGIN_INDEX) != null) {
            mCurrentParams.topMargin =
                    (int) (mOrigParams.topMargin + getAnimation(TOP_MARGIN_INDEX).update());
            hasChanged = hasChanged || hasChanged(mPrevParams.topMargin, mCurrentParams.topMargin);
        }

        // Update bottom margin
        if (getAnimation(BOTTOM_MARGIN_INDEX) != null) {
            mCurrentParams.bottomMargin =
                    (int) (mOrigParams.bottomMargin + getAnimation(BOTTOM_MARGIN_INDEX).update());
            hasChanged = hasChanged || hasChanged(mPrevParams.bottomMargin, mCurrentParams.bottomMargin);
        }

        // Update width
        if (getAnimation(WIDTH_INDEX) != null) {
            // The base width and height come from the measured size set in resetParams, not the
            // width and height in the layout params.
            mCurrentParams.width =
                    (int) (mOrigParams.width + getAnimation(WIDTH_INDEX).update());
            hasChanged = hasChanged || hasChanged(mPrevParams.width, mCurrentParams.width);
        }

        // Update height
        if (getAnimation(HEIGHT_INDEX) != null) {
            mCurrentParams.height =
                    (int) (mOrigParams.height + getAnimation(HEIGHT_INDEX).update());
            hasChanged = hasChanged || hasChanged(mPrevParams.height, mCurrentParams.height);
        }

        // Remember the computed layout params if they changed.
        if (hasChanged) {
            // This takes a snapshot copy, so later in-place edits to mCurrentParams do not change
            // the comparison base.
            mPrevParams = new ViewGroup.MarginLayoutParams(mCurrentParams);
        }

        return hasChanged;
    }

    /**
     * Commit current animation to the underlying view, this is usually done at the end of an
     * animation or between frames.
     */
    @Override
    public void commit() {
        // This applies all the edits made during update. Without it the view's layout is not
        // redone.
        mView.setLayoutParams(mCurrentParams);
    }

    @Override
    public void reset() {
        // The child animations are reset first. Then the layout base is captured again from the
        // view's current state.
        super.reset();
        resetParams();
    }

    private void resetParams() {
        mPrevParams = new ViewGroup.MarginLayoutParams(mCurrentParams);
        mOrigParams = new ViewGroup.MarginLayoutParams(mCurrentParams);

        // If this runs before layout, getWidth and getHeight return 0 and the width offsets start
        // from 0.
        mOrigParams.width = mView.getWidth();
        mOrigParams.height = mView.getHeight();
    }

    private boolean hasChanged(int oldValue, int newValue) {
        return oldValue != newValue;
    }
}
