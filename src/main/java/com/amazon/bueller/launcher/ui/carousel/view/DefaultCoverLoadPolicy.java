package com.amazon.bueller.launcher.ui.carousel.view;

import com.amazon.bueller.LauncherLibrarySettings;

/** A singleton implementer of {@link CoverLoadPolicy}. This is the default implementation that is usually-but-not-always-desired. */
public class DefaultCoverLoadPolicy implements CoverLoadPolicy {

  /**
   * Eagerly created; the class holds no state of its own, so one shared instance is enough.
   */
  private static DefaultCoverLoadPolicy sInstance = new DefaultCoverLoadPolicy();

  public static DefaultCoverLoadPolicy getInstance() {
    return sInstance;
  }

  @Override
  public boolean getShowLoadingTiles() {
    // Both flags are read from the global settings on each call, so later setting changes take
    // effect.
    return LauncherLibrarySettings.getInstance().getShowLoadingTiles();
  }

  @Override
  public boolean getLoadLeftToRight() {
    return LauncherLibrarySettings.getInstance().getLoadLeftToRight();
  }

  /** @see CoverLoadPolicy#canShowImage */
  @Override
  public boolean canShowImage(int adapterPosition) {
    // Places no restriction on which adapter positions may show images.
    return true;
  }
}
