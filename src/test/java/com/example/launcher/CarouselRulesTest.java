/*
 * Checks the paging carousel's placement rules, its end-of-list bump, left-to-right image loading
 * and shadow padding. carousel() builds a fresh view from attributes so each placement test can
 * compare alignments on the same covers and sizes; the other tests use the running movie screen or
 * a bare view.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.decorations.ShadowDecoration;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CarouselRulesTest {

    /**
     * A carousel of the example's covers, 960 px wide with paddings 100 and 60, the selection
     * offset 20 px, laid out before its covers come so that they are placed at once, unfocused.
     */
    private static PagingCarouselView carousel(MenuActivity activity, String alignment,
            boolean keepLeftAligned) {
        // selection_alignment picks the placement rule, selection_offset shifts the selected
        // cover, and keep_left_aligned turns off the half-shortfall shift.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selection_alignment, alignment)
                .addAttribute(R.attr.selection_offset, "20px")
                .addAttribute(R.attr.keep_left_aligned, String.valueOf(keepLeftAligned))
                .build();
        PagingCarouselView carousel = new PagingCarouselView(activity, attrs);
        carousel.setPadding(100, 0, 60, 0);
        carousel.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 960, 300);
        carousel.setAdapter(
                new MovieAdapter(activity, Movies.all(activity), activity.getImageManager()));
        return carousel;
    }

    @Test
    public void leftAlignmentPutsTheSelectedCoverAtTheOffsetPlusHalfItsShortfallUnlessKeptLeft() {
        MenuActivity activity = Host.start().get();

        // Unfocused, the selected cover has the unselected scale 0.8 about its left edge.
        View selected = carousel(activity, "left", false).getSelectedView();
        // The 100 padding plus the 20 offset gives 120; a cover drawn at 0.8 falls short of its
        // slot by 0.2 of its width, and half of that is added, so a 200 px cover sits at 140.
        assertEquals(120 + 0.5f * 0.2f * selected.getWidth(), selected.getX(), 0.5f);
        // When kept left, the cover starts exactly at padding plus offset.
        assertEquals(120f, carousel(activity, "left", true).getSelectedView().getX(), 0f);
    }

    @Test
    public void centerCentresTheSelectedCoverBetweenThePaddingsAndFlexPullsTheFirstToTheStart() {
        MenuActivity activity = Host.start().get();

        View selected = carousel(activity, "center", false).getSelectedView();
        // The space between the paddings runs from 100 to 900, so its centre is 500; with the
        // offset, the selected cover's centre is at 520.
        assertEquals(100 + (900 - 100) / 2 + 20, selected.getX() + selected.getWidth() / 2f, 0.5f);
        // Scaled 0.8 about its centre, the first cover's left edge rests on the padding.
        selected = carousel(activity, "flex", false).getSelectedView();
        // A 200 px cover scaled 0.8 about its centre loses 20 px on each side, so its view sits at
        // 80; the offset is not applied here.
        assertEquals(100f, selected.getX() + 0.1f * selected.getWidth(), 0.5f);
    }

    @Test
    public void rightOnTheLastCoverBumpsAndKeepsTheSelection() {
        MenuActivity activity = Host.start().get();
        // Six presses from the first of seven covers reach the last one, at index 6.
        for (int i = 0; i < 6; i++) {
            Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }

        // The press at the end is still consumed and returns true, even though there is nowhere to
        // move.
        assertTrue(activity.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Gives the bump time to play out before the selection is read.
        Host.idle(500);

        assertEquals(6, Host.carousel(activity).getSelectedItemPosition());
    }

    @Test
    public void leftToRightLoadingShowsOnlyCoversBeforeTheLoadIndex() {
        MenuActivity activity = Host.start().get();
        // A bare view with no attributes that is never laid out.
        PagingCarouselView carousel = new PagingCarouselView(activity, null);

        carousel.setLoadLeftToRight(false);
        // With left-to-right loading off, any index may show its image.
        assertTrue(carousel.canShowImage(100));
        carousel.setLoadLeftToRight(true);
        assertTrue(carousel.canShowImage(0));
        // With left-to-right loading on and nothing loaded yet, index 0 may show its image but
        // index 100 may not.
        assertFalse(carousel.canShowImage(100));
    }

    @Test
    public void shadowPadsTheCoverByTheFocusedShadowWidthOnEachSide() {
        MenuActivity activity = Host.start().get();

        Rect padded = new ShadowDecoration(activity).getViewPadding(new Rect(10, 20, 110, 170));

        // 8 px is added on each side: 10-8, 20-8, 110+8 and 170+8.
        assertEquals(new Rect(2, 12, 118, 178), padded);
    }
}
