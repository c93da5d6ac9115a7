/*
 * Checks moving through the rows of the 2-D shelves screen and opening one of them. Pressing right
 * on a row switches the activity to the shelf screen over that row's own adapter, and back returns
 * to the shelves screen with the same row still selected.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter2D;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselView2D;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;
import com.amazon.bueller.launcher.ui.view.FocusedShimmerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CarouselFragment2DTest {

    /**
     * The row's title view, found inside its container.
     */
    private static View tombstone(CarouselAdapter2D rows, int row) {
        return rows.getItem(row).getContainer().findViewById(R.id.stub_view);
    }

    @Test
    public void rowsMoveUpAndDownAndRightOpensTheRowNestedUntilBack() {
        MenuActivity activity = Host.start(ShelvesFragment.ID).get();
        CarouselView2D carousel = (CarouselView2D) activity.findViewById(R.id.carousel_2d_id);
        CarouselAdapter2D rows = carousel.getAdapter();

        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down, down, up ends on row 1.
        Host.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1, carousel.getSelectedItemPosition());
        // The selected row's title is bright and shimmers; the others are dimmed.
        assertEquals(1f, tombstone(rows, 1).getAlpha(), 0.01f);
        assertTrue(tombstone(rows, 0).getAlpha() < 0.5f);
        // The shimmer, one per activity, is attached to the selected row's title.
        assertSame(tombstone(rows, 1), FocusedShimmerView.getInstance(activity).getParentView());

        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(ShelfFragment.ID, activity.getFragment().getFragmentId());
        PagingCarouselView shelf =
                (PagingCarouselView) ((ShelfFragment) activity.getFragment()).getCarousel();
        // The shelf shows the very adapter of the row it was opened from.
        assertSame(rows.getItem(1).getAdapter(), shelf.getAdapter());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right now moves within the shelf, from cover 0 to cover 1.
        assertEquals(1, shelf.getSelectedItemPosition());

        Host.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(ShelvesFragment.ID, activity.getFragment().getFragmentId());
        // Back restores the row selection the shelves screen had before.
        assertEquals(1, carousel.getSelectedItemPosition());
    }
}
