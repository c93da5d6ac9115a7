/*
 * Stand-in for the device maker's com.amazon.android.widget.AmazonTextView, the platform text view
 * of the device's firmware, which these machines lack. Here it is the plain android.widget.TextView.
 */
package com.amazon.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AmazonTextView extends TextView {

    public AmazonTextView(Context context) {
        super(context);
    }

    public AmazonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
