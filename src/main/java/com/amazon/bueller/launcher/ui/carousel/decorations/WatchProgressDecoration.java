/*
 * Draws a watch-progress bar over the given rect: an empty nine-patch bar across the full width,
 * then a fill nine-patch whose width is the stored progress fraction of that width. Both
 * nine-patches are static and shared by all instances; they are built in the constructor and
 * rebuilt on the next draw after freeBitmapsAndDrawables.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;

public class WatchProgressDecoration extends ViewDecoration {
    private static NinePatchDrawable sBarNinePatch;
    private static NinePatchDrawable sFillNinePatch;

    /**
     * Stored as a fraction; both setters write the same field, and draw multiplies the bar width
     * by it.
     */
    private float mProgress = 0.f;

    private final Context mContext;

    public WatchProgressDecoration(final Context context) {
        mContext = context;

        ensureBitmapsAndDrawables(context);
    }

    /** Set progress as a value in the range [0, 1]. */
    public void setProgress(final float progress) {
        mProgress = progress;
    }

    /** Set progress as an integer value in the range [0, 100]. */
    public void setProgress(final int progress) {
        // Converts a percentage to a fraction; for example, 35 becomes 0.35.
        mProgress = progress / (float)100;
    }

    @Override
    public Rect getViewPadding(final Rect cover) {
        return cover;
    }

    @Override
    public void draw(Canvas canvas, Rect coverBounds) {
        if (coverBounds == null) {
            return;
        }

        // This rebuilds both shared nine-patches if they were freed after construction.
        ensureBitmapsAndDrawables(mContext);

        // The empty bar is drawn first across the full bounds, so the fill paints over its left
        // part.
        sBarNinePatch.setBounds(coverBounds);
        sBarNinePatch.draw(canvas);
        final float progressWithinBounds = (coverBounds.right - coverBounds.left) * mProgress;
        // Changes the caller's rect in place: with a width of 200 and progress 0.35, the fill is
        // 70 pixels, right becomes left + 70, and the caller sees that right edge after draw
        // returns.
        coverBounds.right = coverBounds.left + (int) progressWithinBounds;
        sFillNinePatch.setBounds(coverBounds);
        sFillNinePatch.draw(canvas);
    }

    private static void ensureBitmapsAndDrawables(Context context) {
        // Only the bar is checked; this is enough because both drawables are set and cleared
        // together.
        if (sBarNinePatch == null) {
            final Resources res = context.getResources();

            Bitmap background = BitmapFactory.decodeResource(res, R.drawable.content_related_progress_bar_empty);
            byte[] chunk = background.getNinePatchChunk();
            sBarNinePatch = new NinePatchDrawable(res, background, chunk, new Rect(), null);

            background = BitmapFactory.decodeResource(res, R.drawable.content_related_progress_bar_fill);
            chunk = background.getNinePatchChunk();
            sFillNinePatch = new NinePatchDrawable(res, background, chunk, new Rect(), null);
        }
    }

    /**
     * This drops both shared drawables; the next draw of any instance decodes them again.
     */
    public static void freeBitmapsAndDrawables() {
        sBarNinePatch = null;
        sFillNinePatch = null;
    }
}
