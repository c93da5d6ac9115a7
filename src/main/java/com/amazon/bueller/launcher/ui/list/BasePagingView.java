/*
 * Contract for a paging list view: item-selection listeners, notice of a removed adapter position,
 * and a wrap-around setting.
 */
package com.amazon.bueller.launcher.ui.list;

import android.widget.AdapterView;

public interface BasePagingView {
  public void addItemSelectedListener(AdapterView.OnItemSelectedListener listener);
  public void removeItemSelectedListener(AdapterView.OnItemSelectedListener listener);
  public void onAdapterItemRemoved(int position);

  public void setWrap(boolean wrapAround);
  public boolean getWrap();
}
