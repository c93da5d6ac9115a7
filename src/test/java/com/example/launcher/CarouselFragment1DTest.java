/*
 * Tests the 1-D movie screen's breadcrumb and its loading, empty and failure panels. A held
 * catalog records each fragment that asks to load and answers only when a test calls
 * onMoviesLoaded on that fragment: a list shows covers, an empty list shows the empty panel, and
 * null shows the failure panel. The catalog is static state set through MoviesFragment.setCatalog,
 * so it is installed before Host.start() and put back after each test.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CarouselFragment1DTest {

    /** Remembers who asked, and answers only when told. */
    private static class HeldCatalog implements MoviesFragment.Catalog {
        /**
         * Fragments in the order they asked; a retry or a new screen adds an entry, so each index
         * names one request.
         */
        final List<MoviesFragment> mAsked = new ArrayList<MoviesFragment>();

        @Override
        public void load(MoviesFragment fragment) {
            mAsked.add(fragment);
        }
    }

    private final HeldCatalog mCatalog = new HeldCatalog();

    @After
    public void restoreCatalog() {
        // Without this, the next test would start with a catalog that never answers.
        MoviesFragment.setCatalog(MoviesFragment.MOVIES);
    }

    private static String text(MenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MenuActivity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as hidden; isShown also requires every ancestor to be visible.
        return view != null && view.isShown();
    }

    @Test
    public void breadcrumbShowsTheCategoryAndFollowsTheSelection() {
        MenuActivity activity = Host.start().get();

        assertEquals("Movies", text(activity, R.id.ribbon_category_name_view));
        // The counter is split across three views: seven covers, with the first selected.
        assertEquals("1 / 7", text(activity, R.id.ribbon_item_number_view_numerator)
                + text(activity, R.id.ribbon_item_number_view_separator)
                + text(activity, R.id.ribbon_item_number_view_denominator));
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two presses move from the first cover to the third.
        assertEquals("3", text(activity, R.id.ribbon_item_number_view_numerator));
    }

    @Test
    public void spinnerAndLoadingTextShowWhileLoading() {
        // Installed before start, so the first load waits for the test to answer.
        MoviesFragment.setCatalog(mCatalog);
        MenuActivity activity = Host.start().get();

        assertTrue(shown(activity, R.id.loading_spinner));
        assertEquals("Loading Movies…", text(activity, R.id.loading_text));
        assertTrue(shown(activity, R.id.loading_text));

        // Answering with the full list ends the loading state.
        mCatalog.mAsked.get(0).onMoviesLoaded(Movies.all(activity));
        assertTrue(!shown(activity, R.id.loading_spinner) && !shown(activity, R.id.loading_text));
    }

    @Test
    public void noItemsShowsTheEmptyPanel() {
        MoviesFragment.setCatalog(mCatalog);
        MenuActivity activity = Host.start().get();

        // An empty list is not a failure, so only the empty panel shows.
        mCatalog.mAsked.get(0).onMoviesLoaded(new ArrayList<Movie>());

        assertTrue(shown(activity, R.id.empty_text));
        assertEquals("No movies yet", text(activity, R.id.empty_text));
        assertTrue(!shown(activity, R.id.failed_loading_title));
    }

    @Test
    public void failedLoadShowsTheFailurePanelWhoseRetryLoadsAgain() {
        MoviesFragment.setCatalog(mCatalog);
        MenuActivity activity = Host.start().get();

        mCatalog.mAsked.get(0).onMoviesLoaded(null);

        assertTrue(shown(activity, R.id.failed_loading_title));
        assertEquals("Movies could not be loaded.", text(activity, R.id.failed_loading_title));
        // The carousel's isShown() tells whether its fragment shows it, so its visibility is read.
        assertEquals(View.GONE, Host.carousel(activity).getVisibility());
        // Retry asks the catalog again, making a second request, and shows the spinner in place of
        // the failure panel.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(2, mCatalog.mAsked.size());
        assertTrue(shown(activity, R.id.loading_spinner));
        assertTrue(!shown(activity, R.id.failed_loading_title));

        // A second 1-D screen's failure shows its own title in its own panel.
        mCatalog.mAsked.get(1).onMoviesLoaded(Movies.all(activity));
        // Kept so its failure title can be read after the screen changes.
        View movies = mCatalog.mAsked.get(1).getView();
        activity.switchFragment(ShelfFragment.ID);
        // Lets the switch to the shelf screen finish.
        Host.idle(500);
        // The third request comes from the shelf screen, which is also a MoviesFragment.
        MoviesFragment shelf = mCatalog.mAsked.get(2);
        assertTrue(shelf instanceof ShelfFragment);
        shelf.onMoviesLoaded(null);
        TextView title = (TextView) shelf.getView().findViewById(R.id.failed_loading_title);
        assertTrue(title.isShown());
        assertEquals("Shelf could not be loaded.", title.getText().toString());
        // The first screen's panel keeps its own title.
        assertEquals("Movies could not be loaded.", ((TextView) movies.findViewById(
                R.id.failed_loading_title)).getText().toString());
        shelf.getView().findViewById(R.id.retry_button).performClick();
        // The shelf's retry is the fourth request, made by the shelf itself, and it hides the
        // shelf's failure title.
        assertEquals(4, mCatalog.mAsked.size());
        assertTrue(mCatalog.mAsked.get(3) == shelf && !title.isShown());
    }
}
