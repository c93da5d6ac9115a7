/*
 * A text view that applies a font and an optional text shadow from XML attributes or a text
 * appearance, and reports a left-to-right layout direction. Both the constructors with attributes
 * and setTextAppearance feed one parser, which sets the typeface, picks the shadow color and
 * applies or clears the shadow layer.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.amazon.android.widget.AmazonTextView;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.util.FontUtils;

public class FontableTextView extends AmazonTextView {
    protected static final String TAG = "fontable";

    protected static final boolean DEFAULT_SHADOW = false;

    /**
     * Stays 0 until a style enables the shadow. It keeps the last color read, even after a later
     * style disables the shadow.
     */
    private int mShadowColor = 0;

    public FontableTextView(Context context) {
        super(context);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceFromAttr(attrs);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypefaceFromAttr(attrs);
    }
    
    private void setTypefaceFromAttr(AttributeSet attrs)
    {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontableTextView);
        // parseStyleAttrs recycles the array after reading it.
        parseStyleAttrs(a);
    }

    private void setTextShadow(boolean textShadow) {
        Resources res = getResources();
        if (textShadow) {
            float shadowDx = res.getDimension(R.dimen.ux_shadow_dx);
            float shadowDy = res.getDimension(R.dimen.ux_shadow_dy);
            float shadowRadius = res.getDimension(R.dimen.ux_shadow_radius);
            setShadowLayer(shadowRadius, shadowDx, shadowDy, mShadowColor);
        } else {
            // A zero radius, offset and color removes any shadow set by an earlier style.
            setShadowLayer(0, 0, 0, 0);
        }
    }

    private void parseStyleAttrs(TypedArray a) {

        final int typefaceValue = a.getInt(R.styleable.FontableTextView_font, -1);
        specifyTypeface(typefaceValue);

        boolean textShadow = a.getBoolean(R.styleable.FontableTextView_textShadow, DEFAULT_SHADOW);

        // The color is read only when the shadow is on, falling back to the ux_shadow_color
        // resource when the style gives no android:shadowColor.
        if (textShadow) {
            int defaultShadowColor = this.getResources().getColor(R.color.ux_shadow_color);
            mShadowColor = a.getColor(R.styleable.FontableTextView_android_shadowColor, defaultShadowColor);
        }

        setTextShadow(textShadow);
        a.recycle();
    }

    @Deprecated
    public void setTypeface(int typefaceValue) {
        // Goes through the same edit-mode check as XML-supplied fonts.
        specifyTypeface(typefaceValue);
    }

    private void specifyTypeface(int typefaceValue) {
        if (!isInEditMode()) {
            FontUtils.setFont(this, typefaceValue);
        }
    }


    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        final TypedArray a = getContext().obtainStyledAttributes(resid, R.styleable.FontableTextView);
        parseStyleAttrs(a);
    }

    public void resolveRtlPropertiesIfNeeded_2() {

    }

    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    @Override
    public int getLayoutDirection() {
        // Returns left-to-right whatever the locale or the layoutDirection attribute.
        return LAYOUT_DIRECTION_LTR;
    }

}
