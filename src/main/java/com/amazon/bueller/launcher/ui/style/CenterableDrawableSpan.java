package com.amazon.bueller.launcher.ui.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Shows a drawable in place of the text it spans, centred on the text line. The drawable's bounds
 * are set by the caller.
 */
public class CenterableDrawableSpan extends DynamicDrawableSpan {

    private final Drawable mDrawable;

    public CenterableDrawableSpan(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The middle of the text line, between its ascent and descent around the baseline y.
        final int centerY = y + (fm.ascent + fm.descent) / 2;
        canvas.save();
        canvas.translate(x, centerY - mDrawable.getBounds().height() / 2);
        mDrawable.draw(canvas);
        canvas.restore();
    }
}
