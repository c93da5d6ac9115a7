/*
 * Extends the paging contract with region-of-interest listeners and the current region, an image
 * refresh, one category-change listener that can be set and read back, item-list listeners and
 * access to the adapter.
 */
package com.amazon.bueller.launcher.ui.list;

import android.widget.Adapter;

import com.amazon.bueller.launcher.ui.list.handler.ItemListListener;

public interface PagingView extends BasePagingView {
  public void addRegionOfInterestListener(RegionOfInterestListener listener);
  public void removeRegionOfInterestListener(RegionOfInterestListener listener);
  public RegionOfInterest getRegionOfInterest();

  public void refreshImages();

  public void setOnCategoryChangeListener(OnCategoryChangeListener listener);
  public OnCategoryChangeListener getOnCategoryChangeListener();

  public void addItemListListener(ItemListListener listener);
  public void removeItemListListener(ItemListListener listener);

  public Adapter getAdapter();
}
