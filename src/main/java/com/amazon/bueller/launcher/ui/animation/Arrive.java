package com.amazon.bueller.launcher.ui.animation;

import android.graphics.Matrix;

/**
 * A {@link Quartic} animation used to transition between fixed positions
 * with an initial velocity, arriving at rest.
 *
 */
public class Arrive extends Animation {

    /** The size of the cache used by Arrive */
    private static final int CACHE_SIZE = 25;

    /** A shared animation cache used to ensure Arrive can control it's heap usage */
    private static final AnimationCache<Arrive> sAnimationCache;

    // Set up the shared cache with a factory creating new Arrive instances
    static  {
        // Pool shared by every Arrive; checkout is through transition.
        sAnimationCache = new AnimationCache<Arrive>(Arrive.class, CACHE_SIZE, new AnimationCache.AnimationFactory<Arrive>() {

            @Override
            public Arrive create() {
                return new Arrive();
            }
        });
    }

    /** A shared utility vector3 */
    private static final Vec3 sVec3 = new Vec3(0, 0, 0);

    /** A shared utility matrix so the constant parts can be put into a swap */
    private static final Matrix sMatrix = new Matrix();

    /** A container for matrix values so we don't need to create new arrays */
    private static final float[] sMatrixValues = new float[9];

    /** A helper name for debugging */
    private String mName;

    /**
     * Transition between positions in a given duration not starting or ending in a velocity
     * @param duration the length of time to transition
     * @param toPosition the desired ending position
     * @param release the {@link Animation} to release if it is different then the new one
     */
    public static Arrive transition(float duration, float toPosition, Animation release) {
        return transition(duration, toPosition, null, release);
    }

    /**
     * Transition between two positions changing velocity and starting at an initial position
     *
     * @param duration the length of time to transition
     * @param toPosition the desired ending position
     * @param from the animation to transition from, null means from standing still at the initial position
     * @param release the {@link Animation} to release if it is different then the new one
     */
    public static Arrive transition(float duration, float toPosition, Animation from, Animation release) {
        // Releasing "from" only after reading its state would be required; here it is released
        // before its position and velocity are read, so this relies on release leaving that state
        // intact.
        if (from != release) {
            release(from);
        }
        return transition(duration, initialPosition(from), toPosition, initialVelocity(from), release);
    }

    /**
     * Transition between two positions starting with no velocity
     *
     * @param duration the length of time to transition
     * @param fromPosition the desired starting position
     * @param toPosition the desired ending position
     * @param release the {@link Animation} to release if it is different then the new one
     */
    public static Arrive transition(float duration, float fromPosition, float toPosition, Animation release) {
        return transition(duration, fromPosition, toPosition, 0, release);
    }

    /**
     * Transition between two positions starting at the velocity of another animation
     * @param duration the length of time to transition
     * @param fromPosition the desired starting position
     * @param toPosition the desired ending position
     * @param from the animation to transition from, null means from standing still at the initial position
     * @param release the {@link Animation} to release if it is different then the new one
     */
    public static Arrive transition(float duration, float fromPosition, float toPosition, Animation from, Animation release) {
        if (from != release) {
            release(from);
        }
        return transition(duration, fromPosition, toPosition, initialVelocity(from), release);
    }

    /**
     *
     * @param duration the length of time to transition
     * @param fromPosition the desired starting position
     * @param toPosition the desired ending position
     * @param startVelocity the velocity at the start of the new animation
     * @param release the {@link Animation} to release if it is different then the new one
     */
    public static Arrive transition(
            float duration,
            float fromPosition,
            float toPosition,
            float startVelocity,
            Animation release) {
        final float D = toPosition;
        final float T = duration;
        final float VS = startVelocity;

        // Setup B
        sVec3.x = 0 - VS;
        sVec3.y = 0;
        sVec3.z = D - fromPosition - VS * T;

        // Setup A
        sMatrix.reset();
        sMatrixValues[0] = T * T * T;
        sMatrixValues[1] = T * T;
        sMatrixValues[2] = T;
        sMatrixValues[3] = 3 * T * T;
        sMatrixValues[4] = 2 * T;
        sMatrixValues[5] = 1;
        sMatrixValues[6] = T * T * T * T/4;
        sMatrixValues[7] = T * T * T/3;
        sMatrixValues[8] = T * T/2;

        // Setup C
        sMatrix.setValues(sMatrixValues);
        // The matrix is singular when the duration is zero.
        sMatrix.invert(sMatrix);
        sVec3.multiplyInPlace(sMatrix);

        // Divides by 4, 3 and 2 to get position coefficients, so the position starts at
        // fromPosition with velocity VS and reaches toPosition at rest at time T.
        IInterpolator interpolator = new Quartic(
                sVec3.x / 4,
                sVec3.y / 3,
                sVec3.z / 2,
                VS,
                fromPosition);
        // Reuses "release" when it is an Arrive, otherwise takes an instance from the pool.
        return sAnimationCache.getAnimation(release, interpolator, duration);
    }

    /**
     * Construct a new animation an initial velocity from the Quartic to use
     * <br/>
     * Do not call directly. Use {@link #transition(float, float, Animation)} instead.
     */
    private Arrive() {
        super();
    }

    @Override
    public void release() {
        // Returns this instance to the shared pool; it must not be used afterwards.
        sAnimationCache.releaseAnimation(this);
    }
}
