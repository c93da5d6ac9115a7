/*
 * Checks CarouselAdapter2D as a list of rows and, on the shelves screen, how each row's cover
 * carousel is spaced and dimmed. The first test builds rows directly; the second starts the app
 * through Host and reads the adapter from the 2-D carousel.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter2D;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselRow2D;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselView2D;
import com.amazon.bueller.launcher.ui.carousel.view.ICarouselItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CarouselAdapter2DTest {

    /**
     * Builds a row with a title and the tombstone_text layout, passing null for the other
     * arguments.
     */
    private static CarouselRow2D row(String title) {
        return new CarouselRow2D(RuntimeEnvironment.getApplication(), title, null,
                R.layout.tombstone_text, null);
    }

    @Test
    public void rowsKeepTheirPlacesThroughInsertAndRemove() {
        CarouselAdapter2D rows = new CarouselAdapter2D();
        CarouselRow2D first = row("first");
        CarouselRow2D second = row("second");
        CarouselRow2D third = row("third");
        rows.add(first);
        rows.add(third);
        rows.insert(1, second);
        // Removing a row that is not in the list, or an index past the end, changes nothing; the
        // count stays at 3.
        rows.remove(row("absent"));
        rows.remove(5);

        assertEquals(3, rows.getCount());
        assertEquals(1, rows.indexOf(second));
        assertSame(third, rows.getItem(2));
        // Positions outside 0 to count-1 give null, and getView returns null for them as well.
        assertNull(rows.getItem(3));
        assertNull(rows.getItem(-1));
        assertNull(rows.getView(3, null, new FrameLayout(RuntimeEnvironment.getApplication())));

        rows.remove(second);
        assertSame(third, rows.getItem(1));
        // A row's id is its position, so the id shifts down once the row before it is removed.
        assertEquals(1, rows.getItemId(1));
    }

    @Test
    public void theSelectedRowsCoversAreLitTheOthersDimmedAndAllSpacedAlike() {
        MenuActivity activity = Host.start(ShelvesFragment.ID).get();
        CarouselAdapter2D rows = ((CarouselView2D) activity.findViewById(R.id.carousel_2d_id))
                .getAdapter();
        // The selection moves from row 0 to row 1.
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);

        // Every row's carousel gets the same spacing, taken from the dimension resource.
        float spacing = activity.getResources().getDimension(R.dimen.item_carousel_view_spacing);
        for (int i = 0; i < 2; i++) {
            CarouselView<?> covers = rows.getItem(i).getCarousel();
            assertEquals(spacing, covers.getSpacing(), 0.01f);
            for (int j = 0; j < covers.getChildCount(); j++) {
                float dimmed = ((ICarouselItemView) covers.getChildAt(j)).getDimmedAmount();
                // Only the covers in the selected row, row 1, are undimmed; those in row 0 have a
                // nonzero dimmed amount.
                assertEquals("row " + i, i == 1, dimmed == 0f);
            }
        }
    }
}
