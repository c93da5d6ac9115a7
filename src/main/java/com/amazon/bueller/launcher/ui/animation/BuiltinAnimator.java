package com.amazon.bueller.launcher.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.util.DefaultInterpolator;

/**
 * Animation helper that allows other classes to run builtin animations when standard animation is
 * not sufficient.
 *
 */
public class BuiltinAnimator {

    /**
     * Counts translate animations started. It is only ever incremented, so it reflects the total
     * started, not the number still running.
     */
    private int mLockableAnimationCount = 0;
    private AnimationSet mAnimationSet;

    private final BuiltinListener mBuiltinListener;
    /**
     * When true, alpha and translateX animations are collected into mAnimationSet until runSet is
     * called.
     */
    private final boolean mLink;

    /**
     * @param builtinListener Listener called when animation starts and completion
     * @param link true, if multiple animations are to be linked together and run
     *     by {@link #runSet(View, Interpolator)}. If false, the animation runs immediately
     */
    @Deprecated
    public BuiltinAnimator(BuiltinListener builtinListener, boolean link) {
        // The argument true makes every child use the set's shared interpolator, which runSet
        // sets.
        mAnimationSet = new AnimationSet(true);
        mBuiltinListener = builtinListener;
        mLink = link;
    }

    /**
     * @param builtinListener Listener called when animation starts and completion.
     *     Animations are run immediately
     */
    @Deprecated
    public BuiltinAnimator(BuiltinListener builtinListener) {
        this(builtinListener, false);
    }

    @Deprecated
    public void runSet(View view, Interpolator interpolator) {
        // Clearing first stops any running animation so the set starts fresh.
        view.clearAnimation();
        mAnimationSet.setInterpolator(interpolator);
        // A fresh set is used afterwards, so animations added earlier are not run again by later calls.
        view.startAnimation(mAnimationSet);
        mAnimationSet = new AnimationSet(true);
    }

    @Deprecated
    public int getLockCount() {
        return mLockableAnimationCount;
    }

    /**
     * Creates an alpha animation and notifies the listener when it starts and ends.
     *
     * @param view animation target view
     * @param fromAlpha alpha at the start of the animation
     * @param toAlpha alpha at the end of the animation
     * @param duration duration of the animation
     */
    @Deprecated
    public void alphaAnimator(View view, float fromAlpha, float toAlpha, int duration) {
        AlphaAnimation aa = new AlphaAnimation(fromAlpha, toAlpha);
        aa.setDuration(duration);
        aa.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                if (mBuiltinListener != null) {
                    mBuiltinListener.onAnimationEnd();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                if (mBuiltinListener != null) {
                    mBuiltinListener.onAnimationStart();
                }
            }

        });
        startAnimation(aa, view);
    }

    @Deprecated
    public void translateX(final View view, float fromXOffset, int duration) {
        TranslateAnimation ta = new TranslateAnimation(fromXOffset, 0, 0, 0);
        // Fill-before shows the starting offset before the animation begins, avoiding a one-frame
        // flash at the final position.
        ta.setFillEnabled(true);
        ta.setFillBefore(true);
        ta.setDuration(duration);
        ta.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                if (mBuiltinListener != null) {
                    mBuiltinListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                if (mBuiltinListener != null) {
                    mBuiltinListener.onAnimationEnd();
                }
            }
        });
        mLockableAnimationCount++;
        startAnimation(ta, view);
    }

    @Deprecated
    public void translateY(final View view, final float yOffset, int duration) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, yOffset);
        ta.setFillEnabled(true);
        ta.setFillBefore(true);
        ta.setDuration(duration);
        ta.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                if (mBuiltinListener != null) {
                    mBuiltinListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                // The view is moved to the offset on end, because a TranslateAnimation only
                // changes drawing and not the view's actual position.
                view.setY(view.getY() + yOffset);
                if (mBuiltinListener != null) {
                    mBuiltinListener.onAnimationEnd();
                }
            }
        });
        mLockableAnimationCount++;
        // Always starts immediately, ignoring mLink, unlike the alpha and translateX animations.
        view.startAnimation(ta);
    }

    @Deprecated
    public void scaleCarousel(CarouselView carouselView, int contentSize, float startOffset, float selectionOffset, long duration) {
        // startOffset is ignored.
        scaleCarousel(carouselView, contentSize, selectionOffset, duration);
    }

    public static void scaleCarousel(CarouselView carouselView, int contentSize, float selectionOffset, long duration) {
        // Cancels a running scale first so it does not fight the new one.
        carouselView.clearAnimation();
        carouselView.startAnimation(new CarouselScaleAnimation(carouselView, contentSize, selectionOffset, duration));
    }

    private void startAnimation(android.view.animation.Animation animation, View view) {
        if (mLink) {
            mAnimationSet.addAnimation(animation);
        } else {
            view.startAnimation(animation);
        }
    }

    private static class CarouselScaleAnimation extends android.view.animation.Animation {

        private final CarouselView mView;
        private final float mStartContentSize;
        private final ViewGroup.MarginLayoutParams mMarginLayoutParams;
        private final int mStartTopMargin;
        private final float mEndTopMargin;
        private final int mEndContentSize;

        /**
         * @param contentSize to adjust view to
         * @param topMargin to adjust view to
         * @param duration of animation
         */
        public CarouselScaleAnimation(CarouselView carouselView, int contentSize,
                float topMargin, long duration) {

            mView = carouselView;
            mStartContentSize = carouselView.getContentSize();
            // Assumes the parent uses margin layout params; otherwise this cast throws
            // ClassCastException.
            mMarginLayoutParams = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
            // The start values are captured when the animation is built, not when it starts.
            mStartTopMargin = mMarginLayoutParams.topMargin;
            mEndContentSize = contentSize;
            mEndTopMargin = topMargin;

            setDuration(duration);
            setInterpolator(new DefaultInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The content size and margin are written on every frame, so the change to the margin
            // params only takes effect through the requestLayout below.
            super.applyTransformation(interpolatedTime, t);
            int currentContentSize = (int) (mStartContentSize + (mEndContentSize - mStartContentSize) * interpolatedTime);
            int currentTopMargin = (int) (mStartTopMargin + (mEndTopMargin - mStartTopMargin) * interpolatedTime);
            mView.setContentSize(currentContentSize);
            mMarginLayoutParams.topMargin = currentTopMargin;
            // A view that has no parent gets no relayout request.
            if (mView.getParent() != null) {
                mView.getParent().requestLayout();
            }
        }
    }

    /**
     * Listener for animation work
     *
     */
    public static interface BuiltinListener {

        /**
         * Called when an animation is started
         */
        public void onAnimationStart();

        /**
         * Called when an animation ends
         */
        public void onAnimationEnd();
    }

}
