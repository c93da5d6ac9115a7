/*
 * Frame layout that reports a left-to-right layout direction and says it can resolve that
 * direction, whatever the locale.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This is just a left-to-right FrameLayout: it always reports a left-to-right layout direction.
 */
public class FrameLayoutLTR extends FrameLayout {

    public FrameLayoutLTR(final Context context) {
        super(context);
    }

    public FrameLayoutLTR(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutLTR(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void resolveRtlPropertiesIfNeeded_2() {

    }

    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    @Override
    public int getLayoutDirection() {
        // FrameLayout reads this value when it positions children, so its start and end gravities
        // resolve as left and right.
        return LAYOUT_DIRECTION_LTR;
    }
}
