/*
 * A toggle button that applies a font from XML attributes or a text appearance. When it is built
 * without an id of its own, it tries to take a platform-internal id. Each font path obtains a
 * styled array and hands it to setFont, which reads the value, recycles the array and applies the
 * font outside edit mode.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.util.FontUtils;

public class FontableToggleButton extends ToggleButton {

    private static final String TAG = FontableToggleButton.class.getSimpleName();

    public FontableToggleButton(Context context) {
        super(context);
        init();
    }

    public FontableToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypefaceFromAttr(attrs);
        init();
    }

    public FontableToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypefaceFromAttr(attrs);
        init();
    }

    private void init() {
        // getId() <= 0 covers both View.NO_ID (-1) and 0.
        if (getId() <= 0) {
            // Without an id of its own, take the platform's internal switchWidget id.
            try {
                final Class<?> idClazz = Class.forName("com.android.internal.R$id");
                final Field idField = idClazz.getField("switchWidget");
                setId(idField.getInt(null));
            } catch (Throwable t) {
                Log.w(TAG, "init: exception", t);
            }
        }
    }

    private void setTypefaceFromAttr(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontableToggleButton);
        setFont(a);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);

        final TypedArray a = getContext().obtainStyledAttributes(resid, R.styleable.FontableToggleButton);
        setFont(a);
    }

    private void setFont(final TypedArray a) {
        final int typefaceValue = a.getInt(R.styleable.FontableToggleButton_font, -1);
        // The value is read before recycling, since the array must not be used after recycle.
        a.recycle();
        if (!isInEditMode()) {
            FontUtils.setFont(this, typefaceValue);
        }
    }
}
