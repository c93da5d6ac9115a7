/*
 * Draws a carousel item as a RelativeLayout with three decoration layers over its cover: the
 * generic ViewDecorator, a shadow and a dimmer overlay. setSelectAmount and setDimmedAmount push
 * new amounts into the decorations and invalidate only when one of them reports a change. A
 * subclass's draw path calls drawDecorations with its cover bounds to paint the layers in a fixed
 * order. The static getViewPadding turns the shadow's expanded bounds into padding sizes, so a
 * view can be made large enough not to clip its shadow. The static rectangles are shared by every
 * instance.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.ui.carousel.ViewDecorator;
import com.amazon.bueller.launcher.ui.carousel.decorations.DimmerDecoration;
import com.amazon.bueller.launcher.ui.carousel.decorations.ShadowDecoration;

public class CarouselItemView extends RelativeLayout implements ICarouselItemView {

    protected final ViewDecorator mDecorator;
    protected final ShadowDecoration mShadowDecoration;
    protected final DimmerDecoration mDimmerDecoration;

    protected static Rect mViewPadding = new Rect();
    /**
     * Scratch rectangle shared by all instances. It is reset from the cover bounds before each
     * decoration draws, so no Rect is allocated per draw.
     */
    private static final Rect mCachedContentBounds = new Rect();
    
    // shared shadow decoration, only used for padding calculations
    private static ShadowDecoration mDummyShadowDecoration = null;
    
    public CarouselItemView(final Context context) {
        this(context, null);
    }

    public CarouselItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // construct
        mDecorator = new ViewDecorator();
        mShadowDecoration = new ShadowDecoration(context);
        mDimmerDecoration = new DimmerDecoration();
        
        // enable onDraw so the decorations get drawn
        CarouselItemView.this.setWillNotDraw(false);
    }

    public ViewDecorator getDecorator() {
        return mDecorator;
    }
    
    @Override
    public boolean setSelectAmount(float amount) {
        // Uses |= rather than || so all three decorations receive the amount even after an earlier
        // one has already reported a change.
        boolean dirty = false;
        dirty |= mDecorator.setSelectAmount(amount);
        dirty |= mShadowDecoration.setSelectAmount(amount);
        dirty |= mDimmerDecoration.setSelectAmount(amount);
        if (dirty) invalidate();
        
        return dirty;
    }
    
    protected float getSelectAmount() {
        return mShadowDecoration.getSelectedAmount();
    }

    
    @Override
    public boolean setDimmedAmount(float amount) {
        boolean dirty = false;
        dirty |= mDimmerDecoration.setDimmedAmount(amount);
        if (dirty) invalidate();
        return dirty;
    }
    
    @Override
    public float getDimmedAmount() {
        return mDimmerDecoration.getDimmedAmount();
    }
    
    
    /**
     * Each decoration gets a fresh copy of the cover bounds in the shared rect, so whatever a
     * previous draw left there does not carry over.
     */
    protected void drawDecoration(Canvas canvas, Rect coverBounds,
            ViewDecoration decoration) {
        // start from cover bounds
        mCachedContentBounds.set(coverBounds);

        // and let the decoration draw itself
        decoration.draw(canvas, mCachedContentBounds);
    }
    
    protected boolean drawDecorations(Canvas canvas, Rect coverBounds) {
        // draw the generic decorations first
        mCachedContentBounds.set(coverBounds);
        mDecorator.drawDecorations(canvas, mCachedContentBounds);
        
        // draw shadow
        drawDecoration(canvas, coverBounds, mShadowDecoration);

        // draw color over
        drawDecoration(canvas, coverBounds, mDimmerDecoration);
        
        // Only the generic decorator can ask for another frame here; when it reports itself
        // invalidated, the view schedules a redraw and tells the caller.
        boolean decorationsInvalidated = false;
        if (mDecorator.isInvalidated()) {
            invalidate();
            decorationsInvalidated  = true;
        }
        return decorationsInvalidated;
    }
    
    /**
     * The returned Rect is the shared static instance, so each call overwrites the result of the
     * previous one. Example: for 100x50 content, if the shadow widens the rect to (-4, -2, 104,
     * 56), the padding comes out as left 4, top 2, right 4, bottom 6.
     */
    public static Rect getViewPadding(Context context, int contentWidth, int contentHeight) {
        if (mDummyShadowDecoration == null) mDummyShadowDecoration = new ShadowDecoration(context);
        
        // view is top-left + content size
        mViewPadding.set(0, 0, contentWidth, contentHeight);
        
        // expand view to avoid clipping the shadows
        mViewPadding = mDummyShadowDecoration.getViewPadding(mViewPadding);

        // update the view padding with respect to the content
        mViewPadding.right -= contentWidth;
        mViewPadding.bottom -= contentHeight;
        mViewPadding.top *= -1;
        mViewPadding.left *= -1;
        
        return mViewPadding;
    }
}
