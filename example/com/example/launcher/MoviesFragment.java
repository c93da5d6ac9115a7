/*
 * Shows the movies in the library's single carousel row and loads them through a swappable
 * Catalog: loadServiceData asks the current catalog, and the catalog later calls onMoviesLoaded
 * with a list or null. onMoviesLoaded attaches the new adapter to mMiniDetails, which
 * onActivityCreated creates. Selecting a movie with a cover sets it as the host's backdrop, so the
 * hosting activity must be a MenuActivity.
 */
package com.example.launcher;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.ui.carousel.fragment.CarouselFragment1D;
import com.amazon.bueller.launcher.ui.carousel.minidetails.MiniDetailsContainer;
import com.amazon.bueller.launcher.ui.carousel.minidetails.MiniDetailsManager;
import com.amazon.bueller.launcher.ui.view.MiniDetailsView;
import com.amazon.bueller.launcher.util.Utils;
import com.amazon.bueller.sics.ImageManager;

import java.util.List;

/**
 * The movies menu: one row of covers on the library's 1-D screen, the selected movie's mini
 * details card under it.
 */
public class MoviesFragment extends CarouselFragment1D {
    public static final String ID = "Movies";

    /** Where the movies come from; it answers later with the list, or null when loading failed. */
    public interface Catalog {
        /**
         * The answer comes later by calling fragment.onMoviesLoaded, with a list or null.
         */
        void load(MoviesFragment fragment);
    }

    /** The example's movies, a moment after they are asked for. */
    public static final Catalog MOVIES = new Catalog() {
        @Override
        public void load(final MoviesFragment fragment) {
            // Posted on the main looper, so the answer arrives on the UI thread 500 ms after the
            // request.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached during the delay, and Movies.all needs a
                    // Context, so a missing activity drops the answer.
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    fragment.onMoviesLoaded(Movies.all(fragment.getActivity()));
                }
            }, 500);
        }
    };

    /**
     * Static, so it is shared by every MoviesFragment, ShelfFragment included; setCatalog affects
     * all later loads.
     */
    private static Catalog sCatalog = MOVIES;

    private MiniDetailsManager<MiniDetailsView> mMiniDetails;

    public static void setCatalog(Catalog catalog) {
        sCatalog = catalog;
    }

    public MoviesFragment() {
        super(R.id.title_ribbon_layout, R.layout.category_list_screen, R.id.cover_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the mini details card inside the layout's mini_details_frame, using the details
        // view's layout.
        mMiniDetails = new MiniDetailsManager<MiniDetailsView>(
                (MiniDetailsContainer) getView().findViewById(R.id.mini_details_frame),
                MiniDetailsView.getLayoutId());
        // The selected movie's cover becomes the page's background.
        getCarousel().addItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null item, or a movie without a cover, leaves the current backdrop unchanged.
                final Movie movie = (Movie) parent.getAdapter().getItem(position);
                if (movie != null && !movie.showMissingImage()) {
                    ((MenuActivity) getActivity()).setBackdrop(
                            Utils.getFileIdentifier(movie, ImageManager.UrlParams.FOR_BACKGROUND));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public String getFragmentId() {
        return ID;
    }

    @Override
    protected ScreenType.ScreenTypes getScreenType() {
        return ScreenType.ScreenTypes.MOVIES_FRAGMENT;
    }

    @Override
    public Drawable getBreadCrumbIcon() {
        // No breadcrumb icon is shown for this menu.
        return null;
    }

    @Override
    protected void loadServiceData() {
        sCatalog.load(this);
    }

    /** Shows the movies loaded, the empty panel for none, the failure panel for null. */
    public void onMoviesLoaded(List<Movie> movies) {
        // Checked again because a catalog may answer after the fragment has been detached.
        if (getActivity() == null) {
            return;
        }
        if (movies == null) {
            // A null list shows the failure panel; an empty list still gets an adapter, with the
            // empty-container text set just below.
            onListLoadFailed();
            return;
        }
        setEmptyContainerText("No movies yet", "Movies you add show here.");
        final MovieAdapter adapter = new MovieAdapter(getActivity(), movies, getImageManager());
        // The mini details manager listens to the adapter, so the card follows the carousel's
        // items.
        adapter.addListener(mMiniDetails);
        getCarousel().setAdapter(adapter);
        onListLoaded(ID);
    }
}
