package com.amazon.bueller.launcher.ui.animation;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;

public class CarouselAnimator extends ObjectAnimator {


    static final int MAX_PROPERTIES = 2;
    static final int CONTENT_SIZE_INDEX = 0;
    static final int OFFSET_INDEX = 1;

    private final CarouselView mCarouselView;

    private float mOriginalOffset;
    private float mOriginalContentSize;
    private float mSelectionOffset;
    private int mContentSize;

    /**
     * @param carousel to animate
     */
    public CarouselAnimator(CarouselView carousel) {
        super(MAX_PROPERTIES);
        mCarouselView = carousel;
        resetParams();
    }

    /**
     * @param animation to use to calculate content size value
     * @return animator with modified parameters
     */
    public CarouselAnimator setContentSizeAnimation(Animation animation) {
        setAnimation(CONTENT_SIZE_INDEX, animation);
        return this;
    }

    /**
     * @param animation to use to calculate offset value
     * @return animator with modified parameters
     */
    public CarouselAnimator setOffsetAnimation(Animation animation) {
        setAnimation(OFFSET_INDEX, animation);
        return this;
    }

    @Override
    public boolean update() {
        // Starts false and is combined with OR, so the result is true if any animation that
        // is present changed this frame; with no animations it stays false.
        boolean hasChanged = false;
        Animation contentSizeAnimation = getAnimation(CONTENT_SIZE_INDEX);
        if (contentSizeAnimation != null) {
            int originalContentSize = mContentSize;
            // The animation's value is an offset from the size captured at reset, truncated to an
            // int.
            mContentSize = (int) (mOriginalContentSize + contentSizeAnimation.update());
            hasChanged = hasChanged || hasChanged(originalContentSize, mContentSize);
        }
        Animation offsetAnimation = getAnimation(OFFSET_INDEX);
        if (offsetAnimation != null) {
            float originalOffset = mSelectionOffset;
            mSelectionOffset = mOriginalOffset + offsetAnimation.update();
            hasChanged = hasChanged || hasChanged(originalOffset, mSelectionOffset);
        }

        return hasChanged;
    }

    @Override
    public void commit() {
        // Values are pushed to the view only here, so update can be called without side effects on
        // the view.
        mCarouselView.setContentSize(mContentSize);
        mCarouselView.setSelectionOffset(mSelectionOffset);
    }

    @Override
    public void reset() {
        super.reset();
        resetParams();
    }

    private void resetParams() {
        // The current view values become the base for the offsets, so reset must be called before
        // new animations start.
        mOriginalContentSize = mCarouselView.getContentSize();
        mContentSize = (int) mOriginalContentSize;
        mOriginalOffset = mCarouselView.getSelectionOffset();
        mSelectionOffset = mOriginalOffset;
    }

    private boolean hasChanged(float original, float current) {
        return original != current;
    }
}
