package com.example.launcher;

import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.carousel.view.PagingCarouselView;
import com.amazon.host.Screen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The host's part for the tests: a TV's window under the nav bar, and its remote. */
final class Host {
    private Host() {
    }

    /** Starts the movies menu as the nav bar does, handing it the focus, and lets it load. */
    static ActivityController<MenuActivity> start() {
        return start(MoviesFragment.ID);
    }

    /** Starts the given menu as the nav bar does, handing it the focus, and lets it load. */
    static ActivityController<MenuActivity> start(String menu) {
        return start(menu, "HIDDEN_WAS_EXPANDED");
    }

    /**
     * Starts the given menu as the nav bar does, in the given nav bar state, and lets it load. A
     * TV has no touch screen: the remote moves the focus.
     */
    static ActivityController<MenuActivity> start(String menu, String state) {
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(false);
        ActivityController<MenuActivity> controller = Robolectric
                .buildActivity(MenuActivity.class, intent(menu, state)).setup().windowFocusChanged(true);
        idle(2000);
        return controller;
    }

    /** The nav bar's VIEW intent naming the menu and its state. */
    static Intent intent(String menu, String state) {
        return new Intent(Intent.ACTION_VIEW)
                .putExtra("com.amazon.device.navigator.extras.NAVIGATOR_MENU", menu)
                .putExtra("com.amazon.device.navigator.extras.NAVIGATOR_STATE", state);
    }

    /**
     * Runs the main looper for the given time, letting background work finish; the screen draws a
     * frame every 50 ms, and as much time passes on the clock that the library's animations read.
     */
    static void idle(int ms) {
        for (int i = 0; i < ms / 50; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Screen.frame();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the view as the screen shows it. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Presses and releases a key of the remote. */
    static void press(MenuActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(500);
    }

    static PagingCarouselView carousel(MenuActivity activity) {
        return (PagingCarouselView) activity.findViewById(R.id.cover_list);
    }
}
