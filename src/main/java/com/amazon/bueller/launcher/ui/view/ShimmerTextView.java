/*
 * Sweeps a radial gradient, from a dim color to the current text color, across the text in a loop.
 * Setting non-empty text builds the shader and a looping Coast animation sized from the text
 * width. startAnimation puts the shader on the paint. Each onDraw then shifts the shader by the
 * animation's current value and invalidates, which keeps frames coming. clearAnimation releases
 * the animation and removes the shader.
 */
package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.animation.Coast;

public class ShimmerTextView extends FontableTextView {

  /**
   * Filled once, for all instances, from the first constructor's display metrics. Zero means it
   * has not been read yet.
   */
  private static float sScreenWidthPx = 0f;

  private int mDimColor;
  private Animation mAnimation;
  private Shader mShader;

  private final Matrix mTextMatrix = new Matrix();

  /**
   * When false, the caller must call startAnimation itself after text is set.
   */
  private boolean mStartAnimation = true;

  public ShimmerTextView(Context context) {
    this(context, null);
  }

  public ShimmerTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray styledAttributes =
        context.obtainStyledAttributes(attrs, R.styleable.ShimmerTextView);
    mDimColor = (styledAttributes != null) ? styledAttributes.getColor(R.styleable.ShimmerTextView_shimmerColor,
       context.getResources().getColor(R.color.text_shimmer_dim_color))
       : context.getResources().getColor(R.color.text_shimmer_dim_color);

    mStartAnimation = (styledAttributes != null)
       ? styledAttributes.getBoolean(R.styleable.ShimmerTextView_startAnimating, true)
       : true ;

    // Rebuilds the shimmer for the current text now that the dim color and start flag have been
    // read from attributes.
    setText(getText());

    if (sScreenWidthPx == 0f) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      sScreenWidthPx = metrics.widthPixels;
    }

    styledAttributes.recycle();
  }

  public void setDimColor(int dimColor) {
    mDimColor = dimColor;
  }

  /**
   * The shader and animation come from createAndStartShimmerAnimation. invalidate starts the
   * onDraw loop.
   */
  public void startAnimation() {
    if (mShader != null) {
      getPaint().setShader(mShader);
    }
    if (mAnimation != null) {
      mAnimation.reset();
    }

    invalidate();
  }

  @Override
  public void clearAnimation() {
    super.clearAnimation();
    clearShimmerAnimation();
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    super.setText(text, type);

    // Null or empty text builds nothing and leaves any earlier animation in place.
    if (text != null && text.length() > 0) {
      createAndStartShimmerAnimation();
    }
  }

  public void createAndStartShimmerAnimation() {
    CharSequence text = getText();
    Rect bounds = new Rect();
    getPaint().getTextBounds(text.toString(), 0, text.length(), bounds);
    float textLength = bounds.width();
    int textHeight = bounds.height();

    final int[] colors = new int[2];
    colors[0] = mDimColor;
    colors[1] = this.getCurrentTextColor();

    // The gradient is centered at x 0, y textHeight, with a radius of 40% of the text width. CLAMP
    // paints everything beyond the radius in the text color.
    mShader = new RadialGradient(0f, textHeight,
        0.4f * textLength, colors, null, Shader.TileMode.CLAMP);

    // Example: a text width of 100 gives a start of -40 and a travel of 100 + 80 = 180 px.
    float start = 0.4f * textLength * -1f;
    textLength = textLength - (start * 2f);

    float duration = 3f;
    // the screen width is not known yet on the first call from the constructor
    if (ShimmerTextView.sScreenWidthPx > 0f) {
      // Example: a travel of 180 on a 1920 px screen gives 3 + 0.75 = 3.75, so the velocity is 48.
      duration += (textLength / ShimmerTextView.sScreenWidthPx) * 8f;
    }
    float velocity = textLength / duration;

    clearShimmerAnimation();
    mAnimation = Coast.coast(duration, velocity, start, /* loop */ true);

    // Otherwise the caller manages the animation lifecycle
    if (mStartAnimation) {
      startAnimation();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    if (mAnimation != null && getPaint().getShader() != null) {
      getPaint().getShader().getLocalMatrix(mTextMatrix);
      // setTranslate overwrites the matrix just read, so only the horizontal offset is kept.
      mTextMatrix.setTranslate(mAnimation.update(), 0f);
      getPaint().getShader().setLocalMatrix(mTextMatrix);

      // Resetting a finished run keeps the sweep repeating.
      if (mAnimation.isComplete()) {
        mAnimation.reset();
      }
      invalidate();
    }

    super.onDraw(canvas);
  }

  private void clearShimmerAnimation() {
    if (mAnimation != null) {
      mAnimation.release();
      mAnimation = null;
    }
    // With no shader, the text draws in its plain color.
    getPaint().setShader(null);
  }
}
