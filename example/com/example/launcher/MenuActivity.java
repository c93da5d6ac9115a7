package com.example.launcher;

import android.app.Application;
import android.os.Bundle;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.ui.WindowBackgroundManager;
import com.amazon.bueller.launcher.util.AnimValuesUI;
import com.amazon.bueller.metrics.ClickStreamReporter;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.device.launcher.LauncherMenuActivity;
import com.amazon.sics.IFileIdentifier;

import java.io.File;

/**
 * The example's menu under the nav bar: the movies in a row, the movies on shelves and the shelf
 * opened from them.
 */
public class MenuActivity extends LauncherMenuActivity {
    private static Application sStartedApp;

    @Override
    protected void onCreate(Bundle icicle) {
        start(getApplication());
        super.onCreate(icicle);
    }

    /** The start-up calls the library expects from its app, once per application. */
    private static void start(Application app) {
        if (sStartedApp == app) {
            return;
        }
        sStartedApp = app;
        LauncherLibrarySettings.getInstance().init(app);
        AnimValuesUI.init(app);
        ImageManager.setInstance(
                new ImageManager(app, new File(app.getCacheDir(), "images"), "covers"));
        ClickStreamReporter.initialize(app, new ClickStreamReporter.ICustomerAdapter() {
            @Override
            public boolean isLoggedIn() {
                return false;
            }

            @Override
            public boolean isPrime() {
                return false;
            }
        });
        WindowBackgroundManager.registerResourceImages(app);
    }

    /** Shows the given image as the page's background, faded in over the default one. */
    public void setBackdrop(IFileIdentifier imageId) {
        mWindowBackgroundManager.setPageBackground(imageId, null, 0, null, null, true, true);
    }

    @Override
    public ImageManager getImageManager() {
        return ImageManager.getInstance();
    }

    @Override
    protected void onPopulateFragments() {
        addFragment(MoviesFragment.ID, new MoviesFragment());
        addFragment(ShelvesFragment.ID, new ShelvesFragment());
        addFragment(ShelfFragment.ID, new ShelfFragment());
    }

    @Override
    protected String getMenuLabel() {
        return MoviesFragment.ID;
    }
}
