/*
 * Dims a cover by drawing a black rectangle over it. The requested amount is scaled to at most
 * half opacity, and setDimmedAmount reports only changes that alter the integer alpha.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;

public class DimmerDecoration extends ViewDecoration
{
    private static final float MAX_DIM_AMOUNT = 0.5f;
    private static final float MIN_ALPHA = 1.0f / 255.0f;
    private final Paint mPaint = new Paint();
    private float mDimAmount = 0.0f;
    private int mAlpha = 0;

    public DimmerDecoration()
    {
        mPaint.setARGB(0, 0, 0, 0);
    }

    /**
     * 0.0 = not dimmed, all the way to 1.0 completely dimmed
     * @param amount amount from 0 to 1
     * @return whether the drawn alpha changed
     */
    public boolean setDimmedAmount(float amount)
    {
        boolean change = false;
        // Input is scaled by MAX_DIM_AMOUNT, so a full request of 1.0 becomes 0.5 and an alpha of
        // (int) 127.5 = 127.
        float dimAmount = amount * MAX_DIM_AMOUNT;

        if (dimAmount != mDimAmount)
        {
            mDimAmount = dimAmount;

            int alpha = (int) (255.0 * dimAmount);

            // mDimAmount is stored even when a tiny change leaves the integer alpha unchanged, but
            // in that case no change is reported.
            if (alpha != mAlpha)
            {
                change = true;
                mAlpha = alpha;
                mPaint.setARGB(alpha, 0, 0, 0);
            }
        }

        return change;
    }

    public float getDimmedAmount()
    {
        return mDimAmount;
    }

    public float getDimmedAmountUnfiltered()
    {
        // Divides out MAX_DIM_AMOUNT to recover the amount originally passed in.
        return mDimAmount/MAX_DIM_AMOUNT;
    }

    @Override
    public Rect getViewPadding(Rect cover)
    {
        return cover;
    }

    @Override
    public void draw(Canvas canvas, Rect coverBounds)
    {
        // Dim amounts below 1/255 are not drawn.
        if (coverBounds != null && mDimAmount >= MIN_ALPHA)
        {
            canvas.drawRect(coverBounds, mPaint);
        }
    }
}
