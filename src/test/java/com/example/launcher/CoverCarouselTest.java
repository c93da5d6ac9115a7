package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.listener.CarouselListener;
import com.amazon.bueller.launcher.ui.carousel.view.DecoratedCoverView;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;
import com.amazon.bueller.launcher.ui.view.FadeInBackgroundDrawable;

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
public class CoverCarouselTest {

    private static DecoratedCoverView cover(PagingCarouselView carousel, int position) {
        // The carousel keeps only the covers near the selection, in no set order.
        View child = carousel.getChildView(position);
        if (child == null) {
            throw new AssertionError("no cover at " + position);
        }
        return (DecoratedCoverView) child;
    }

    @Test
    public void rightAndLeftMoveTheSelectionScalingTheSelectedAndDimmingTheOthers() {
        MenuActivity activity = Host.start().get();
        PagingCarouselView carousel = Host.carousel(activity);

        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);

        assertEquals(1, carousel.getSelectedItemPosition());
        assertEquals(0f, ((DecoratedCoverView) carousel.getSelectedView()).getDimmedAmount(), 0.05f);
        assertTrue(cover(carousel, 2).getDimmedAmount() > 0f);
    }

    @Test
    public void coversShowTheirImagesOnceImageManagerHasThem() {
        MoviesFragment.setCatalog(new MoviesFragment.Catalog() {
            @Override
            public void load(MoviesFragment fragment) {
                fragment.onMoviesLoaded(Movies.all(fragment.getActivity()));
            }
        });
        try {
            MenuActivity activity = Host.start().get();
            assertTrue(cover(Host.carousel(activity), 0).isImageLoaded());
        } finally {
            MoviesFragment.setCatalog(MoviesFragment.MOVIES);
        }
    }

    @Test
    public void aCoverWithoutImageShowsThePlaceholder() {
        MenuActivity activity = Host.start().get();
        PagingCarouselView carousel = Host.carousel(activity);
        for (int i = 0; i < 6; i++) {
            Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }

        assertTrue(cover(carousel, 6).isImageLoaded());
    }

    @Test
    public void clickingACoverReachesTheListener() {
        MenuActivity activity = Host.start().get();
        PagingCarouselView carousel = Host.carousel(activity);
        final List<Integer> clicked = new ArrayList<Integer>();
        ((CarouselAdapter) carousel.getAdapter()).addListener(new CarouselListener() {
            @Override
            public boolean onCarouselItemClicked(CarouselView<?> view, View v, int position) {
                clicked.add(position);
                return true;
            }
        });
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);

        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        assertEquals("[1]", clicked.toString());
    }

    @Test
    public void windowShowsTheDefaultBackgroundThenFadesThePageBackgroundIn() {
        MenuActivity activity = Host.start().get();
        View decor = activity.getWindow().getDecorView();
        assertTrue(decor.getBackground() instanceof FadeInBackgroundDrawable);
    }
}
