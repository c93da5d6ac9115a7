package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;

import com.amazon.bueller.launcher.ui.carousel.decorations.ShadowDecoration;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CarouselRulesTest {

    @Test
    public void rightOnTheLastCoverBumpsAndKeepsTheSelection() {
        MenuActivity activity = Host.start().get();
        for (int i = 0; i < 6; i++) {
            Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }

        assertTrue(activity.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle(500);

        assertEquals(6, Host.carousel(activity).getSelectedItemPosition());
    }

    @Test
    public void leftToRightLoadingShowsOnlyCoversBeforeTheLoadIndex() {
        MenuActivity activity = Host.start().get();
        PagingCarouselView carousel = new PagingCarouselView(activity, null);

        carousel.setLoadLeftToRight(false);
        assertTrue(carousel.canShowImage(100));
        carousel.setLoadLeftToRight(true);
        assertTrue(carousel.canShowImage(0));
        assertFalse(carousel.canShowImage(100));
    }

    @Test
    public void shadowPadsTheCoverByTheFocusedShadowWidthOnEachSide() {
        MenuActivity activity = Host.start().get();

        Rect padded = new ShadowDecoration(activity).getViewPadding(new Rect(10, 20, 110, 170));

        assertEquals(new Rect(2, 12, 118, 178), padded);
    }
}
