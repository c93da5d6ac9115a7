package com.amazon.bueller.launcher.ui.animation;

/**
 * Interpolator for 4th order equations with a starting position of e.
 */
public class Quartic implements IInterpolator {

    private final float a;
    private final float b;
    private final float c;
    private final float d;
    private final float e;

    /**
     * @param _a
     *            X^4 coefficient
     * @param _b
     *            X^3 coefficient
     * @param _c
     *            X^2 coefficient
     * @param _d
     *            X coefficient
     * @param _e
     *            X^0 coefficient
     */
    public Quartic(float _a, float _b, float _c, float _d, float _e) {
        a = _a;
        b = _b;
        c = _c;
        d = _d;
        e = _e;
    }

    public float position(double deltaTimeSec) {
        // e is the position at time 0. Velocity and acceleration are the first and second
        // derivatives of this polynomial.
        return (float) (a * deltaTimeSec * deltaTimeSec * deltaTimeSec * deltaTimeSec + b * deltaTimeSec
            * deltaTimeSec * deltaTimeSec + c * deltaTimeSec * deltaTimeSec + d * deltaTimeSec + e);
    }

    public float velocity(double deltaTimeSec) {
        return (float) (4 * a * deltaTimeSec * deltaTimeSec * deltaTimeSec + 3 * b * deltaTimeSec
            * deltaTimeSec + 2 * c * deltaTimeSec + d);
    }

    public float acceleration(double deltaTimeSec) {
        return (float) (12 * a * deltaTimeSec * deltaTimeSec + 6 * b * deltaTimeSec + 2 * c);
    }

}
