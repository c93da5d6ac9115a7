/*
 * Fills the 2-D screen with one row per shelf title by splitting the movie list into consecutive
 * groups of three. Each row gets its own MovieAdapter and the shared TITLES controller, which
 * writes and dims the row's title. loadData builds the rows only while the adapter is empty, so a
 * repeated call just reports the list as loaded.
 */
package com.example.launcher;

import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.fragment.CarouselFragment2D;
import com.amazon.bueller.launcher.ui.carousel.view.CarouselRow2D;

import java.util.List;

/**
 * The movies on shelves: the library's 2-D screen, a row of covers a shelf, each under its
 * title. Entering a row opens it in the shelf fragment.
 */
public class ShelvesFragment extends CarouselFragment2D {
    public static final String ID = "Shelves";
    /**
     * Each shelf takes three movies in index order: of 7 movies, Just Added gets 0 to 2, Dramas 3
     * to 5 and Family only 6.
     */
    private static final String[] SHELVES = {"Just Added", "Dramas", "Family"};

    /** A shelf's title is its tombstone; the rows not selected dim theirs. */
    private static final CarouselRow2D.TombstoneController TITLES =
            new CarouselRow2D.TombstoneController() {
        // The tombstone view is read as a TextView, and its data is the shelf title handed to
        // CarouselRow2D.
        @Override
        public void setupTombstone(View containerView, View tombstoneView, Object tombstoneData,
                CarouselView<?> carousel) {
            ((TextView) tombstoneView).setText((String) tombstoneData);
        }

        @Override
        public void updateTombstone(View containerView, View tombstoneView, Object tombstoneData,
                CarouselView<?> carousel) {
            // An update redraws the title just as the first setup does.
            setupTombstone(containerView, tombstoneView, tombstoneData, carousel);
        }

        @Override
        public void setTombstoneDimming(View tombstoneView, float percent) {
            // Dimming is linear down to 40% opacity: percent 0 gives alpha 1, 0.5 gives 0.7 and 1
            // gives 0.4.
            tombstoneView.setAlpha(1f - 0.6f * percent);
        }
    };

    @Override
    public String getFragmentId() {
        return ID;
    }

    @Override
    protected ScreenType.ScreenTypes getScreenType() {
        return ScreenType.ScreenTypes.MOVIES_FRAGMENT_2D;
    }

    @Override
    protected void loadData() {
        // Rows are added only once; later loads keep the existing rows.
        if (mCarouselAdapter.getCount() == 0) {
            final List<Movie> movies = Movies.all(getActivity());
            for (int i = 0; i < SHELVES.length; i++) {
                // Both bounds are capped at the list size, so shelf 2 of 7 movies is subList(6,
                // 7), and a shelf past the end gets an empty list instead of an exception.
                final List<Movie> shelf = movies.subList(Math.min(movies.size(), i * 3),
                        Math.min(movies.size(), i * 3 + 3));
                // The row's last argument is ShelfFragment.ID, the fragment that opens when the
                // row is entered.
                mCarouselAdapter.add(new CarouselRow2D(getActivity(), SHELVES[i],
                        new MovieAdapter(getActivity(), shelf, getImageManager()),
                        R.layout.tombstone_text, TITLES, ShelfFragment.ID));
            }
        }
        // Reported on every call, whether or not rows were built.
        onListLoaded(ID);
    }
}
