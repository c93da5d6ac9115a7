package com.amazon.bueller.launcher.ui.carousel.view;

import android.graphics.drawable.Drawable;

/**
 * An <code>ICoverItemProvider</code> provides a number of drawables to be
 * stacked as one coveritem.
 */
public interface ICoverItemProvider {

	/**
	 * Returns the number of images in the stack.
	 * 
	 * @return the number of images in the stack
	 */
	public int getNumberOfImages();

	/**
	 * Returns the drawable for the image at the specified position. If no
	 * drawable exists, the CoverItemView may draw a "loading" decoration to
	 * indicate the load state of the image.
	 * 
	 * @param position
	 *            the image to be displayed. Valid range is from 0 to
	 *            getNumberOfImages-1.
	 * @return the drawable to be drawn, or null if the image is still loading.
	 */
	public abstract Drawable getDrawable(int position);

	/**
	 * Width in pixels used when no drawable gives an intrinsic size; CoverItemView also uses it as
	 * the height in that case, and to derive an aspect ratio against the available size.
	 */
	public abstract int getDefaultWidth();
}
