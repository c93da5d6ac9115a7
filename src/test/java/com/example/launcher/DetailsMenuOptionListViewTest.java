/*
 * Builds a details tab list on a plain activity with two tabs, each with an icon, and passes every
 * selection back to the list. It then presses down and checks that the newly selected tab carries
 * the shared shimmer shader while the other keeps a linear gradient. The list's selection styling
 * depends on the listener forwarding each selected view to onItemSelected.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Fragment;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.details.DetailsMenuOptionListView;
import com.amazon.bueller.launcher.ui.details.DetailsTabAdapter;
import com.amazon.bueller.launcher.ui.details.DetailsTabInfo;
import com.amazon.bueller.launcher.ui.graphics.FocusedShimmerGradient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * No qualifiers here: the list runs on Robolectric's default screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsMenuOptionListViewTest {

    @Test
    public void tabsShowWithTheirIconsAndTheSelectionShimmers() {
        // A TV has no touch screen: the list keeps a selection.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        // The window is marked focused so that requestFocus and the key event below behave as they
        // would on a focused window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup()
                .windowFocusChanged(true).get();
        final DetailsMenuOptionListView menu = new DetailsMenuOptionListView(activity,
                Robolectric.buildAttributeSet().build());
        // The details page's part: the tabs, and the selection handed to the list.
        menu.setAdapter(new DetailsTabAdapter(activity, Arrays.asList(
                new DetailsTabInfo("Overview", new Fragment(),
                        R.drawable.menu_03_movies_icon_default_12),
                new DetailsTabInfo("Cast", new Fragment(),
                        R.drawable.menu_02_home_icon_default_12))));
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The list is told which view is selected only through this call; the shader
                // checks below rely on it.
                menu.onItemSelected(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        activity.setContentView(menu);
        menu.requestFocus();
        // Runs the posted layout and selection work, so the children exist before they are read.
        ShadowLooper.idleMainLooper();

        // Children follow the adapter's order: Overview is child 0 and Cast is child 1.
        TextView overview = (TextView) menu.getChildAt(0);
        TextView cast = (TextView) menu.getChildAt(1);
        assertEquals("Cast", cast.getText().toString());
        // Index 0 of the compound drawables is the left one, where the tab's icon goes.
        assertNotNull(cast.getCompoundDrawables()[0]);

        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ShadowLooper.idleMainLooper();
        assertEquals(1, menu.getSelectedItemPosition());
        // FocusedShimmerGradient is reached statically and is shared, so its attached view tells
        // which tab holds the shimmer at this moment.
        assertTrue(cast.getPaint().getShader() instanceof ComposeShader);
        assertSame(cast, FocusedShimmerGradient.getShimmerGradient().getAttachedView());
        assertTrue(overview.getPaint().getShader() instanceof LinearGradient);
    }
}
