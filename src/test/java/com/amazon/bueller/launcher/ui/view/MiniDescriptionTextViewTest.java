/*
 * Checks MiniDescriptionTextView, whose two TextView children are the body at index 0 and the
 * footer at index 1. The description helper lays out text 300 pixels wide with three lines at most
 * and a 20 pixel font. The tests check where a cut falls with and without the guillemet, that text
 * which just fits needs no ellipsis, and how maxLines from a layout and the default height behave.
 */
package com.amazon.bueller.launcher.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniDescriptionTextViewTest {

    /**
     * Only lowercase words with single spaces between them, so a space before or after the footer
     * text shows a cut between words.
     */
    private static final String WORDS = "a lighthouse keeper on a northern island keeps a log of"
            + " the lights he sees over the sea each winter night until one night the lights"
            + " answer back and he sets out in a small boat to find who sends them";

    /** A description three lines high, 300 pixels wide, laid out with the given text. */
    private static MiniDescriptionTextView description(String text, boolean guillemet) {
        MiniDescriptionTextView view =
                new MiniDescriptionTextView(RuntimeEnvironment.getApplication());
        // Setting both children to 20 pixels makes the line breaks independent of the default text
        // size and the screen density.
        for (int i = 0; i < 2; i++) {
            ((TextView) view.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        }
        view.setMaxLines(3);
        view.setUseGuillemet(guillemet);
        view.setText(text);
        // Exactly 300 pixels wide with an unspecified height, so the view chooses its own height
        // from its lines.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view;
    }

    private static String footer(MiniDescriptionTextView view) {
        return ((TextView) view.getChildAt(1)).getText().toString();
    }

    @Test
    public void aCutDescriptionEndsBetweenWords() {
        MiniDescriptionTextView withGuillemet = description(WORDS, true);
        String shown = footer(withGuillemet);
        assertTrue(withGuillemet.isEllipsized());
        // The character just before the footer's text in WORDS is a space, so the footer starts on
        // a word boundary; its trailing space shows that it ends on one too.
        assertEquals(' ', WORDS.charAt(WORDS.indexOf(shown) - 1));
        assertTrue(shown.endsWith(" "));

        // Without the guillemet the last line runs on to the end of the next word, and the footer
        // ellipsizes it.
        MiniDescriptionTextView plain = description(WORDS, false);
        assertTrue(plain.isEllipsized());
        // Without the guillemet the footer starts with the same text but is longer, because it
        // runs on into the next word.
        assertTrue(footer(plain).startsWith(shown));
        assertTrue(footer(plain).length() > shown.length());
        assertTrue(footer(plain).endsWith(" "));
    }

    @Test
    public void oneLineMoreThanTheBodyFitsTheFooterWholeAndShortTextNeedsNone() {
        String footer = footer(description(WORDS, true));
        // Cuts WORDS just after the footer's text, which is exactly what three lines show in the
        // guillemet case.
        String threeLines = WORDS.substring(0, WORDS.indexOf(footer) + footer.length());

        MiniDescriptionTextView view = description(threeLines, true);
        assertFalse(view.isEllipsized());
        // The shortened text fills all three lines with the same footer and needs no ellipsis.
        assertEquals(3, view.getLineCount());
        assertEquals(footer, footer(view));

        view = description("a lighthouse keeper", true);
        assertFalse(view.isEllipsized());
        assertEquals(1, view.getLineCount());
    }

    @Test
    public void maxLinesFromTheLayoutAreTheBodysAndNoneKeepsTheDefault() {
        MiniDescriptionTextView view = new MiniDescriptionTextView(
                RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxLines, "2").build());
        // A layout maxLines of 2 gives 3 here: the attribute sets the body's lines, and the footer
        // adds one.
        assertEquals(3, view.getMaxLines());

        view = new MiniDescriptionTextView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With no maxLines set, the default is three lines, so the measured height is three body
        // line heights.
        assertEquals(3 * ((TextView) view.getChildAt(0)).getLineHeight(),
                view.getMeasuredHeight());
    }
}
