/*
 * Pulsing alpha animation that swings from an end alpha toward a mid alpha and back, repeating
 * forever; every constructor runs init to set this up.
 */
package com.amazon.bueller.launcher.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;

/**
 * A pulsing animation - cycles between alpha of 1f and 0.4f by default
 *
 */
public class PulseAnimation extends AlphaAnimation
{
    public static final int PULSES_PER_DURATION = 1;

    public static final float DEFAULT_END_ALPHA = 1f;
    public static final float DEFAULT_MID_ALPHA = 0.4f;

    public PulseAnimation(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PulseAnimation(final float endAlpha, final float midAlpha)
    {
        super(endAlpha, midAlpha);
        init();
    }

    public PulseAnimation()
    {
        this(DEFAULT_END_ALPHA, DEFAULT_MID_ALPHA);
    }

    /**
     * A one-cycle CycleInterpolator maps progress t to sin(2πt), so alpha reaches midAlpha a
     * quarter of the way through and is back at endAlpha by half; with the defaults, 1 then 0.4
     * then 1.
     */
    private void init()
    {
        // cycle the alpha repeatedly, forever
        setInterpolator(new CycleInterpolator(PULSES_PER_DURATION));
        setRepeatMode(Animation.RESTART);
        setRepeatCount(Animation.INFINITE);
    }

}
