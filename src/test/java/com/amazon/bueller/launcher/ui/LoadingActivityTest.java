/*
 * Drives a LoadingActivity subclass through Robolectric's main looper to check its timing. The
 * loading text starts hidden, shows after a delay, and takes the title it is given. The next
 * activity starts either when the subclass reports that loading is done or when the maximum
 * loading time runs out, and only once.
 */
package com.amazon.bueller.launcher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingActivityTest {

    /** The caller's part: a loading screen for a movie, at most five seconds long. */
    public static class MovieLoading extends LoadingActivity {
        /**
         * Intent does not override equals, so assertEquals against this single static instance
         * compares by identity.
         */
        static final Intent NEXT = new Intent("com.example.PLAY_MOVIE");

        @Override
        protected long getMaxLoadingTimeMs() {
            // The second test idles exactly this long to reach the timeout.
            return 5000;
        }

        @Override
        protected Intent getNextActivityIntent() {
            return NEXT;
        }

        /**
         * Does what a caller does once its content is ready: set the title, then hand over to the
         * next screen.
         */
        void loaded(String title) {
            setLoadingTitle(title);
            launchNextActivity();
        }
    }

    @Test
    public void showsLoadingAfterItsDelayWithTheTitleThenStartsTheNextScreenWhenLoaded() {
        MovieLoading loading = Robolectric.buildActivity(MovieLoading.class).setup().get();
        TextView text = (TextView) loading.findViewById(R.id.loading_text);
        assertEquals(View.GONE, text.getVisibility());

        // Two seconds is enough for the delayed text to show, yet under the five-second maximum,
        // so nothing has started yet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Loading…", text.getText().toString());
        loading.loaded("Blue Hour");

        // The title goes between "Loading " and the ellipsis.
        assertEquals("Loading Blue Hour…", text.getText().toString());
        assertEquals(MovieLoading.NEXT, shadowOf(loading).getNextStartedActivity());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void startsTheNextScreenOnceWhenTheMaximumTimeRunsOut() {
        MovieLoading loading = Robolectric.buildActivity(MovieLoading.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(MovieLoading.NEXT, shadowOf(loading).getNextStartedActivity());
        assertTrue(loading.isFinishing());

        // getNextStartedActivity removes the intent it returns, so the null below shows that this
        // late call started nothing more.
        loading.loaded("Blue Hour");
        assertNull(shadowOf(loading).getNextStartedActivity());
    }
}
