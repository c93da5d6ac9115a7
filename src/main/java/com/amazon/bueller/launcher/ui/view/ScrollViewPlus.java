package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll, and each layout, to its OnScrollListener, telling it
 * whether the content stands at its start or its end.
 */
public class ScrollViewPlus extends ScrollView {

    /**
     * Told where the content stands after it scrolled or was laid out.
     */
    public interface OnScrollListener {
        /**
         * @param dy the distance just scrolled, in pixels
         * @param percentComplete how far through the scroll range the content stands, 0 to 1
         * @param atOriginPixel whether the content stands at its start
         * @param atEndPixel whether the content stands at its end
         */
        public void onScroll(ScrollViewPlus scroller, int dy, float percentComplete,
                boolean atOriginPixel, boolean atEndPixel);
    }

    private OnScrollListener mOnScrollListener;

    public ScrollViewPlus(Context context) {
        super(context);
    }

    public ScrollViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScroll(t - oldt);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyScroll(0);
    }

    private void notifyScroll(int dy) {
        if (mOnScrollListener == null) {
            return;
        }
        int range = 0;
        if (getChildCount() > 0) {
            range = Math.max(0, getChildAt(0).getHeight()
                    - (getHeight() - getPaddingTop() - getPaddingBottom()));
        }
        final int y = getScrollY();
        final float percentComplete = range == 0 ? 1f : (float) y / range;
        mOnScrollListener.onScroll(this, dy, percentComplete, y <= 0, y >= range);
    }
}
