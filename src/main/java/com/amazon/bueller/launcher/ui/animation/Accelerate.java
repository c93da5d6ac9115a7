package com.amazon.bueller.launcher.ui.animation;

import android.graphics.Matrix;

/**
 * A {@link Quartic} animation used to transition between velocities.
 *
 */
public class Accelerate extends Animation {

    /**
     * Transition between velocities in a given duration
     *
     * @param duration the length of time to transition
     * @param endVelocity the desired ending velocity
     */
    public static Accelerate transition(float duration, float endVelocity) {
        return transition(duration, endVelocity, null);
    }

    /**
     * @param duration the length of time to transition
     * @param endVelocity the desired ending velocity
     * @param from the animation to transition from, null means from standing still
     */
    public static Accelerate transition(float duration, float endVelocity, Animation from) {
        return transition(duration, initialVelocity(from), endVelocity);
    }

    /**
     * @param duration the length of time to transition
     * @param startVelocity the desired initial velocity
     * @param endVelocity the desired ending velocity
     */
    public static Accelerate transition(float duration, float startVelocity, float endVelocity) {
        // With Quartic coefficients (e, d, c, b, a) as passed below, velocity is 4e t^3 + 3d t^2 +
        // 2c t + b, so e = 0 leaves velocity v(t) = 3d t^2 + 2c t + VS.
        final float VS = startVelocity;
        final float VE = endVelocity;
        final float T = duration;

        // Solves p T^2 + q T = VE - VS (velocity reaches VE) and 2p T + q = 0 (acceleration is
        // zero at T) for p and q; the zero second entry encodes the zero end acceleration.
        Vec3 v = new Vec3(VE - VS, 0, 0);
        Matrix m = new Matrix();
        m.setValues(new float[]{
                T * T, T, 0,
                2*T,   1, 0,
                0,     0, 1 });
        // Matrix.invert returns false for a singular matrix, which here happens when the duration
        // is zero.
        m.invert(m);
        v = v.multiply(m);

        // Dividing by 3 and 2 turns the velocity coefficients back into position coefficients, and
        // the start position is zero, so positions are relative to the start.
        return new Accelerate(
                new Quartic(0, v.x/3, v.y/2, VS, 0),
                duration);
    }

    /**
     * Construct a new animation an initial velocity from the Quartic to use
     * Do not call directly. Use {@link Accelerate#transition(float, float)} instead.
     * @param animation a quartic appropriate for the desired transition
     * @param duration the time until the animation will complete
     */
    private Accelerate(IInterpolator animation, float duration) {
        super(animation, duration);
    }
}
