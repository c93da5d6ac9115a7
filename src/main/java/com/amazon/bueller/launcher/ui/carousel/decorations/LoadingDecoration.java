/*
 * Draws a placeholder tile for a cover that is still loading: a background bitmap stretched over
 * the cover, a diamond overlay on top, and a centred glyph chosen from the current screen type.
 * setItemData and setUnknownIcon pick the glyph and, only when it changes, start two animations.
 * Each later draw advances them and asks for another redraw until they finish. The bitmaps and
 * paint are static and shared by all instances; they are decoded on the first draw, and again on
 * the first draw after freeBitmaps.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.animation.Arrive;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;

public class LoadingDecoration extends ViewDecoration {
    private static Bitmap sPhotosIcon;
    private static Bitmap sGamesIcon;
    private static Bitmap sAppsIcon;
    /**
     * Kept only so draw can decode the shared bitmaps when they are missing.
     */
    private final Context mContext;

    /**
     * One matrix is reused for both the diamond and the glyph, and it is reset before each use, so
     * nothing from the diamond transform carries into the glyph.
     */
    private final Matrix mMatrix = new Matrix();

    // Controlled by caller
    private float mScale = .8f;

    /**
     * Null when no icon animation is running; while it runs, its update value multiplies the glyph
     * scale, and draw releases it and sets it to null once it completes.
     */
    private Animation mIconAnimation = null;
    /**
     * While this animation runs, its update value narrows the diamond (see the diamond transform
     * in draw); it is released and nulled in the same way as the icon animation.
     */
    private Animation mBackgroundAnimation = null;

    private static Paint sPaint;
    private static Bitmap sBackground;
    private static Bitmap sDiamond;

    private static Bitmap sDefaultIcon;
    private static Bitmap sHomeIcon;
    private static Bitmap sMoviesIcon;
    private static Bitmap sTvIcon;
    private static Bitmap sWatchlistIcon;
    private static Bitmap sLibraryIcon;

    /**
     * None is the only value for which getCurrentIcon returns null, so with None no glyph is
     * drawn.
     */
    private IconType mIconType;
    private enum IconType {
        Default, Home, Movies, Tv, Watchlist, Library, Photos, Games, Apps, None;
    }

    /**
     * These durations are passed to Arrive.transition, which decides their units.
     */
    private static final float BACKGROUND_DURATION = 0.3f;
    private static final float ICON_DURATION = 0.5f;

    public LoadingDecoration(final Context context) {
        mContext = context;
        mIconType = IconType.Default;
    }

    @Override
    public void release() {
        if (mIconAnimation != null) {
            mIconAnimation.release();
            mIconAnimation = null;
        }
        if (mBackgroundAnimation != null) {
            mBackgroundAnimation.release();
            mBackgroundAnimation = null;
        }
    }

    /** Set scale of the center icon. Defaults to 0.8f. */
    public void setScale(final float scale) {
        mScale = scale;
    }


    /**
     * The glyph is chosen from ScreenType.getCurrentScreenType(); a screen type that no case lists
     * leaves mIconType unchanged, because the switch has no default branch.
     */
    public void setItemData(final CoverItemProvider<?> item) {
        IconType oldIconType = mIconType;

        switch(ScreenType.getCurrentScreenType())
        {
        case HOME_FRAGMENT:
        case HOME_FRAGMENT_2D:
            mIconType = IconType.Home;
            break;
        case MOVIES_FRAGMENT:
        case MOVIES_FRAGMENT_2D:
            mIconType = IconType.Movies;
            break;
        case TV_FRAGMENT:
        case TV_FRAGMENT_2D:
        case TV_DETAILS:
            mIconType = IconType.Tv;
            break;
        case WATCHLIST_FRAGMENT:
            mIconType = IconType.Watchlist;
            break;
        case LIBRARY_FRAGMENT:
            mIconType = IconType.Library;
            break;
        case PHOTOS:
        case PHOTOS_2D:
            mIconType = IconType.Photos;
            break;
        case GAMES:
        case GAMES_2D:
            mIconType = IconType.Games;
            break;
        case APPS:
        case APPS_2D:
            mIconType = IconType.Apps;
            break;
        case SETTINGS_FRAGMENT:
        case DEBUG:
        case UNKNOWN:
            mIconType = IconType.Default;
        }

        // Animations restart only on an actual change, so repeated calls for the same screen type
        // do not replay the arrival effect.
        if (oldIconType != mIconType) {
            startAnimations();
        }
    }

    /**
     * Hides the glyph and animates the change, unless the glyph is already hidden.
     */
    public void setUnknownIcon() {
        if (mIconType != IconType.None) {
            mIconType = IconType.None;
            startAnimations();
        }
    }

    @Override
    public Rect getViewPadding(final Rect cover) {
        return cover;
    }

    @Override
    public void draw(final Canvas canvas, final Rect coverBounds) {
        // The bitmaps are loaded before the null check, so even a call with null bounds fills the
        // static cache.
        ensureBitmaps(mContext);

        if (coverBounds == null) { return; }
        // This maps the background's native height to the cover height. For example, a 300-pixel
        // cover over a 200-pixel background gives 1.5; with mScale 0.8 and no animation running,
        // the glyph is drawn at 1.2 times its size.
        final float scale = coverBounds.height() / (float)sBackground.getHeight();
        float glyphScale = 1.f;
        if (mIconAnimation != null) {
            if (!mIconAnimation.isComplete()) {
                // While an animation runs, each frame calls invalidate so that another draw
                // follows and advances it.
                invalidate();
                glyphScale = mIconAnimation.update();
            } else {
                mIconAnimation.release();
                mIconAnimation = null;
            }
        }

        float bgAnimationScale = 1.f;
        if (mBackgroundAnimation != null) {
            if (!mBackgroundAnimation.isComplete()) {
                invalidate();
                bgAnimationScale = mBackgroundAnimation.update();
            } else {
                mBackgroundAnimation.release();
                mBackgroundAnimation = null;
            }
        }

        // Draw background
        canvas.save();
        canvas.drawBitmap(sBackground, null, coverBounds, sPaint);
        // The clip is set only after the background, and it confines the diamond and the glyph to
        // the cover; restore below removes it.
        canvas.clipRect(coverBounds);

        // Draw diamond
        {
            mMatrix.reset();
            // The diamond is centred on the origin, squeezed toward unit size by the next scale,
            // then stretched to the cover. Its width factor is 2 minus the animation value: a
            // value of 0 gives twice the cover width, 0.5 gives 1.5 times, and 1 or no animation
            // gives exactly the cover width.
            mMatrix.postTranslate(-sDiamond.getScaledWidth(canvas) * 0.5f, -sDiamond.getScaledHeight(canvas) * 0.5f);
            mMatrix.postScale(1.f / sDiamond.getWidth(), 1.f / sDiamond.getHeight());
            mMatrix.postScale(coverBounds.width() * (1.f - bgAnimationScale + 1.f), coverBounds.height());
            // This moves the centred image to the middle of the cover, offset by the cover's left
            // and top edges.
            mMatrix.postTranslate(coverBounds.width() * 0.5f + coverBounds.left, coverBounds.height() * 0.5f + coverBounds.top);
            canvas.drawBitmap(sDiamond, mMatrix, sPaint);
        }

        // Draw glyph
        final Bitmap bitmap = getCurrentIcon();
        if (bitmap != null) {
        	mMatrix.reset();
        	mMatrix.postTranslate(-bitmap.getScaledWidth(canvas) * 0.5f, -bitmap.getScaledHeight(canvas) * 0.5f);
        	// The glyph keeps its aspect ratio: one factor, mScale times cover scale times
        	// animation value, is used on both axes.
        	mMatrix.postScale(mScale * scale * glyphScale, mScale * scale * glyphScale);
        	mMatrix.postTranslate(coverBounds.width() * 0.5f + coverBounds.left, coverBounds.height() * 0.5f + coverBounds.top);
        	canvas.drawBitmap(bitmap, mMatrix, sPaint);
        }
        canvas.restore();
    }

    private void startAnimations() {
        // The running animation, if there is one, is handed to Arrive.transition, so a restart
        // mid-animation goes through it rather than being dropped.
        mIconAnimation = Arrive.transition(ICON_DURATION, 0, 1, mIconAnimation);
        mBackgroundAnimation = Arrive.transition(BACKGROUND_DURATION, 0, 1, mBackgroundAnimation);
    }

    private Bitmap getCurrentIcon() {
        switch (mIconType) {
            case Default:
                return sDefaultIcon;
            case Home:
                return sHomeIcon;
            case Movies:
                return sMoviesIcon;
            case Tv:
                return sTvIcon;
            case Watchlist:
                return sWatchlistIcon;
            case Library:
                return sLibraryIcon;
            case Photos:
                return sPhotosIcon;
            case Games:
                return sGamesIcon;
            case Apps:
                return sAppsIcon;
            default:
                return null;
        }
    }

    private static void ensureBitmaps(Context context) {
        // sBackground alone marks whether the whole set is loaded; this works because freeBitmaps
        // clears every field together.
        if (sBackground == null) {
            final Resources res = context.getResources();

            sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sBackground = BitmapFactory.decodeResource(res, R.drawable.loading_tile_bg);
            sDiamond = BitmapFactory.decodeResource(res, R.drawable.loading_tile_fg);

            // Default and Movies decode the same drawable, so the two icon types show the same
            // glyph.
            sDefaultIcon = BitmapFactory.decodeResource(res, R.drawable.menu_03_movies_icon_default_12);
            sHomeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_02_home_icon_default_12);
            sMoviesIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_03_movies_icon_default_12);
            sTvIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_04_tv_icon_default_12);
            sWatchlistIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_05_watchlist_icon_default_12);
            sLibraryIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_06_your_library_icon_default_12);
            sPhotosIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_11_photos_icon_default_12);
            sGamesIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_09_games_icon_default_12);
            sAppsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.menu_10_apps_icon_default_12);
        }
    }

    /**
     * This only drops the static references; the next draw of any instance decodes everything
     * again.
     */
    public static void freeBitmaps() {
        sPaint = null;
        sBackground = null;
        sDiamond = null;
        sDefaultIcon = null;
        sHomeIcon = null;
        sMoviesIcon = null;
        sTvIcon = null;
        sWatchlistIcon = null;
        sLibraryIcon = null;
        sPhotosIcon = null;
        sGamesIcon = null;
        sAppsIcon = null;
    }
}
