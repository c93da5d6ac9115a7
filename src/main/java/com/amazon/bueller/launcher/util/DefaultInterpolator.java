package com.amazon.bueller.launcher.util;

import android.view.animation.DecelerateInterpolator;

/**
 * Default animation interpolator.
 */
public class DefaultInterpolator extends DecelerateInterpolator {
}
