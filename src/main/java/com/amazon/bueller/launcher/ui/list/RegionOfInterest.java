/*
 * Keeps an index range, first and second, and tells listeners when it changes. Transactions can
 * nest: startTransaction counts up, and only the outermost endTransaction applies a new range.
 */
package com.amazon.bueller.launcher.ui.list;

import java.util.ArrayList;

public class RegionOfInterest {
  private final ArrayList<RegionOfInterestListener> listeners;
  private int mNumberOfTransactions;

  public int first;
  public int second;

  public RegionOfInterest() {
    listeners = new ArrayList<RegionOfInterestListener>();
    mNumberOfTransactions = 0;

    first = 0;
    second = 0;
  }

  public void startTransaction() {
    mNumberOfTransactions++;
  }

  /**
   * Calls without an open transaction are ignored. Listeners are told before first and second
   * change, so during the callback they still hold the old range.
   */
  public void endTransaction(int start, int end) {
    if (mNumberOfTransactions > 0 && --mNumberOfTransactions == 0) {
      if (start != this.first || end != this.second) {
        final int s = listeners.size();
        for (int i = 0; i < s; i++) {
          listeners.get(i).onRegionOfInterestChanged(start, end);
        }
        this.first = start;
        this.second = end;
      }
    }
  }

  /**
   * Keeps first in 0..size-1 and second in 0..size; e.g. size 10 turns 12 and 15 into 9 and 10,
   * and size 0 turns both into 0.
   */
  public void clamp(int size) {
    first = Math.max(0, Math.min(this.first, size - 1));
    second = Math.max(0, Math.min(this.second, size));
  }

  public void addListener(RegionOfInterestListener listener) {
    listeners.add(listener);
  }

  public void removeListener(RegionOfInterestListener listener) {
    listeners.remove(listener);
  }
}
