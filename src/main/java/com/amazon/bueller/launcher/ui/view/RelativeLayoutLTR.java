/*
 * RelativeLayout that always reports left-to-right layout direction, whatever the locale, and says
 * its direction can always be resolved. The extra resolve method does nothing.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Return ltr direction as layoutDirection.
 * (calling RTL compatible Resolve call is no op)
 */
public class RelativeLayoutLTR extends RelativeLayout {

    public RelativeLayoutLTR(Context context) {
        super(context);
    }

    public RelativeLayoutLTR(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RelativeLayoutLTR(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    /* no-op in LTR */
    }

    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    @Override
    public int getLayoutDirection() {
        // Returned for every locale, so children keep their left-to-right placement.
        return LAYOUT_DIRECTION_LTR;
    }
}
