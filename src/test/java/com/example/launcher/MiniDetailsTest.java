/*
 * Tests the details card shown under each cover and the dialog that opens a long description. The
 * card helper reads each card from MiniDetailsContainer by carousel position. After a right press,
 * only the card of the selected cover is visible, and it shows that movie's title, year, runtime,
 * rating and description. Down, right and center then work the card's buttons, marking each with
 * activated rather than focus, while the carousel keeps its selection. Activating an ellipsized
 * description opens a "read text" dialog fragment that scrolls by remote and closes on back.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.minidetails.MiniDetailsContainer;
import com.amazon.bueller.launcher.ui.view.MiniDescriptionTextView;
import com.amazon.bueller.launcher.ui.view.MiniDetailsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MiniDetailsTest {

    /** The card shown under the cover at the given position. */
    private static MiniDetailsView card(MenuActivity activity, int position) {
        // Assumes the view the container holds at that position is a MiniDetailsView; any other
        // view fails the cast.
        return (MiniDetailsView) ((MiniDetailsContainer)
                activity.findViewById(R.id.mini_details_frame)).getView(position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardFadesInUnderTheSelectedCoverAndItsButtonsTakeTheRemote() {
        MenuActivity activity = Host.start().get();
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        MiniDetailsView card = card(activity, 1);
        // The selected card is fully shown and the card it replaced is fully hidden.
        assertEquals(1f, card.getAlpha(), 0f);
        assertEquals(0f, card(activity, 0).getAlpha(), 0f);
        assertEquals("The Long Harbour", text(card, R.id.title_text));
        assertEquals("2014", text(card, R.id.year_text));
        assertEquals("2 hrs 1 min", text(card, R.id.runtime_text));
        assertEquals(3.5f, ((RatingBar) card.findViewById(R.id.rating_stars)).getRating(), 0f);
        // The description is compared with the catalog's text in full, so with this movie it is
        // not cut short.
        assertEquals(Movies.all(activity).get(1).getDescription(), ((MiniDescriptionTextView)
                card.findViewById(R.id.ellipsized_description_text)).getText().toString());

        // The first down moves into the card and activates its play button.
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(card.findViewById(R.id.play_movie_button).isActivated());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(card.findViewById(R.id.watchlist_button).isActivated());
        // Right was used by the card and did not move the carousel.
        assertEquals(1, Host.carousel(activity).getSelectedItemPosition());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Add to Watchlist: The Long Harbour", ShadowToast.getTextOfLatestToast());

        // Down from the buttons leaves the card focused. Up gives focus back, and so does back
        // after another down.
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(card.isFocused());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(card.isFocused());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(card.isFocused());
    }

    @Test
    public void aLongDescriptionEndsInAGuillemetThatOpensTheWholeTextToRead() {
        MenuActivity activity = Host.start().get();
        MiniDescriptionTextView description = (MiniDescriptionTextView) card(activity, 0)
                .findViewById(R.id.ellipsized_description_text);
        // Movie 0 is selected at start, and its description is too long for the card.
        assertTrue(description.isEllipsized());

        // The first down reaches the buttons; the second reaches the description.
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(description.isActivated());
        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog dialog = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("read text")).getDialog();
        // The dialog shows the whole description, not the ellipsized one.
        assertEquals(Movies.all(activity).get(0).getDescription(), text(dialog.getWindow()
                .getDecorView(), R.id.txt));
        View scroller = dialog.findViewById(R.id.txtScroll);
        // One down press scrolls the text; the idle lets the scroll take effect.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Host.idle(500);
        assertTrue(scroller.getScrollY() > 0);

        // A back press and release closes the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(500);
        assertFalse(dialog.isShowing());
    }
}
