package com.amazon.bueller.launcher.ui.animation;

/**
 * An {@link AnimationSequence} which transitions from one velocity to another
 * then coasts once the transition is complete
 *
 */
public class AccelerateAndCoast extends AnimationSequence {

    /** The amount of time to use a coast deceleration, Float.MAX_VALUE means forever */
    private final float mCoastDuration;

    /**
     * Latches once the accelerate finishes so the switch to Coast happens a single time.
     */
    private boolean mSteadyState = false;

    /**
     * Transition to a different velocity then decelerate at a coast until stopped
     * @see {@link #transition(float, float)}
     * @param duration the length of time to accelerate for
     * @param endVelocity the desired ending velocity
     */
    public static AccelerateAndCoast transition(float duration, float endVelocity) {
        return transition(duration, endVelocity, Float.MAX_VALUE, null);
    }

    /**
     * Transition to a different velocity then decelerate at a coast until stopped
     * @see {@link #transition(float, float)}
     * @param duration the length of time to accelerate for
     * @param endVelocity the desired ending velocity
     * @param from the animation to transition from, null means from standing still
     */
    public static AccelerateAndCoast transition(float duration, float endVelocity, Animation from) {
        return transition(duration, endVelocity, Float.MAX_VALUE, from);
    }

    /**
     * Transition to a different velocity then decelerate at a coast for a period of time
     * <br/>
     * This can be used easily in several ways, the most common would probably be:<br/>
     * <code>
     * AccelerateAndCoast.transition(1F, endVelocity, Float.MAX_VALUE, from);
     * </code>
     *
     * @param duration the length of time to accelerate for
     * @param endVelocity the desired ending velocity
     * @param coastDuration the length of time to coast for, use Float.MAX_VALUE to coast
     *                      to a stop
     * @param from the animation to transition from, null means from standing still
     */
    public static AccelerateAndCoast transition(float duration, float endVelocity, float coastDuration, Animation from) {
        return new AccelerateAndCoast(duration, endVelocity, coastDuration, from);
    }

    /**
     * Construct a new animation which can transition an initial velocity to a de-accelerating coast
     * Do not call directly. Use {@link #transition(float, float)} instead.
     * @param accelDuration how long to accelerate for
     * @param velocityEnd the desired velocity after the transition
     * @param coastDuration how long to coast to a stop, Float.MAX_VALUE for a coast to a stop
     * @param from the animation to transition from before the accelerate
     */
    private AccelerateAndCoast(float accelDuration, float velocityEnd, float coastDuration, Animation from) {
        // No interpolator of its own; position, velocity and completion are all delegated to
        // mCurrentAnimation.
        super(null, 0F);

        // Setup the accelerate and set the default state
        mCurrentAnimation = Accelerate.transition(accelDuration, velocityEnd, from);
        mCoastDuration = coastDuration;
    }

    @Override
    public float update() {
        // The frame's value comes from the animation that was current before any switch, so the
        // frame that finishes the accelerate still reports the accelerate's final position.
        float current = mCurrentAnimation.update();
        if(!mSteadyState && mCurrentAnimation.isComplete()) {
            // An acceleration to a coast
            mSteadyState = true;
            // Coast takes the finished accelerate as its source so the coast starts from the
            // accelerate's end state; the accelerate is not referenced after this.
            mCurrentAnimation = Coast.transition(mCoastDuration, mCurrentAnimation);
        }

        return current;
    }
}
