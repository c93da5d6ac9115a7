/*
 * Constant-acceleration motion: position s0 + v0·t + ½·a·t², velocity v0 + a·t. For example, s0=0,
 * v0=10, a=-5 at t=2 gives position 10 and velocity 0, the point where it stops.
 */
package com.amazon.bueller.launcher.ui.animation;

public class SimpleMotion implements IInterpolator {

    private final float a;
    private final float s0;
    private final float v0;
    
    /**
     * @param _s0 Initial position
     * @param _v0 Initial velocity
     * @param _a The acceleration
     */
    public SimpleMotion(float _s0, float _v0, float _a) {
        a = _a;
        s0 = _s0;
        v0 = _v0;
    }

    public float position(double deltaTimeSec) {
        return (float) (s0 + (v0 * deltaTimeSec) + (0.5 * a * deltaTimeSec * deltaTimeSec));
    }

    public float velocity(double deltaTimeSec) {
        return (float) (v0 + a * deltaTimeSec);
    }

    public float acceleration(double deltaTimeSec) {
        return a;
    }

}
