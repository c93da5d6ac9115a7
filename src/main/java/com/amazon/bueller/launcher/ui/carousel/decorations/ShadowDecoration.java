/*
 * Draws drop shadows around a cover, cross-fading between a focused and an unfocused shadow as the
 * selection amount runs from 0 to 1, all scaled by an overall alpha. On 2D screens the browse
 * shadow is the focused one and the home shadow the unfocused one; on other screens a separate
 * focused shadow is drawn over the clip bounds and the browse shadow is the unfocused one. The
 * three nine-patches decode once on a background thread through static futures, and every access
 * goes through doPreloading, so construction and drawing must happen on the main thread.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.util.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ShadowDecoration extends ViewDecoration {
    public enum State {
        DEFAULT, HOME;
    }

    private static final String TAG = ShadowDecoration.class.getSimpleName();
    /**
     * Below MIN_ALPHA the focused shadow is skipped, and above MAX_ALPHA the unfocused one is
     * skipped. A selected alpha of 0 draws only the unfocused shadow, 255 draws only the focused
     * one, and anything in between draws both.
     */
    private static final float MIN_ALPHA = 1.f;
    private static final float MAX_ALPHA = 254.f;

    /**
     * These static sizes are read again from resources by every constructor, so all instances
     * share the values from the most recent construction.
     */
    private static float sFocusedShadowWidth;
    private static float sDefaultShadowWidth;
    private static float sDefaultShadowHeight;
    private static float sDefaultHomeShadowWidth;
    private static float sDefaultHomeShadowHeight;

    /**
     * Filled by the first doPreloading call and never cleared.
     */
    private static Future<NinePatchDrawable> sDefaultShadowFuture;
    private static Future<NinePatchDrawable> sDefaultHomeShadowFuture;
    private static Future<NinePatchDrawable> sFocusedShadowFuture;

    private final Rect mBounds;
    /**
     * Selection progress; getSelectedAlpha turns it into 0 to 255 by multiplying by 255 and
     * truncating.
     */
    private float mSelectedAmount = 0.0f;
    /**
     * Overall alpha from 0 to 255 that scales both shadows; below 1, draw paints nothing.
     */
    private int mAlpha = 255;
    private State mState = State.DEFAULT;

    private final Context mContext;

    public ShadowDecoration(final Context context) {
        mContext = context;

        mBounds = new Rect();

        // Because doPreloading throws off the main thread, this constructor also has to run on the
        // main thread.
        doPreloading(context);

        final Resources res = context.getResources();
        sFocusedShadowWidth = res.getDimension(R.dimen.cover_focused_drop_shadow_width);
        sDefaultShadowWidth = res.getDimension(R.dimen.cover_default_drop_shadow_width);
        sDefaultShadowHeight = res.getDimension(R.dimen.cover_default_drop_shadow_height);
        sDefaultHomeShadowWidth = res.getDimension(R.dimen.cover_default_home_drop_shadow_width);
        sDefaultHomeShadowHeight = res.getDimension(R.dimen.cover_default_home_drop_shadow_height);
    }

    public void setState(final State state) { mState = state; }

    @Override
    public boolean setSelectAmount(float amount) {
        final int old = getSelectedAlpha();
        mSelectedAmount = amount;
        return getSelectedAlpha() != old;
    }

    public void setAlpha(int alpha) { mAlpha = alpha; }

    public float getSelectedAmount() { return mSelectedAmount; }

    private int getSelectedAlpha() {
        return (int)(mSelectedAmount * 255);
    }

    /* Grows the cover rect by the focused shadow width on every side
        so the shadow can be drawn outside the cover. */
    @Override
    public Rect getViewPadding(final Rect cover) {
        // The passed rect is changed in place and returned, so the caller's rect grows too.
        cover.top -= sFocusedShadowWidth;
        cover.left -= sFocusedShadowWidth;
        cover.right += sFocusedShadowWidth;
        cover.bottom += sFocusedShadowWidth;
        return cover;
    }

    @Override
    public void draw(Canvas canvas, Rect coverBounds) {
        if (coverBounds == null) {
            return;
        }
        // mBounds is reset from the cover on every draw, so expansions left over from a previous
        // frame do not build up.
        mBounds.set(coverBounds);

        // Early out when everything has been faded out.
        if (mAlpha < MIN_ALPHA) { return; }

        // Further scale the drop shadow alpha by the decoration's overall alpha.
        final float totalAlphaPercVisible = (mAlpha / 255.f);

        // For example, mAlpha 128 makes the visible factor about 0.502; a selected alpha of 200
        // then gives the focused shadow int(0.502 × 200) = 100 and the unfocused one int(55 ×
        // 0.502) = 27.
        final int selectedAlpha = getSelectedAlpha();
        final NinePatchDrawable ninePatchShadow = getDefaultShadow(mContext);

        if (ScreenType.is2DScreenType()) {
            // Fade between the focused and unfocused shadows.
            if (selectedAlpha >= MIN_ALPHA) {
                // Expand the bounds by the shadow size, draw, then restore them.
                mBounds.right += sDefaultShadowWidth;
                mBounds.bottom += sDefaultShadowHeight;
                ninePatchShadow.setBounds(mBounds);
                ninePatchShadow.setAlpha((int)(totalAlphaPercVisible * selectedAlpha));
                ninePatchShadow.draw(canvas);
                // The default expansion is undone here so that the home-shadow expansion starts
                // from the cover bounds.
                mBounds.right -= sDefaultShadowWidth;
                mBounds.bottom -= sDefaultShadowHeight;
            }
            if (selectedAlpha <= MAX_ALPHA) {
                // This expansion is not undone, because mBounds is set from coverBounds again at
                // the start of the next draw.
                mBounds.right += sDefaultHomeShadowWidth;
                mBounds.bottom += sDefaultHomeShadowHeight;
                final NinePatchDrawable ninePatchHomeShadow = getDefaultHomeShadow(mContext);
                ninePatchHomeShadow.setBounds(mBounds);
                ninePatchHomeShadow.setAlpha((int)((255 - selectedAlpha) * totalAlphaPercVisible));
                ninePatchHomeShadow.draw(canvas);
            }
        } else {
            if (selectedAlpha >= MIN_ALPHA) {
                /* The focused shadow is drawn over the current clip bounds, faded in by the selected amount. */
                final NinePatchDrawable focusedShadow = getFocusedShadow(mContext);
                // getClipBounds writes the canvas clip into the Rect returned by getBounds.
                canvas.getClipBounds(focusedShadow.getBounds());
                focusedShadow.setAlpha((int)(totalAlphaPercVisible * selectedAlpha));
                focusedShadow.draw(canvas);
            }
            if (selectedAlpha <= MAX_ALPHA) {
                /* The default shadow is faded out by the selected amount. */
                mBounds.right += sDefaultShadowWidth;
                mBounds.bottom += sDefaultShadowHeight;
                ninePatchShadow.setBounds(mBounds);
                // The two alphas add up to roughly the scaled total, so the unfocused shadow fades
                // out as the focused one fades in.
                ninePatchShadow.setAlpha((int)((255 - selectedAlpha) * totalAlphaPercVisible));
                ninePatchShadow.draw(canvas);
            }
        }
    }

    /**
     * Starts decoding all three shadows on one background thread the first time; the main-thread
     * check keeps the null test and assignments from racing. The executor is shut down once all
     * three decodes are submitted, so its thread ends after they finish.
     */
    public static void doPreloading(final Context context) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Preloading must be triggered from the main thread to prevent race conditions.");
        }
        if (sFocusedShadowFuture == null) {
            final Resources res = context.getResources();

            // A single-thread executor runs the decodes one after another, in submission order:
            // focused, then default, then home.
            ExecutorService es = Executors.newSingleThreadExecutor();

            sFocusedShadowFuture = es.submit(new Callable<NinePatchDrawable>() {
                @Override
                public NinePatchDrawable call() {
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.box_art_shadow_browse_focused);
                    return new NinePatchDrawable(res, bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
                }
            });

            sDefaultShadowFuture = es.submit(new Callable<NinePatchDrawable>() {
                @Override
                public NinePatchDrawable call() {
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.box_art_shadow_browse);
                    return new NinePatchDrawable(res, bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
                }
            });

            sDefaultHomeShadowFuture = es.submit(new Callable<NinePatchDrawable>() {
                @Override
                public NinePatchDrawable call() {
                    Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.box_art_shadow_home);
                    return new NinePatchDrawable(res, bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
                }
            });

            es.shutdown();
        }
    }

    /**
     * Each getter calls doPreloading first, so the futures exist even if no constructor has run,
     * and the getter must likewise be called on the main thread.
     */
    private static  NinePatchDrawable getDefaultShadow(Context context) {
        doPreloading(context);
        // The drawable comes from Utils.getFromFuture on the shared future and is cast to
        // NinePatchDrawable.
        return (NinePatchDrawable) Utils.getFromFuture(sDefaultShadowFuture);
    }

    private static NinePatchDrawable getDefaultHomeShadow(Context context) {
        doPreloading(context);
        return (NinePatchDrawable) Utils.getFromFuture(sDefaultHomeShadowFuture);
    }

    private static NinePatchDrawable getFocusedShadow(Context context) {
        doPreloading(context);
        return (NinePatchDrawable) Utils.getFromFuture(sFocusedShadowFuture);
    }
}
