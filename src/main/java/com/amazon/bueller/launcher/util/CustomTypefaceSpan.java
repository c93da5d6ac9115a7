package com.amazon.bueller.launcher.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import java.util.EnumMap;

/**
 * Allows spanned strings to be styled with a font.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private static final String FONT_FAMILY = "sans-serif";

    /**
     * Shared per FontType with no locking, so it is meant for main-thread use; one span object can
     * be reused across spans.
     */
    private static final EnumMap<FontUtils.FontType, TypefaceSpan> sCachedSpans = new EnumMap<>(FontUtils.FontType.class);

    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        mTypeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, mTypeface);
    }

    /**
     * Get the {@link TypefaceSpan} for the given {@link FontUtils.FontType}.
     *
     * @param fontType {@link FontUtils.FontType} to get the {@link TypefaceSpan} from
     * @return TypefaceSpan for the font type.
     */
    public static TypefaceSpan getTypefaceSpan(FontUtils.FontType fontType) {
        TypefaceSpan typefaceSpan = sCachedSpans.get(fontType);
        if (typefaceSpan == null) {
            // The family string only sets up the base class; drawing and measuring use the cached
            // Typeface.
            typefaceSpan = new CustomTypefaceSpan(FONT_FAMILY, fontType.getTypeface());
            sCachedSpans.put(fontType, typefaceSpan);
        }

        return typefaceSpan;
    }

    /**
     * Replaces the whole typeface, so any bold or italic from the base paint is dropped.
     */
    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        paint.setTypeface(tf);
    }
}
