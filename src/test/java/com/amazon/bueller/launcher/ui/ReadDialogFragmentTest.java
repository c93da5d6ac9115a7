/*
 * Shows a ReadDialogFragment in a plain activity, with its content built by a SingleViewProvider.
 * It checks that the window size comes from the DIALOG_WIDTH and DIALOG_HEIGHT arguments, and from
 * dimension resources when there are no arguments. It also checks that D-pad keys scroll the text
 * and that the up and down arrows appear or hide to match the scroll position. The show helper
 * does the setup each test needs and returns the fragment once it is on screen.
 */
package com.amazon.bueller.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadDialogFragmentTest {

    /**
     * Builds a fresh activity on every call, so the two dialogs in the size test live in separate
     * fragment managers. The content provider is set before the fragment is added.
     */
    private ReadDialogFragment show(Bundle args, final String text) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReadDialogFragment dialog = new ReadDialogFragment();
        dialog.setArguments(args);
        dialog.setContentViewProvider(new SingleViewProvider() {
            @Override
            public View getView(Context context, LayoutInflater inflater, ViewGroup parent) {
                // With a non-null parent, inflate attaches the layout to the parent and returns
                // the parent, so findViewById searches the attached layout.
                View view = inflater.inflate(R.layout.read_dialog_default_layout, parent);
                ((TextView) view.findViewById(R.id.txt)).setText(text);
                return view;
            }
        });
        // commitNow runs the transaction synchronously; the idle after it runs whatever showing
        // the dialog posted to the main looper.
        activity.getFragmentManager().beginTransaction().add(dialog, "read").commitNow();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void sizeComesFromTheArgumentsElseFromTheDimens() {
        Bundle args = new Bundle();
        args.putInt("DIALOG_WIDTH", 300);
        args.putInt("DIALOG_HEIGHT", 200);
        WindowManager.LayoutParams lp = show(args, "text").getDialog().getWindow().getAttributes();
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);

        // With null arguments there is no Bundle to read, so both sizes fall back to the
        // read_dialog_width and read_dialog_height dimensions in pixels.
        ReadDialogFragment byDefault = show(null, "text");
        lp = byDefault.getDialog().getWindow().getAttributes();
        assertEquals(byDefault.getResources().getDimensionPixelSize(R.dimen.read_dialog_width),
                lp.width);
        assertEquals(byDefault.getResources().getDimensionPixelSize(R.dimen.read_dialog_height),
                lp.height);
    }

    @Test
    public void dpadScrollsTheTextAndTheArrowsFollow() {
        // Two hundred lines make the text taller than the dialog, so it has room to scroll.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append("line ").append(i).append('\n');
        }
        Dialog dialog = show(null, text.toString()).getDialog();
        View scroller = dialog.findViewById(R.id.txtScroll);
        View up = dialog.findViewById(R.id.scrollUp);
        View down = dialog.findViewById(R.id.scrollDown);
        assertEquals(0, scroller.getScrollY());
        // At the top the up arrow is hidden and the down arrow is shown, because text remains
        // below.
        assertEquals(View.GONE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());

        // Only a key-down event is sent; a single press must move the scroll position above zero.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ShadowLooper.idleMainLooper();
        assertTrue(scroller.getScrollY() > 0);
        assertEquals(View.VISIBLE, up.getVisibility());

        // One up press returns the text to exactly zero, either by an equal step or by stopping at
        // the top.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        ShadowLooper.idleMainLooper();
        assertEquals(0, scroller.getScrollY());
        assertEquals(View.GONE, up.getVisibility());
    }
}
