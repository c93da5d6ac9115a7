/*
 * Shows a stack of images from an ICoverItemProvider, keeping each drawable in an ImageData with
 * its own matrix and bounds. Measuring takes the cover size from the first drawable's aspect
 * ratio, or from the provider's default width. It widens that size for the stacked images and then
 * recomputes every image transform. Drawing paints the images from last to first, clipped to their
 * slots, with a shared nine-patch shadow. Once updateImages finds every drawable loaded, it starts
 * a fade-in and possibly a width animation, which measuring samples on each layout pass until it
 * completes.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.animation.Arrive;
import com.amazon.bueller.launcher.ui.carousel.decorations.LoadingDecoration;
import com.amazon.bueller.launcher.util.Releasable;

import java.util.ArrayList;

/**
 * 
 * <code>CoverItemView</code> is a very simple carousel item which shows one
 * or more cover images stacked on top of each other. The stack spreads out
 * when the view is selected. Embedding cover images in a
 * <code>CoverItemView</code> is done using {@link ICoverItemProvider}.
 * 
 */
public class CoverItemView extends CarouselItemView implements Releasable {

	/**
	 * Duration in seconds shared by the fade-in and the width animation.
	 */
	private static final float ANIMATION_DURATION_S = 0.3f;

	/**
	 * Static, so one bitmap, shadow drawable and width serve every instance; filled by the first
	 * constructor call.
	 */
	private static Bitmap sStackShadowBitmap;
	private static NinePatchDrawable sStackShadowDrawable;
	private static float sShadowWidth;

	private ICoverItemProvider mCoverItem;
	private final Rect mCoverBounds = new Rect();
	/**
	 * Gates image drawing in onDraw; until it is true only the loading decoration is drawn.
	 */
	private boolean mAllImagesLoaded = false;
	/**
	 * Yields a width in pixels that onMeasure divides by the first drawable's intrinsic height to
	 * get an aspect ratio; non-null only while running.
	 */
	private Animation mExpandAnimation = null;
	/**
	 * Yields an alpha factor from 0 to 1 that onDraw applies to every drawable.
	 */
	private Animation mFadeInAnimation = null;

	/**
	 * Null unless loading tiles are enabled in the library settings.
	 */
	private final LoadingDecoration mLoadingDecoration;
	private final int mCollapsedSpacing;
	private final int mRevealedSpacing;

	public enum ScaleType {
		/**
		 * Scale in X and Y independently, so that src matches dst exactly. This
		 * may change the aspect ratio of the src.
		 */
		FIT_XY,
		/**
		 * Scale the image using CENTER_CROP. The image is scaled (maintaining
		 * the aspect ratio) so the image fills the bounds. If the image and the
		 * bounds don't have the same aspect ratio then some pixels will be
		 * clipped.
		 */
		CENTER_CROP,
	}

	protected ScaleType mScaleType = ScaleType.FIT_XY;
	protected final ArrayList<ImageData> mImageData = new ArrayList<ImageData>();

	// reused while drawing and measuring, so it is not allocated every time
	private final Rect mTempDrawableBounds = new Rect();

	public CoverItemView(Context context, int unselectedSpacing,
			int selectedSpacing) {
		super(context);

		mLoadingDecoration = LauncherLibrarySettings.getInstance()
				.getShowLoadingTiles() ? new LoadingDecoration(context) : null;
		mCollapsedSpacing = unselectedSpacing;
		// Stored as a difference so spacing is mCollapsedSpacing + selectAmount *
		// mRevealedSpacing; e.g. 10 unselected and 30 selected give 20, so select amount 0.5
		// spaces images 20 apart.
		mRevealedSpacing = selectedSpacing - mCollapsedSpacing;

		ensureStackBitmapAndDrawable(context);

		// make sure animations are initialized.
		Animation.init();
	}

	public CoverItemView(Context context) {
		this(context,
				context.getResources().getDimensionPixelSize(
						R.dimen.carousel_stack_unselected_spacing),
				context.getResources().getDimensionPixelSize(
						R.dimen.carousel_stack_selected_spacing));
	}

	/**
	 * The animations are nulled so later measure and draw passes treat them as finished.
	 */
	@Override
	public void release() {
		if (null != mLoadingDecoration) {
			mLoadingDecoration.release();
		}

		if (null != mExpandAnimation) {
			mExpandAnimation.release();
			mExpandAnimation = null;
		}

		if (null != mFadeInAnimation) {
			mFadeInAnimation.release();
			mFadeInAnimation = null;
		}
	}

	@Override
	public boolean setSelectAmount(float selectAmount) {
		// The select amount changes the stack width, so a new layout is needed to re-measure and
		// reposition images.
		if (super.setSelectAmount(selectAmount)) {
			requestLayout();
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int xMode = MeasureSpec.getMode(widthMeasureSpec);
		final int yMode = MeasureSpec.getMode(heightMeasureSpec);

		final int availableWidth = MeasureSpec.getSize(widthMeasureSpec)
				- mViewPadding.left - mViewPadding.right;
		final int availableHeight = MeasureSpec.getSize(heightMeasureSpec)
				- mViewPadding.bottom - mViewPadding.top;

		// Only the first image decides the cover's size and aspect ratio.
		final Drawable drawable = mImageData.size() == 0 ? null : mImageData
				.get(0).mDrawable;

		// find intrinsic aspect ratio.
		float desiredRatio = -1;
		if (null != drawable && drawable.getIntrinsicHeight() > 0) {
			if (null != mExpandAnimation) {
				// E.g. an animated width of 150 over an intrinsic height of 200 gives ratio 0.75;
				// once complete the animation is dropped and later passes use the drawable's own
				// ratio.
				desiredRatio = mExpandAnimation.update()
						/ drawable.getIntrinsicHeight();
				if (mExpandAnimation.isComplete()) {
					mExpandAnimation.release();
					mExpandAnimation = null;
				}
			} else {
				// just keep drawables aspect ratio.
				desiredRatio = ((float) drawable.getIntrinsicWidth())
						/ drawable.getIntrinsicHeight();
			}
		}

		int desiredWidth;
		int desiredHeight;

		if (xMode == MeasureSpec.EXACTLY && yMode == MeasureSpec.EXACTLY) {
			desiredWidth = availableWidth;
			desiredHeight = availableHeight;
		} else if (xMode != MeasureSpec.UNSPECIFIED) {
			// Also catches the -1 marker; e.g. width 300 with default width 150 gives ratio 2 and
			// height ceil(300 / 2) = 150.
			if (!(desiredRatio > 0)) {
				desiredRatio = ((float) availableWidth)
						/ mCoverItem.getDefaultWidth();
			}

			desiredWidth = availableWidth;
			desiredHeight = (int) Math.ceil(desiredWidth / desiredRatio);
		} else if (yMode != MeasureSpec.UNSPECIFIED) {
			if (!(desiredRatio > 0)) {
				desiredRatio = ((float) mCoverItem.getDefaultWidth())
						/ availableHeight;
			}

			desiredHeight = availableHeight;
			desiredWidth = (int) Math.ceil(desiredHeight * desiredRatio);
		} else {
			// With no constraint at all, the intrinsic size is used, or a square of the default
			// width when nothing is loaded.
			desiredWidth = (null == drawable ? mCoverItem.getDefaultWidth()
					: drawable.getIntrinsicWidth());
			desiredHeight = (null == drawable ? mCoverItem.getDefaultWidth()
					: drawable.getIntrinsicHeight());

		}

		// calculate the padding required for stacking.
		if (null != drawable) {
			// E.g. 3 images, spacing 10 collapsed plus 20 revealed at select amount 0.5 adds 2 *
			// 20 = 40 pixels; the compound assignment truncates the float sum to int.
			desiredWidth += Math
					.max(0, mImageData.size() - 1)
					* (mCollapsedSpacing + (getSelectAmount() * mRevealedSpacing));
		}

		// push bounds.
		setupCoverBounds(desiredWidth, desiredHeight);

		// add padding.
		desiredWidth += mViewPadding.left + mViewPadding.right;
		// The cover bounds were set before this, so they cover only the content inside the
		// padding.
		desiredHeight += mViewPadding.bottom + mViewPadding.top;

		setMeasuredDimension(desiredWidth, desiredHeight);

		// force transforms to recalculate.
		updateImageTransforms();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		boolean needInvalidate = false;

		// The decoration stays visible during the fade-in so the images fade in over it.
		if (null != mLoadingDecoration
				&& (!mAllImagesLoaded || null != mFadeInAnimation)) {
			drawDecoration(canvas, mCoverBounds, mLoadingDecoration);
		}

		if (mAllImagesLoaded) {
			// Reverse order puts index 0 on top of the stack.
			for (int i = mImageData.size() - 1; i >= 0; i--) {
				final Drawable d = mImageData.get(i).mDrawable;
				if (null != d) {
					getDrawableBounds(i, d, mTempDrawableBounds);

					canvas.save();
					canvas.clipRect(mCoverBounds);
					// Clipping to the slot keeps a cropped CENTER_CROP image from spilling onto
					// its neighbours.
					canvas.clipRect(mTempDrawableBounds);

					// Identity for FIT_XY; scale plus translation for CENTER_CROP.
					canvas.concat(mImageData.get(i).mMatrix);

					if (null != mFadeInAnimation) {
						if (!mFadeInAnimation.isComplete()) {
							d.setAlpha((int) (0xff * mFadeInAnimation.update()));
							// Forces another frame until the fade finishes.
							needInvalidate = true;
						} else {
							d.setAlpha(0xff);
							mFadeInAnimation.release();
							mFadeInAnimation = null;

							if (null != mLoadingDecoration) {
								mLoadingDecoration.release();
							}
						}
					} else {
						d.setAlpha(0xff);
						if (null != mLoadingDecoration) {
							mLoadingDecoration.release();
						}
					}

					d.setBounds(mImageData.get(i).mBounds);
					d.draw(canvas);

					canvas.restore();

					// Drawn after restore, outside the clip, along the right edge of the slot; the
					// last index already reaches the cover's right edge, so it gets no shadow.
					if (i != mImageData.size() - 1) {
						sStackShadowDrawable
								.setBounds(mTempDrawableBounds.right,
										mTempDrawableBounds.top,
										mTempDrawableBounds.right
												+ (int) sShadowWidth,
										mTempDrawableBounds.bottom);
						sStackShadowDrawable.draw(canvas);
					}
				}
			}
		}

		needInvalidate |= drawDecorations(canvas, mCoverBounds);

		// trigger animations.
		if (null != mExpandAnimation) {
			// While the width animation runs, each draw asks for another layout so onMeasure can
			// sample it.
			requestLayout(); 
		} else if (needInvalidate) {
			invalidate();
		}
	}

	private void setupCoverBounds(int width, int height) {
		mCoverBounds.top = mViewPadding.top;
		mCoverBounds.left = mViewPadding.left;
		mCoverBounds.bottom = mViewPadding.top + height;
		mCoverBounds.right = mViewPadding.left + width;
	}

	public static Rect getViewPadding(Context context, int viewWidth,
			int viewHeight) {
		return CarouselItemView.getViewPadding(context, viewWidth, viewHeight);
	}

	/**
	 * Rebuilds one ImageData per provider image, each fetching its drawable at once; a null
	 * provider leaves the list empty.
	 */
	public void setCoverItem(ICoverItemProvider coverItem) {
		mCoverItem = coverItem;

		mImageData.clear();
		if (null != mCoverItem) {
			for (int i = 0; i < mCoverItem.getNumberOfImages(); i++) {
				mImageData.add(new ImageData(i));
			}
		}

		updateImages();
	}

	public void setScaleType(ScaleType scaleType) {
		if (scaleType != mScaleType) {
			mScaleType = scaleType;
			updateImageTransforms();
			requestLayout();
		}
	}

	public void updateImages() {
		// With no provider or no images there is nothing to load; just redraw the cleared view.
		if (mImageData.isEmpty()) {
			invalidate();
			return;
		}
		// The previous first drawable's width is the start of any width animation.
		Drawable oldDrawable = mImageData.get(0).mDrawable;
		boolean allImagesLoaded = true;

		// Relies on mImageData holding one entry per provider image, as built by setCoverItem.
		for (int i = 0; i < mCoverItem.getNumberOfImages(); i++) {
			ImageData image = mImageData.get(i);
			image.updateImage(i);
			allImagesLoaded &= (null != image.mDrawable);
		}

		// Runs only on the change from not-all-loaded to all-loaded.
		if (allImagesLoaded && !mAllImagesLoaded) {
			mAllImagesLoaded = true;
			mFadeInAnimation = Arrive.transition(ANIMATION_DURATION_S, 0, 1.f,
					mFadeInAnimation);

			final Drawable newDrawable = mImageData.get(0).mDrawable;
			int oldWidth;

			if (null != oldDrawable) {
				oldWidth = oldDrawable.getIntrinsicWidth();
			} else {
				// Without an old drawable, the content width from the last measure is the starting
				// width.
				oldWidth = getMeasuredWidth() - mViewPadding.left
						- mViewPadding.right;
			}

			final int newWidth = newDrawable.getIntrinsicWidth();

			// E.g. old 120 and new 160 animate the width from 120 to 160, which onMeasure turns
			// into a ratio.
			if (oldWidth != newWidth) {
				mExpandAnimation = Arrive.transition(ANIMATION_DURATION_S,
						oldWidth, newWidth, mExpandAnimation);
				requestLayout();
			}
		}
	}

	/**
	 * Called from onMeasure, so a provider must be set before the view is measured.
	 */
	public void updateImageTransforms() {
		for (int i = 0; i < mCoverItem.getNumberOfImages(); i++) {
			mImageData.get(i).updateTransforms(i);
		}
	}

	/** Computes the bounds of the image at the given stack index into outRect. */
	protected void getDrawableBounds(int index, Drawable drawable, Rect outRect) {
		final float selectAmount = getSelectAmount();
		// stackPeriod moves the left edge in from the cover's left and fanPeriod moves the right
		// edge in from the cover's right. With 3 images and spacing 20 on a cover from 0 to 240,
		// index 0 ends at 200, index 1 at 220 and index 2 at 240.
		final int stackPeriod = index
				* (mCollapsedSpacing + (int) (mRevealedSpacing * selectAmount));
		final int fanPeriod = (mImageData.size() - 1 - index)
				* (mCollapsedSpacing + (int) (mRevealedSpacing * selectAmount));

		int left;
		final int right = mCoverBounds.right - fanPeriod;

		// Images behind the front take their width from their own aspect ratio at cover height;
		// e.g. 90x120 at height 160 gives ceil(0.75 * 160) = 120, so right 220 gives left 100.
		if (null != drawable && index > 0) {
			final int stackWidth = (int) Math.ceil((float) drawable
					.getIntrinsicWidth() / drawable.getIntrinsicHeight()
					* mCoverBounds.height());
			left = right - stackWidth;
		} else {
			left = mCoverBounds.left + stackPeriod;
		}

		outRect.set(left, mCoverBounds.top, right, mCoverBounds.bottom);
	}

	private static void ensureStackBitmapAndDrawable(Context context) {
		// Only the bitmap is checked; all three statics are set together on the first call.
		if (null == sStackShadowBitmap) {
			final Resources resources = context.getResources();

			sStackShadowBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.stack_shadow_12);
			sStackShadowDrawable = new NinePatchDrawable(resources,
					sStackShadowBitmap, sStackShadowBitmap.getNinePatchChunk(),
					new Rect(), null);

			sShadowWidth = resources
					.getDimension(R.dimen.cover_stack_drop_shadow_width);
		}
	}

	/**
	 * Inner, not static, because it uses the provider, the shared temp rect and getDrawableBounds
	 * of the view.
	 */
	private class ImageData {
		public Drawable mDrawable = null;
		public final Matrix mMatrix = new Matrix();
		public final Rect mBounds = new Rect();

		public ImageData(int index) {
			updateImage(index);
		}

		public void updateImage(int index) {
			final Drawable drawable = mCoverItem.getDrawable(index);
			// Work happens only when the provider returns a different drawable object.
			if (drawable != mDrawable) {
				mDrawable = drawable;
				updateTransforms(index);
				requestLayout();
			}
		}

		private void updateTransforms(int index) {
			mMatrix.reset();

			if (null != mDrawable) {
				// Writes the shared temp rect, which onDraw also overwrites.
				getDrawableBounds(index, mDrawable, mTempDrawableBounds);

				final int dwidth = mDrawable.getIntrinsicWidth();
				final int dheight = mDrawable.getIntrinsicHeight();

				final int rwidth = mTempDrawableBounds.right
						- mTempDrawableBounds.left;
				final int rheight = mTempDrawableBounds.bottom
						- mTempDrawableBounds.top;
				float dx = 0, dy = 0;

				switch (mScaleType) {
				case FIT_XY:
					mBounds.set(mTempDrawableBounds);
					break;

				case CENTER_CROP:
					float scale;

					// Bounds stay in drawable coordinates and the matrix maps them into the slot.
					// E.g. a 100x200 drawable in a 120x160 slot takes the else branch: scale 1.2,
					// height 240, dy shifted by -40. The clip then trims top and bottom.
					mBounds.set(0, 0, dwidth, dheight);
					dx = mTempDrawableBounds.left;
					dy = mTempDrawableBounds.top;

					// Setup to reverse aspect ratio scale
					if (dwidth * rheight > rwidth * dheight) {
						scale = (float) rheight / (float) dheight;
						dx += (rwidth - dwidth * scale) * 0.5f;
					} else {
						scale = (float) rwidth / (float) dwidth;
						dy += (rheight - dheight * scale) * 0.5f;
					}
					mMatrix.setScale(scale, scale);
					// Translation is rounded to whole pixels.
					mMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
					break;
				}
			}
		}
	};
}
