package com.amazon.bueller.launcher.util;

import android.amazon.res.AmazonInternalHelper;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

/**
 * Utilities to customize fonts.
 */
public class FontUtils {
    private static final String TAG = FontUtils.class.getSimpleName();

    /**
     * Sets the Typeface, in addition to setting the SUBPIXEL_TEXT_FLAG for the {@link android.graphics.Paint} that renders the text within a {@link TextView}.
     *
     * @param v        {@link TextView} that should have the Typeface + SUBPIXEL_TEXT_FLAG set.
     * @param typeface {@link Typeface} that should be set.
     */
    public static void setFont(TextView v, Typeface typeface) {
        // A null typeface leaves the view unchanged, including its paint flags.
        if (typeface != null) {
            v.setTypeface(typeface);
            v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Sets the Typeface, in addition to setting the SUBPIXEL_TEXT_FLAG for the {@link android.graphics.Paint} that renders the text within a {@link TextView}.
     *
     * @param v        {@link TextView} to set the font on
     * @param fontName The name of the font in the {@link FontUtils.FontType} enum that should be set
     * @deprecated Use resource/int/integer and call {@link #setFont(TextView, int)} instead.
     */
    @Deprecated
    public static void setFont(TextView v, String fontName) {
        if (fontName != null) {
            // valueOf throws IllegalArgumentException for a name not in FontType, and matching is
            // case-sensitive; that index then goes through the int overload.
            setFont(v, FontType.valueOf(fontName).ordinal());
        } else {
            Log.w(TAG, "Fontable without font");
            setFont(v, AmazonInternalHelper.Typeface.HELVETICA_LT_65MEDIUM());
        }
    }

    /**
     * Sets the Typeface, in addition to setting the SUBPIXEL_TEXT_FLAG for the {@link android.graphics.Paint} that renders the text within a {@link TextView}.
     *
     * @param v           {@link TextView} to pupulate the font style information into.
     * @param fontTypeVal font value from the list of fonts in the {@link FontType}
     */
    public static void setFont(TextView v, int fontTypeVal) {
        FontType fontType = null;
        // Out-of-range values, negatives included, fall back to the default typeface and log a
        // warning. For example, 7 or -1 gives HELVETICA_LT_65MEDIUM.
        if (0 <= fontTypeVal && fontTypeVal < FontType.getFontTypes().length) {
            fontType = FontType.getFontTypes()[fontTypeVal];
        }

        final Typeface typeface = fontType == null
                ? defaultToRegular(fontTypeVal)
                : fontType.getTypeface();

        setFont(v, typeface);
    }

    /**
     * Logs that the font index was invalid, and returns the default regular typeface.
     *
     * @param fontTypeIdx the index of the requested font that didn't fit within the list
     * @return AmazonInternalHelper.Typeface.HELVETICA_LT_65MEDIUM()
     */
    private static Typeface defaultToRegular(int fontTypeIdx) {
        Log.w(TAG, "Using default font. Valid font not supplied.");
        if (Utils.isSafeLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Specified font " + fontTypeIdx + " not in FontUtils.FontType");
        }
        return AmazonInternalHelper.Typeface.HELVETICA_LT_65MEDIUM();
    }

    /**
     * Fonts specific to Bueller.
     */
    public enum FontType {
        HelveticaNeue(AmazonInternalHelper.Typeface.HELVETICA_LT_65MEDIUM()),
        HelveticaNeueMedium(AmazonInternalHelper.Typeface.HELVETICA_LT_65MEDIUM()),
        HelveticaNeueBold(AmazonInternalHelper.Typeface.HELVETICA_LT_75Bold()),
        HelveticaNeueLight(AmazonInternalHelper.Typeface.HELVETICA_NE_LT_45Light()),
        HelveticaNeueUltraLight(AmazonInternalHelper.Typeface.HELVETICA_NE_LT_45Light()),
        HelveticaNeueLightItalic(AmazonInternalHelper.Typeface.HELVETICA_LT_56Italic()),
        HelveticaNeueBoldItalic(AmazonInternalHelper.Typeface.HELVETICA_LT_76BoldItalic());

        /**
         * Caches values(), since each call to values() allocates a new array.
         */
        private static FontType[] sFontTypes = null;
        private final Typeface mTypeface;

        FontType(Typeface typeface) {
            mTypeface = typeface;
        }

        Typeface getTypeface() {
            return mTypeface;
        }

        private synchronized static FontType[] getFontTypes() {
            if (null == sFontTypes) {
                sFontTypes = values();
            }
            return sFontTypes;
        }
    }
}
