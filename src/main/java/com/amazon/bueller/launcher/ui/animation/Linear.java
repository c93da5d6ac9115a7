/*
 * Straight-line motion: position is velocity a times seconds plus start b, velocity stays a,
 * acceleration is zero. For example, a=2, b=5 at 3 s gives 11.
 */
package com.amazon.bueller.launcher.ui.animation;

/**
 * A linear interpolator.
 */
public class Linear implements IInterpolator {

    private final float a;
    private final float b;

    /**
     * @param _a
     *            Velocity
     * @param _b
     *            Starting position
     */
    public Linear(float _a, float _b) {
        a = _a;
        b = _b;
    }

    public float position(double deltaTimeSec) {
        return (float) (a * deltaTimeSec + b);
    }

    public float velocity(double deltaTimeSec) {
        return a;
    }

    public float acceleration(double deltaTimeSec) {
        return 0f;
    }

}
