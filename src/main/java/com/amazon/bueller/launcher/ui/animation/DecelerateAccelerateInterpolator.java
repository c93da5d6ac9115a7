/*
 * Maps animation progress through two curves split at an inflection point: below it a shifted
 * eighth-power curve, at or above it input raised to 1.8 plus an offset. The XML constructor sets
 * the point to 0, so non-negative inputs take the second branch.
 */
package com.amazon.bueller.launcher.ui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/**
 * An interpolator with two polynomials
 */
public class DecelerateAccelerateInterpolator implements Interpolator {

    private final float inflectionPoint;

    public DecelerateAccelerateInterpolator(float inflectionPoint) {
        this.inflectionPoint = inflectionPoint;
    }

    public DecelerateAccelerateInterpolator(Context context, AttributeSet attrs) {
        inflectionPoint = 0;
    }

    @Override
    public float getInterpolation(float input) {
        if (input < inflectionPoint) {
            return (float) (1.0 - Math.pow(0.792 - input, 8.0) - 0.85);
        } else {
            return (float) (Math.pow(input, 1.8) + 0.08835);
        }
    }

}
