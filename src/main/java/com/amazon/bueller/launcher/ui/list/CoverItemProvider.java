/*
 * Describes an item shown as a cover: id, title, type, image URL, stack flag and missing-image
 * choice, a per-URL-parameter cache of image file identifiers, and writing or matching its id in a
 * Bundle under a key prefix.
 */
package com.amazon.bueller.launcher.ui.list;

import android.os.Bundle;

import com.amazon.bueller.sics.ImageManager;
import com.amazon.sics.IFileIdentifier;

public interface CoverItemProvider<IdentifierType> {
  IdentifierType getId();
  String getTitle();
  String getType();
  String getImageUrl();
  boolean isStack();
  boolean showMissingImage();
  IFileIdentifier getCachedFileId(ImageManager.UrlParams params);
  void setCachedFileId(ImageManager.UrlParams params, IFileIdentifier identifier);
  void putIdInBundle(Bundle bundle, String prefix);
  boolean equalsId(Bundle id, String prefix);
}
