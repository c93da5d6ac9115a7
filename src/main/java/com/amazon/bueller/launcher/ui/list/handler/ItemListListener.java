package com.amazon.bueller.launcher.ui.list.handler;

import android.widget.AdapterView;

/**
 * Told when the items of a list change.
 */
public interface ItemListListener {
    void onItemListChanged(AdapterView<?> list);
}
