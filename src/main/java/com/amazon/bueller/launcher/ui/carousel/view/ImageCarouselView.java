/*
 * Carousel view that expects an ImageCarouselAdapter and takes its image manager whenever an
 * adapter is set.
 */
package com.amazon.bueller.launcher.ui.carousel.view;

import android.content.Context;
import android.util.AttributeSet;

import com.amazon.bueller.launcher.ui.carousel.adapter.CarouselAdapter;
import com.amazon.bueller.launcher.ui.carousel.adapter.ImageCarouselAdapter;
import com.amazon.bueller.sics.ImageManager;

public class ImageCarouselView extends CarouselView1D {

  protected ImageManager mImageManager = null;

  public ImageCarouselView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ImageCarouselView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  protected void setImageManager(ImageManager imageManager) {
    mImageManager = imageManager;
  }

  @Override
  public ImageCarouselAdapter getAdapter() {
    // Throws ClassCastException if an adapter of another type was set.
    return (ImageCarouselAdapter)super.getAdapter();
  }

  @Override
  public void setAdapter(CarouselAdapter adapter) {
    super.setAdapter(adapter);
    // Setting a null adapter leaves the previous image manager in place.
    if(getAdapter() != null){
      setImageManager(getAdapter().getImageManager());
    }
  }
}
