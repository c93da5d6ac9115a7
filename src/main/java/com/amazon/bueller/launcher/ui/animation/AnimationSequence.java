package com.amazon.bueller.launcher.ui.animation;

/**
 * A convenience class which composes multiple animations into one delegate style animation
 *
 */
public abstract class AnimationSequence extends Animation {
    /**
     * Must be set by the subclass before any of the delegating methods are called.
     */
    protected Animation mCurrentAnimation;

    /**
     * Pass through constructor, only called by sub-classes
     * @see Animation#Animation(IInterpolator, float)
     */
    public AnimationSequence(IInterpolator interpolator, float duration) {
        super(interpolator, duration);
    }

    @Override
    public boolean isComplete() {
        return mCurrentAnimation.isComplete();
    }

    @Override
    public float update() {
        return mCurrentAnimation.update();
    }

    @Override
    protected float initialPosition() {
        return mCurrentAnimation.initialPosition();
    }

    @Override
    protected float initialVelocity() {
        return mCurrentAnimation.initialVelocity();
    }
}
