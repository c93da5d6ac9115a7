/*
 * Robolectric tests that drive the movies menu through Host, pressing remote keys and letting time
 * pass, then check the paging carousel's covers, its listener and the window's background.
 * MoviesFragment's catalog is static and shared by every test in the process. Tests that swap it
 * for their own catalog therefore depend on restoreCatalog putting MoviesFragment.MOVIES back
 * after each test. Pixel checks draw a view or a drawable into an ARGB_8888 bitmap and compare
 * colours either exactly or channel by channel within a tolerance.
 */
package com.example.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.decorations.BannerDecoration;
import com.amazon.bueller.launcher.ui.carousel.listener.CarouselListener;
import com.amazon.bueller.launcher.ui.carousel.view.DecoratedCoverView;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;
import com.amazon.bueller.launcher.ui.view.FadeInBackgroundDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A 960x540 dp landscape screen at mdpi, where one dp is one pixel, so positions such as the 60 px
 * selection offset can be checked in pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class CoverCarouselTest {

    @After
    public void restoreCatalog() {
        // Runs after every test, so a catalog swapped in by one test cannot leak into the next.
        MoviesFragment.setCatalog(MoviesFragment.MOVIES);
    }

    /**
     * Fails with a message naming the position, rather than returning null, when the carousel
     * holds no cover there.
     */
    private static DecoratedCoverView cover(PagingCarouselView carousel, int position) {
        // The carousel keeps only the covers near the selection, in no set order.
        View child = carousel.getChildView(position);
        if (child == null) {
            throw new AssertionError("no cover at " + position);
        }
        return (DecoratedCoverView) child;
    }

    /** Asserts that the colours differ by at most the tolerance in each channel. */
    private static void assertColour(int expected, int actual, int tolerance) {
        // Shifts of 0, 8, 16 and 24 take the blue, green, red and alpha bytes of an ARGB int in
        // turn. For example, 0x80ff0000 at shift 24 gives 0x80, which is 128. The message shows
        // the whole actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), expected >>> shift & 0xff,
                    actual >>> shift & 0xff, tolerance);
        }
    }

    /** The window's background, drawn over the whole window. */
    private static int backgroundPixel(View decor) {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The bounds are set to the whole window first because a drawable paints only within its
        // bounds.
        decor.getBackground().setBounds(0, 0, decor.getWidth(), decor.getHeight());
        decor.getBackground().draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    @Test
    public void rightAndLeftMoveTheSelectionScalingTheSelectedAndDimmingTheOthers() {
        MenuActivity activity = Host.start().get();
        PagingCarouselView carousel = Host.carousel(activity);

        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_LEFT);

        // Right, right, left goes from position 0 to 2 and back to 1.
        assertEquals(1, carousel.getSelectedItemPosition());
        // The selected cover rests at the selection offset, 60 px, full size.
        assertEquals(60f, cover(carousel, 1).getX(), 0f);
        assertEquals(1f, cover(carousel, 1).getScaleX(), 0f);
        assertEquals(0f, cover(carousel, 1).getDimmedAmount(), 0f);
        // A neighbour of the selection is drawn at 0.8 scale and partly dimmed.
        assertEquals(0.8f, cover(carousel, 2).getScaleX(), 0f);
        assertTrue(cover(carousel, 2).getDimmedAmount() > 0f);
    }

    @Test
    public void holdingRightLongScrollsOnlyOnceHeldPastTheThreshold() {
        MenuActivity activity = Host.start().get();
        PagingCarouselView carousel = Host.carousel(activity);
        long now = SystemClock.uptimeMillis();
        int right = KeyEvent.KEYCODE_DPAD_RIGHT;
        // All three events share the down time now, with repeat counts 0, 1 and 2, so they read as
        // one key held for 0, 100 and then 800 ms.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, right, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_DOWN, right, 1));
        assertFalse(carousel.isLongScrolling());
        // The threshold is 0.75 s.
        activity.dispatchKeyEvent(new KeyEvent(now, now + 800, KeyEvent.ACTION_DOWN, right, 2));
        assertTrue(carousel.isLongScrolling());
    }

    @Test
    public void coversShowTheirImagesOnceImageManagerHasThem() {
        // This catalog hands over every movie from within load itself, so the covers have their
        // data before Host.start finishes idling.
        MoviesFragment.setCatalog(new MoviesFragment.Catalog() {
            @Override
            public void load(MoviesFragment fragment) {
                fragment.onMoviesLoaded(Movies.all(fragment.getActivity()));
            }
        });
        MenuActivity activity = Host.start().get();
        assertTrue(cover(Host.carousel(activity), 0).isImageLoaded());
    }

    @Test
    public void aCoverWithoutImageShowsThePlaceholderWithTheTitleBanner() {
        MenuActivity activity = Host.start().get();
        // Six presses select position 6, which keeps the cover at position 6 among those the
        // carousel holds.
        for (int i = 0; i < 6; i++) {
            Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        DecoratedCoverView cover = cover(Host.carousel(activity), 6);
        BannerDecoration banner = null;
        // If several banners are found, the last one wins; if none is found, banner stays null and
        // setupBanner below throws.
        for (ViewDecoration decoration : cover.getDecorator().getDecorations()) {
            if (decoration instanceof BannerDecoration) {
                banner = (BannerDecoration) decoration;
            }
        }

        Bitmap shown = Host.draw(cover);
        int placeholder = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.missing_image_unknown).getPixel(30, 45);
        // The placeholder shows at the missing-image opacity; the banner shows the title.
        assertColour(placeholder & 0xffffff | 230 << 24, shown.getPixel(75, 100), 1);
        // Setting the banner to this title must leave the drawing unchanged, which shows this
        // title was already drawn; clearing the title must change it.
        banner.setupBanner("Untitled Draft", null, false);
        assertTrue(shown.sameAs(Host.draw(cover)));
        banner.setTitleText(null);
        assertFalse(shown.sameAs(Host.draw(cover)));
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
                // Returns true after recording the position.
                return true;
            }
        });
        Host.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);

        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);

        // Comparing the list's text also checks that exactly one click arrived, and at position 1.
        assertEquals("[1]", clicked.toString());
    }

    @Test
    public void windowShowsTheDefaultBackgroundThenFadesThePageBackgroundIn() throws Exception {
        final List<MoviesFragment> asked = new ArrayList<MoviesFragment>();
        // This catalog only records who asked, so no movies arrive until the test hands them over
        // below.
        MoviesFragment.setCatalog(new MoviesFragment.Catalog() {
            @Override
            public void load(MoviesFragment fragment) {
                asked.add(fragment);
            }
        });
        MenuActivity activity = Host.start().get();
        View decor = activity.getWindow().getDecorView();
        // The default, as the library's settings have it unless the launcher says otherwise.
        int home = BitmapFactory.decodeResource(activity.getResources(), R.drawable.home_bg_shrunk)
                .getPixel(0, 0);
        assertEquals(home, backgroundPixel(decor));

        // The first movie, selected, gives the page its background once its image is loaded.
        List<Movie> movies = Movies.all(activity);
        // Delivers the movies to the first fragment that asked, with movie 0 selected.
        asked.get(0).onMoviesLoaded(movies);
        int waited = 0;
        // Polls every 50 ms for at most 40 rounds, which is 2 s. If the fade never starts, the
        // loop ends quietly and the colour checks below fail.
        while (!(decor.getBackground() instanceof FadeInBackgroundDrawable) && waited++ < 40) {
            Host.idle(50);
        }
        // Just after the swap the fade has barely begun, so the pixel is still within 16 per
        // channel of the default.
        assertColour(home, backgroundPixel(decor), 16);
        // 1.5 s more lets the fade finish, after which the pixel must match the first movie's
        // image file exactly.
        Host.idle(1500);
        int page = BitmapFactory.decodeStream(new FileInputStream(movies.get(0).getImageUrl()))
                .getPixel(10, 10);
        assertEquals(page, backgroundPixel(decor));
    }
}
