package com.amazon.bueller.launcher.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.view.FadeInBackgroundDrawable;
import com.amazon.bueller.launcher.util.BuellerSicsObserver;
import com.amazon.bueller.sics.ImageManager;
import com.amazon.sics.IFileIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Manages a window's decor background, showing the page image when it is ready and the shared app
 * image otherwise.
 */
public class WindowBackgroundManager {
    // Constant for threshold of how much time can elapse before the window's background image is no longer faded in
    // NOTE: this must be less than BACKGROUND_IMAGE_FADE_IN_MS
    public static final int BACKGROUND_IMAGE_FADE_IN_THRESHOLD_MS = 300;

    // Constant for the duration of the window's background image fade in
    public final static int BACKGROUND_IMAGE_FADE_IN_MS = 1000;

    /**
     * Loaded once on a background thread; stays null until that load finishes.
     */
    private static Drawable sAppBackgroundDrawable = null;
    /**
     * Managers that started before the app image loaded; accessed from the main thread in
     * onActivityStart, onActivityStop and onPostExecute.
     */
    private static final List<WindowBackgroundManager> sManagersAwaitingAppBackgroundImageLoad = new ArrayList<>();

    /**
     * Remember whether the background manager is enabled between instances
     */
    private static boolean sEnabled = false;

    private final String TAG = WindowBackgroundManager.class.getSimpleName();
    /**
     * Copied when the instance is built: a manager created before registerResourceImages starts
     * disabled and gets its backgrounds only when enable is called.
     */
    private boolean mEnabled = sEnabled;
    private Window mWindow;
    private ImageManager mImageManager;
    private Background mAppBackground;
    private Background mPageBackground;
    private boolean mVisible;
    private boolean mUseBackgroundFadeIn;

    public WindowBackgroundManager(Window window) {
        mWindow = window;
        if (mEnabled) {
            createBackgrounds();
        }
    }

    private void createBackgrounds() {
        mImageManager = ImageManager.getInstance();

        mAppBackground = new Background(mImageManager);
        mPageBackground = new Background(mImageManager);
    }

    /**
     * Register an Android resource for the application image. Only the first call has an effect; it stores the
     * application image for subsequent use.
     * <p>
     * Resource contents will be loaded asynchronously in a background thread.
     *
     * @param context {@link Context}
     */
    public static void registerResourceImages(final Context context) {
        // The flag guards against loading more than once, and it is set before the load starts so
        // managers built afterward are enabled at once.
        if (!sEnabled) {
            sEnabled = true;

            AsyncTask<Void, Void, Void> loadBackgroundImageTask = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    int resID = LauncherLibrarySettings.getInstance().getUseShrunkenBackground() ? R.drawable.home_bg_shrunk
                            : R.drawable.home_bg;
                    sAppBackgroundDrawable = context.getResources().getDrawable(resID);
                    return null;
                }

                protected void onPostExecute(Void result) {
                    // Runs on the main thread after doInBackground, so the drawable is set before
                    // any waiting manager initialises.
                    int len = sManagersAwaitingAppBackgroundImageLoad.size();
                    for (int i = 0; i < len; i++) {
                        WindowBackgroundManager manager = sManagersAwaitingAppBackgroundImageLoad.get(i);
                        manager.initAppBackground();
                    }

                    // Cleared after notifying, so each waiting manager is initialised only once.
                    sManagersAwaitingAppBackgroundImageLoad.clear();
                }
            };

            loadBackgroundImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initAppBackground() {
        mAppBackground.init(null, sAppBackgroundDrawable, 0, null, null, false);
    }

    /**
     * Enable the background manager.
     */
    public void enable() {
        // An instance built while disabled creates its image manager and backgrounds here.
        if (mPageBackground == null) {
            createBackgrounds();
        }
        mEnabled = true;
    }

    /**
     * Disable the background manager.
     */
    public void disable() {
        mEnabled = false;
    }

    public void onActivityStart() {
        if (mEnabled) {
            mVisible = true;

            // If the background hasn't been initialized yet then defer it until it is ready
            if (sAppBackgroundDrawable != null) {
                initAppBackground();
            } else {
                // Deferred; the load task's onPostExecute calls initAppBackground for this manager
                // later.
                sManagersAwaitingAppBackgroundImageLoad.add(this);
            }

            // The background image should now be ready to "pin" so it can draw as they come back into view
            mAppBackground.pin();
            // Pinned on every start and unpinned on every stop, so the two calls stay balanced.
            mPageBackground.pin();
        }
    }

    public void onActivityStop() {
        if (mEnabled) {
            // Now that we are NOT showing, "unpin" the images so if they no longer have anything pinning them they can
            // be released
            mVisible = false;

            mAppBackground.unpin();
            mPageBackground.unpin();

            // If this activity was waiting to be notified of the app background image becoming available, then remove it
            for (int i = 0; i < sManagersAwaitingAppBackgroundImageLoad.size(); i++) {
                if (sManagersAwaitingAppBackgroundImageLoad.get(i) == this) {
                    sManagersAwaitingAppBackgroundImageLoad.remove(i);
                    break;
                }
            }
        }
    }

    public void onActivityDestroy() {
        if (mEnabled) {
            mAppBackground.destroy();

            mPageBackground.destroy();
        }
    }

    /**
     * Fade in applies to the next page background shown; the six-argument overload passes false.
     */
    public void setPageBackground(IFileIdentifier imageId, Drawable imageDrawable, int overlayViewId,
            IFileIdentifier overlayImageId, Drawable overlayDrawable, boolean releaseOnActivityDestroy,
            boolean fadeInBackground) {
        if (mEnabled) {
            mUseBackgroundFadeIn = fadeInBackground;
            mPageBackground.init(imageId, imageDrawable, overlayViewId, overlayImageId, overlayDrawable,
                    releaseOnActivityDestroy);
        }
    }

    /**
     * Set the background image for the current Activity/Page. If no background image is set (passing null), then
     * the application background is used.
     *
     * @param imageId The image identifier or null to use application default
     * @param imageDrawable Background image Drawable (standard format) or null
     */
    public void setPageBackground(IFileIdentifier imageId, Drawable imageDrawable, int overlayViewId,
            IFileIdentifier overlayImageId, Drawable overlayDrawable, boolean releaseOnActivityDestroy) {

        setPageBackground(imageId, imageDrawable, overlayViewId, overlayImageId, overlayDrawable,
                releaseOnActivityDestroy, false);
    }

    /**
     * If no fade in has started, the background fade in should be used only when the background image is not shown.
     * Otherwise it should be used only while the elapsed fade in time is below the threshold.
     *
     * @param backgroundImageFadeInStartNanoTime
     * @param backgroundImageShown
     * @return Whether the background fade in should be used
     */
    public static boolean shouldUseBackgroundFadeIn(long backgroundImageFadeInStartNanoTime,
            boolean backgroundImageShown) {

        int elapsedBackgroundImageFadeInMs = getElapsedFadeInMs(backgroundImageFadeInStartNanoTime);

        boolean use = false;
        // Zero means no fade in started, but it also results when under one millisecond has passed
        // since the start.
        if (elapsedBackgroundImageFadeInMs == 0) {
            // If hidden then allow showing with fade in
            use = !backgroundImageShown;
        } else {
            // For example, 250 ms after the start this returns true and 400 ms after it returns
            // false, against the 300 ms threshold.
            use = isElapsedBackgroundFadeInBelowThreshold(elapsedBackgroundImageFadeInMs);
        }

        return use;
    }

    /**
     * If the start time is not above 0, return 0; otherwise return how many ms have elapsed since the fade in started
     */
    private static int getElapsedFadeInMs(long fadeInStartNanoTime) {
        int ms = 0;
        if (fadeInStartNanoTime > 0) {
            long elapsedBackgroundImageFadeInNanos = System.nanoTime() - fadeInStartNanoTime;
            // The narrowing cast is safe for elapsed times below about 24 days of milliseconds.
            ms = (int) TimeUnit.NANOSECONDS.toMillis(elapsedBackgroundImageFadeInNanos);
        }

        return ms;
    }

    /**
     * Checks whether the input time is < the background image fade in threshold.
     *
     * @param elapsedFadeInMs
     * @return Whether the elapsed time is less than the fade in threshold
     */
    private static boolean isElapsedBackgroundFadeInBelowThreshold(int elapsedFadeInMs) {
        return elapsedFadeInMs < BACKGROUND_IMAGE_FADE_IN_THRESHOLD_MS;
    }

    /**
     * Both backgrounds are hidden first so that only one of them sets the decor and overlay at a
     * time.
     */
    private void updateBackground() {
        mAppBackground.hide();
        mPageBackground.hide();

        if (mPageBackground.isReady()) {
            if (mUseBackgroundFadeIn) {
                // The app drawable is the fade source, so the page image blends in from the app
                // background.
                mPageBackground.showWithFadeIn(mAppBackground.mBackgroundDrawable);
            } else {
                mPageBackground.show();
            }
        } else {
            if (mAppBackground.isReady()) {
                mAppBackground.show();
            }
        }
    }

    /**
     *
     * @return The time when the page background started fading in, or 0 if the page background has not initialized
     */
    public long getPageBackgroundFadeInStartNanoTime() {
        // Null only when the manager was built disabled.
        return mPageBackground != null ? mPageBackground.getFadeInStartNanoTime() : 0;
    }

    /**
     *
     * @return Whether or not the background is being shown
     */
    public boolean getPageBackgroundShown() {
        return mPageBackground != null && mPageBackground.getShown();
    }

    /**
     * One background slot, page or app, that pins its observed image while the activity is
     * visible.
     */
    private class Background extends BuellerSicsObserver {
        private Drawable mBackgroundDrawable;

        private int mOverlayViewId = 0;
        private Drawable mOverlayDrawable;
        private OverlayObserver mOverlayObserver;

        private FadeInBackgroundDrawable mFadeInBackgroundDrawable;

        private long mFadeInStartNanoTime;
        private boolean mReleaseBackgroundOnActivityDestroy;
        private boolean mShown;

        public Background(ImageManager imageManager) {
            super(imageManager);
            mOverlayObserver = new OverlayObserver(imageManager);
        }

        public void init(IFileIdentifier backgroundImageId, Drawable backgroundDrawable, int overlayViewId,
                IFileIdentifier overlayImageId, Drawable overlayDrawable, boolean releaseBackgroundOnActivityDestroy) {

            // Unpinned under the old ids before they are replaced, so pins stay balanced.
            if (mVisible) {
                // Unpin current image prior to switching
                unpin();
            }

            mBackgroundDrawable = backgroundDrawable;

            mOverlayViewId = overlayViewId;
            mOverlayObserver.observeImageState(overlayImageId);
            mOverlayDrawable = overlayDrawable;

            mReleaseBackgroundOnActivityDestroy = releaseBackgroundOnActivityDestroy;
            // Resetting these makes a fresh fade in possible and stops hide from clearing a window
            // this slot no longer owns.
            mFadeInStartNanoTime = 0;
            mShown = false;

            observeImageState(backgroundImageId);

            if (mVisible) {
                // Re-pinned under the new ids if the activity is showing.
                pin();
            }

            if (isReady()) {
                updateBackground();
            }
        }

        public boolean isReady() {
            // The background observer has a drawable or the background drawable is set.
            return isDrawableReady() || mBackgroundDrawable != null;
        }

        public void show() {
            Drawable backgroundDrawable;
            if (isDrawableReady()) {
                backgroundDrawable = getObservingImage().getDrawable();
            } else {
                backgroundDrawable = mBackgroundDrawable;
            }
            mWindow.getDecorView().setBackground(backgroundDrawable);
            showOverlay(mOverlayObserver.isDrawableReady() ? mOverlayObserver.getObservingImage().getDrawable()
                    : mOverlayDrawable);

            mShown = true;
        }

        public void showWithFadeIn(Drawable drawableToFadeInFrom) {
            Drawable overlayDrawable = mOverlayObserver.isDrawableReady() ? mOverlayObserver.getObservingImage()
                    .getDrawable() : mOverlayDrawable;

            // Without a source drawable there is nothing to fade from, so the image is shown
            // straight away.
            if (isDrawableReady() && drawableToFadeInFrom == null) {
                Log.e(WindowBackgroundManager.this.TAG,
                        "Can't fade in window's background image since drawableToFadeInFrom is NULL!");
                show();
                return;
            }

            if (isDrawableReady() && getObservingImage().getDrawable() != null) {
                mFadeInStartNanoTime = System.nanoTime();

                if (mFadeInBackgroundDrawable != null) {
                    // The previous fade drawable is released before it is replaced, so only one is
                    // held.
                    mFadeInBackgroundDrawable.release();
                }

                mFadeInBackgroundDrawable = new FadeInBackgroundDrawable(drawableToFadeInFrom, getObservingImage()
                        .getDrawable(), overlayDrawable, BACKGROUND_IMAGE_FADE_IN_MS);
                mWindow.getDecorView().setBackground(mFadeInBackgroundDrawable);
                mFadeInBackgroundDrawable.startFadeIn();
            } else {
                // The observed image has no drawable yet, so the given drawable and overlay are
                // shown without a fade.
                mWindow.getDecorView().setBackground(mBackgroundDrawable);
                showOverlay(overlayDrawable);
            }

            mShown = true;
        }

        public long getFadeInStartNanoTime() {
            return mFadeInStartNanoTime;
        }

        public boolean getShown() {
            return mShown;
        }

        public void hide() {
            // Only clears the window if this slot is the one that set it, so hiding one slot never
            // erases the other's background.
            if (mShown) {
                mWindow.getDecorView().setBackground(null);
                showOverlay(null);
                mShown = false;
            }
        }

        public void pin() {
            if (getObservingImageId() != null) {
                mImageManager.pinImage(getObservingImageId());
            }

            if (mOverlayObserver.getObservingImageId() != null) {
                mImageManager.pinImage(mOverlayObserver.getObservingImageId());
            }
        }

        public void unpin() {
            if (getObservingImageId() != null) {
                mImageManager.unPinImage(getObservingImageId());
            }

            if (mOverlayObserver.getObservingImageId() != null) {
                mImageManager.unPinImage(mOverlayObserver.getObservingImageId());
            }
        }

        public void destroy() {
            // Only releases the image when asked; otherwise the image manager may keep it for
            // other users.
            if (mReleaseBackgroundOnActivityDestroy && getObservingImageId() != null) {
                mImageManager.releaseImage(getObservingImageId());
            }

            if (mFadeInBackgroundDrawable != null) {
                mFadeInBackgroundDrawable.release();
            }
        }

        private void showOverlay(Drawable drawable) {
            // Zero means no overlay view was configured.
            if (mOverlayViewId != 0) {
                View overlayView = mWindow.getDecorView().findViewById(mOverlayViewId);
                if (overlayView != null) {
                    overlayView.setBackground(drawable);
                }
            }
        }

        @Override
        protected boolean showImage() {
            // Any change in the image state recomputes which slot owns the window.
            updateBackground();

            return true;
        }

        @Override
        protected void hideImage() {
            updateBackground();
        }
    }

    /**
     * Watches the overlay image and refreshes the whole background when its state changes.
     */
    private class OverlayObserver extends BuellerSicsObserver {
        public OverlayObserver(ImageManager imageManager) {
            super(imageManager);
        }

        @Override
        protected boolean showImage() {
            updateBackground();
            return true;
        }

        @Override
        protected void hideImage() {
            updateBackground();
        }
    }
}
