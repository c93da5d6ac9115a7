/*
 * Checks that IconTextView replaces the bracketed remote button tags it knows with
 * CenterableDrawableSpan icons and leaves unknown tags, such as [VOLUME], as plain text. It also
 * checks that the view measures tall enough to hold an icon even at a small text size. Native
 * graphics mode gives real text measurement.
 */
package com.amazon.bueller.launcher.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;

import com.amazon.bueller.launcher.ui.style.CenterableDrawableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconTextViewTest {

    @Test
    public void remoteButtonTagsBecomeIconsAndTheLineGrowsToHoldThem() {
        IconTextView hint = new IconTextView(RuntimeEnvironment.getApplication());
        // At 8sp a plain text line is small, so the height check below shows that the line grows
        // to fit the icon.
        hint.setTextSize(8);
        hint.setText("Press [BACK] or [HOME], not [VOLUME]");

        Spanned text = (Spanned) hint.getText();
        CenterableDrawableSpan[] icons =
                text.getSpans(0, text.length(), CenterableDrawableSpan.class);
        // Two spans, matched here in text order, each covering the whole tag including its
        // brackets.
        assertEquals(2, icons.length);
        assertEquals("[BACK]", text.subSequence(text.getSpanStart(icons[0]),
                text.getSpanEnd(icons[0])).toString());
        assertEquals("[HOME]", text.subSequence(text.getSpanStart(icons[1]),
                text.getSpanEnd(icons[1])).toString());

        hint.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(hint.getMeasuredHeight() >= icons[0].getDrawable().getIntrinsicHeight());
    }
}
