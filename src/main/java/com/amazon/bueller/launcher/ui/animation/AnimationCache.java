package com.amazon.bueller.launcher.ui.animation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A reusable cache of animations. This can be used to cache animations for reuse as a performance
 * saving measure as well as a mechanism to prevent creation of new animations during high framerate
 * scenarios.
 *
 */
public class AnimationCache<T extends Animation> {
    private static final boolean DEBUG = false;
    private static final String TAG = AnimationCache.class.getSimpleName();

    /**
     * A factory interface for creating an new instance of the animation type this cache holds.
     */
    public static interface AnimationFactory<T extends Animation> {
        /** Create a new instance of the animation type the cache holds */
        T create();
    }

    /** A static counter tool for debugging */
    private static int COUNT = 0;

    /** A reference to an animation list */
    private final ArrayList<T> mFreeAnimations;

    /** The desired size of the free animation queue */
    private final int mDesiredSize;

    /** The factory used to create new instances of T */
    private final AnimationFactory<T> mAnimationFactory;

    /** The class type this cache holds */
    private final Class mGenericType;

    /** A set defining the used animations, the animations with heap memory allocated */
    private final Set<T> mUsedAnimations = new HashSet<T>();

    /**
     * Construct a new animation cache instance with a desired size for the queue
     * @param clazz the class type this cache holds, because java is lame this is a runtime work
     *              around necessity
     * @param desiredSize the desired size of the queue
     * @param factory the factory used to create the animation if it doesn't already exist
     */
    public AnimationCache(Class<T> clazz, int desiredSize, AnimationFactory<T> factory) {
        // The factory is stored before the prefill loop because the loop calls it.
        mAnimationFactory = factory;
        mFreeAnimations = new ArrayList<T>(desiredSize);

        mDesiredSize = desiredSize;

        this.mGenericType = clazz;

        // Prefill the desired size
        for(int i = 0; i < desiredSize; ++i) {
            mFreeAnimations.add(mAnimationFactory.create());
        }
    }

    /**
     * Return a cached animation, re-using the existing animation if possible with the given parameters.
     * If the animation is incompatible it will be released and a new one created or retrieved from cache.
     *
     * @param animation a potentially cached animation
     * @param interpolator the {@link IInterpolator} to pass to the new animation
     * @param duration the duration of the animation
     * @return a new animation instance with the given parameters
     */
    @SuppressWarnings("unchecked")
    public T getAnimation(Animation animation, IInterpolator interpolator, float duration) {
        T cachedAnimation;

        // Check if the animation is already compatible
        if(animation != null) {
            // Only an exact class match is reused; subclasses are released and replaced.
            if(mGenericType.equals(animation.getClass())) {
                // A reused animation is not added to mUsedAnimations here, so whether it can be
                // returned to the free list depends on whether it was already checked out.
                cachedAnimation = (T)animation;
            } else {
                // Re-Free the received animation
                animation.release();
                cachedAnimation = checkoutAnimation();
            }
        }

        // Check for a free animation instance and pop if off the queue
        else {
            cachedAnimation = checkoutAnimation();
        }

        // Set the relevant params
        cachedAnimation.setInterpolator(interpolator);
        cachedAnimation.setDuration(duration);
        // Reset after setting the parameters so timing restarts at zero for the new interpolator.
        cachedAnimation.reset();

        return cachedAnimation;
    }

    /**
     * Release a used animation. This checks that the animation hasn't already been released and then
     * returns it to the free queue if the queue is not beyond its desired size.
     * @param animation the animation to release
     */
    public void releaseAnimation(T animation) {

        // Release the animation from the used animation set
        boolean wasRemoved = mUsedAnimations.remove(animation);

        if(wasRemoved) {

            // Add to queue if we are under the desired queue size limit
            if(mFreeAnimations.size() < mDesiredSize) {
                mFreeAnimations.add(animation);
            }

            // If beyond the limit then GC this object by doing nothing

        }
    }

    /**
     * Checkout an animation based on state and relevant params. This may pop a object off the free
     * queue, or create a new animation objecte if the queue is empty.
     * @return the checked out animation
     */
    private T checkoutAnimation() {

        // Create an animation if no entries are in the queue
        T animation;
        if(mFreeAnimations.isEmpty()) {
            animation = mAnimationFactory.create();
        }

        // Pop one off the queue
        else {
            // Takes from the end of the list so the removal does not shift the other entries.
            animation = mFreeAnimations.remove(mFreeAnimations.size() - 1);
        }

        // Add to the checked out set
        mUsedAnimations.add(animation);

        return animation;
    }
}
