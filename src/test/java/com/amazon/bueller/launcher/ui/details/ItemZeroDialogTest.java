/*
 * Inflates the item_zero_dialog layout and checks the setters of ItemZeroDialog. Primary content
 * is placed in a container inside the dialog and shows its background. Secondary content becomes
 * the first child of secondaryContent. A banner with no second text hides banner_text. Clearing
 * with nulls hides the primary container, its background and the whole banner box.
 */
package com.amazon.bueller.launcher.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemZeroDialogTest {

    @Test
    public void contentBannerAndBoxArtShowAsSetAndHideWhenCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.item_zero_dialog);
        // The dialog is found as the parent of background_dimmer, not by an id of its own, so the
        // cast depends on the layout keeping that nesting.
        ItemZeroDialog dialog = (ItemZeroDialog) activity.findViewById(R.id.background_dimmer)
                .getParent();
        TextView message = new TextView(activity);
        Button cancel = new Button(activity);
        // Any drawable will do; assertSame later checks it by identity, not by color.
        Drawable boxArt = new ColorDrawable(0xff2e6f9e);

        dialog.setPrimaryContent(message);
        dialog.setSecondaryContent(cancel);
        dialog.setBannerText("Downloading", null);
        dialog.getBoxArt().setImageDrawable(boxArt);

        // The message's grandparent is the dialog, so setPrimaryContent puts it inside one
        // container directly under the dialog.
        assertSame(dialog, message.getParent().getParent());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bkgPrimaryContent).getVisibility());
        assertSame(cancel, ((android.view.ViewGroup) dialog.findViewById(R.id.secondaryContent))
                .getChildAt(0));
        assertEquals("Downloading",
                ((TextView) dialog.findViewById(R.id.banner_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.banner_text).getVisibility());
        assertSame(boxArt, dialog.getBoxArt().getDrawable());

        // Passing null clears the content; the banner is cleared the same way with two nulls.
        dialog.setPrimaryContent(null);
        dialog.setBannerText(null, null);
        assertEquals(View.GONE, dialog.findViewById(R.id.primaryContent).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.bkgPrimaryContent).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.banner_text_box).getVisibility());
    }
}
