package com.amazon.bueller.launcher.ui.animation;

/**
 * Animation that begins at velocity v0 and uniformly decelerates towards the end velocity.
 */
public class Decelerate extends Animation {

    private final float mDuration;

    /**
     * New decelerate animation that stops at the target position.
     * 
     * @param targetPos The end position
     * @param previous The animation used to calculate the initial state
     * @return The new animation.
     */
    public static Decelerate transition(float targetPos, Animation previous) {
        float s0 = initialPosition(previous);
        float v0 = initialVelocity(previous);
        float v1 = 0; // Target velocity 0 because stopping.
        return transition(s0, targetPos, v0, v1);
    }

    /**
     * New decelerate animation that stops at the end position.
     * 
     * @param s0 The start position.
     * @param s1 The end position.
     * @param previous The previous animation used to calculate the initial velocity.
     */
    public static Decelerate transition(float s0, float s1, Animation previous) {
        return transition(s0, s1, initialVelocity(previous), 0);
    }

    /**
     * New decelerate animation. Starts at position 0.
     * 
     * @param s1 End position.
     * @param v0 Velocity at beginning of animation.
     * @return The new animation.
     */
    public static Decelerate transition(float s1, float v0) {
        float s0 = 0; // Starts at position 0.
        float v1 = 0; // Target velocity 0 because stopping.
        return transition(s0, s1, v0, v1);
    }

    /**
     * Total animation duration is based on position/velocity equation and initial/final velocity.
     * 
     * @param s0 Initial position.
     * @param s1 End position.
     * @param v0 Velocity at beginning of animation.
     * @param v1 Velocity at end of animation. should be 0, instead use another Animation type if
     *            velocity is non-zero.
     * @return The new animation.
     */
    public static Decelerate transition(float s0, float s1, float v0, float v1) {
        // This is constant acceleration from v1² = v0² + 2a(s1 - s0). Example: v0 = 10, v1 = 0, s0
        // = 0, s1 = 50 gives a = -1 and dT = 10. If s1 equals s0, this divides by zero.
        float a = (v1*v1 - v0*v0)/(2*(s1 - s0));
        // If v0 equals v1, a is 0 and this gives a NaN or infinite duration.
        float dT = (v1 - v0) / a;

        return new Decelerate(new SimpleMotion(s0, v0, a), dT);
    }

    private Decelerate(IInterpolator i, float dT) {
        super(i, dT);
        mDuration = dT;
    }

    public float getDuration() {
        return mDuration;
    }
}
