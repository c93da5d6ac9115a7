/*
 * Paints a fixed-height nine-patch banner along the top of a cover, with a right-aligned label
 * that reads the owned or rented string selected by setOwnership. The constructor fixes the font,
 * colour, size, padding and baseline offset. The nine-patch is static and shared by all instances;
 * it is built in the constructor and rebuilt on the next draw after freeBitmapsAndDrawables.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.amazon.res.AmazonInternalHelper;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;

public class OwnershipDecoration extends ViewDecoration {
    public enum Ownership {
        OWNED, RENTED
    }

    /**
     * Shared by every instance; draw changes its bounds before each paint, so each banner gets the
     * bounds of its own cover.
     */
    private static NinePatchDrawable sNinePatchDrawable;
    private final String mOwnershipText;
    private final String mRentedText;
    private final float mOwnershipHeight;
    private final Paint mFontPaint;
    private float mFontCenteredPosition = 0;
    private float mFontRightPadding = 0;
    /**
     * New decorations show the owned text until setOwnership is called.
     */
    private Ownership mOwnership = Ownership.OWNED;

    private final Context mContext;

    public OwnershipDecoration(final Context context) {
        mContext = context;
        ensureBitmapsAndDrawables(context);
        mOwnershipText = context.getString(R.string.ownership_text_movies_own);
        mRentedText = context.getString(R.string.ownership_text_movies_rent);
        mOwnershipHeight = context.getResources().getDimension(R.dimen.ownership_banner_height);
        mFontPaint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
        mFontPaint.setColor(context.getResources().getColor(R.color.banner_text));
        mFontPaint.setStyle(Paint.Style.FILL);
        mFontPaint.setTextSize(context.getResources().getDimension(R.dimen.ownership_text_size_med));
        // With right alignment, the x passed to drawText is where the text ends, so the label sits
        // mFontRightPadding inside the cover's right edge.
        mFontPaint.setTextAlign(Paint.Align.RIGHT);
        mFontPaint.setTypeface(AmazonInternalHelper.Typeface.HELVETICA_LT_75Bold());
        mFontRightPadding = context.getResources().getDimension(R.dimen.ownership_text_padding);
        Rect bounds = new Rect();
        mFontPaint.getTextBounds("a", 0, "a".length(), bounds);
        // This is the baseline offset from the banner top that centres a lowercase glyph
        // vertically. For example, a 40-pixel banner and a 10-pixel "a" give 25, so the glyph
        // covers 15 to 25, with 15 pixels above and below it.
        mFontCenteredPosition = (bounds.height() + mOwnershipHeight) * 0.5f;
   }

    public void setOwnership(final Ownership ownership) {
        mOwnership = ownership;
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

        // This rebuilds the shared nine-patch if freeBitmapsAndDrawables cleared it after
        // construction.
        ensureBitmapsAndDrawables(mContext);

        // The banner spans the ownership banner height from the cover's top edge before painting the nine patch.
        sNinePatchDrawable.setBounds(coverBounds.left, coverBounds.top, coverBounds.right,
                coverBounds.top + (int) mOwnershipHeight);
        sNinePatchDrawable.draw(canvas);

        // The ownership value selects which of the two strings is drawn; position and paint are
        // the same for both.
        switch (mOwnership) {
        case OWNED:
            canvas.drawText(mOwnershipText, coverBounds.right - mFontRightPadding, coverBounds.top + mFontCenteredPosition, mFontPaint);
            break;
        case RENTED:
            canvas.drawText(mRentedText, coverBounds.right - mFontRightPadding, coverBounds.top + mFontCenteredPosition, mFontPaint);
            break;
        }
    }

    private static void ensureBitmapsAndDrawables(Context context) {
        if (sNinePatchDrawable == null) {
            Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.ownership_message_bg_large);
            // The nine-patch chunk embedded in the decoded bitmap defines which regions stretch
            // when the banner is resized.
            byte[] chunk = background.getNinePatchChunk();

            sNinePatchDrawable = new NinePatchDrawable(
                    context.getResources(), background, chunk, new Rect(), null);
        }
    }

    /**
     * This clears the shared drawable; any live instance rebuilds it on its next draw.
     */
    public static void freeBitmapsAndDrawables() {
        sNinePatchDrawable = null;
    }
}
