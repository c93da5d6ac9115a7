package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.graphics.FocusedShimmerGradient;

/**
 * Single shared view that draws the focus shimmer plus a 2-pixel edge highlight along its right
 * and top sides.
 */
public class FocusedShimmerView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Drawable mEdgeDrawable = null;

    private static FocusedShimmerView sInstance = null;

    private View mParentView;

    private static final int sSizeOfEdge = 2;

    private FocusedShimmerView(Context context) {
        super(context);

        mEdgeDrawable = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.box_edge_x_y));
        // ADD blending brightens the pixels already drawn under the shimmer instead of covering
        // them.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    public static FocusedShimmerView getInstance(Context context) {
        if (sInstance == null) {
            // Built with the application context so that the shared static instance does not hold
            // on to an Activity.
            sInstance = new FocusedShimmerView(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Updates which view it's parent will be.
     *
     * @param parentView
     *            The view that the shimmer will cover.
     * @param shimmerAngle
     *            Angle in Degrees that the shimmer moves across the screen.
     * @param shimmerWidth
     *            The width of the shimmer andvancing accross the screen.
     * @param shimmerAlpha
     *            The max alpha value of the shimmer.
     * @param animationSpeed
     *            The average speed that the shimmer will cross the screen.
     */
    public void setupAndPlayAnimation(View parentView, float shimmerAngle, float shimmerWidth,
                                      float shimmerAlpha, float animationSpeed) {

        FocusedShimmerGradient shimmerGradient = FocusedShimmerGradient.getShimmerGradient();

        // Without a shared gradient nothing is set up, and mParentView keeps its old value.
        if (shimmerGradient == null) {

            return;
        }
        mParentView = parentView;
        shimmerGradient.setupAndPlayAnimation(this, shimmerAngle, shimmerWidth, shimmerAlpha,
                animationSpeed, getLeft(), getTop());

        // The shader is replaced only when the gradient differs from the one already set.
        if (mPaint.getShader() == null
                || !shimmerGradient.getGradient().equals(mPaint.getShader())) {

            mPaint.setShader(shimmerGradient.getGradient());
        }
    }

    /**
     * Starts the view animation.
     */
    public void startAnimation() {

        FocusedShimmerGradient gradient = FocusedShimmerGradient.getShimmerGradient();

        if (gradient != null) {

            gradient.startAnimation();
        }
    }

    /**
     * Stops the view animation if it is currently running.
     */
    public void stopAnimation() {

        FocusedShimmerGradient gradient = FocusedShimmerGradient.getShimmerGradient();

        // Stops the gradient only if it is attached to this view, so a gradient that now belongs
        // to another view keeps running.
        if (gradient != null && gradient.getAttachedView() == this) {

            gradient.stopAnimation();
            mParentView = null;
        }
    }

    /**
     * Returns the view that the shimmer covers, as set by setupAndPlayAnimation().
     */
    public View getParentView() {

        return mParentView;
    }

    /**
     * Positions the view if the given bounds differ from the current ones.
     *
     * @param left
     *            Left position, relative to parent
     * @param top
     *            Top position, relative to parent
     * @param right
     *            Right position, relative to parent
     * @param bottom
     *            Bottom position, relative to parent
     * @return whether the layout was changed
     */
    public boolean attemptLayout(int left, int top, int right, int bottom) {
            // the layout was changed to whatever was provided
        if (!(getLeft() == left && getRight() == right && getTop() == top && getBottom() == bottom)) {
            // Layout runs only when the bounds actually differ, which avoids needless relayout
            // passes.
            layout(left, top, right, bottom);
            return true;
        }

        // Was not changed.
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        FocusedShimmerGradient shimmerGradient = FocusedShimmerGradient.getShimmerGradient();

        // Draws nothing until setupAndPlayAnimation has installed a shader.
        if (mPaint.getShader() == null || shimmerGradient == null) {
            // no shader or gradient, nothing to draw
            return;
        }

        float translation = shimmerGradient.getXTranslation();

        // we need to always set the alpha of our view to
        // the alpha of the shimmer.
        float alpha = shimmerGradient.getAlpha();

        // Update the paint alpha
        setAlpha(alpha);
        // The gradient alpha ranges from 0 to 1. For example, 0.5 gives a paint alpha of 127.
        mPaint.setAlpha((int) (alpha * 255));
        mEdgeDrawable.setAlpha((int) (alpha * 255));

        // restrict drawing to the view bounds
        canvas.save();
        // The clip keeps the additive fill and the edges inside the view's own rectangle.
        canvas.clipRect(getLeft(), getTop(), getRight(), getBottom());
        canvas.drawRect(getLeft(), getTop(), getRight(), getBottom(), mPaint);

        // draw the right edge
        mEdgeDrawable.setBounds(getRight() - sSizeOfEdge, (int) (translation - getWidth())
                + getTop(), getRight(), (int) (translation - getWidth() + shimmerGradient.getRightEdgeHeight())
                + getTop());
        mEdgeDrawable.draw(canvas);

        // narrow the clip to exclude the right edge before drawing the top edge, so the
        // edges do not overlap in the corner
        canvas.clipRect(getLeft(), getTop(), getRight() - sSizeOfEdge, getBottom());

        // The top edge starts at the current x translation and is getTopEdgeWidth pixels wide. The
        // narrowed clip cuts it off before the right edge.
        mEdgeDrawable.setBounds((int) (translation) + getLeft(), getTop(),
                (int) (translation + shimmerGradient.getTopEdgeWidth()) + getLeft(),
                getTop() + sSizeOfEdge);
        mEdgeDrawable.draw(canvas);

        // Undoes both clips so that later drawing on this canvas is not restricted.
        canvas.restore();
    }
}
