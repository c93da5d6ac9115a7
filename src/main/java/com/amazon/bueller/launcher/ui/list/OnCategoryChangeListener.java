package com.amazon.bueller.launcher.ui.list;

/**
 * Told when the category shown changes.
 */
public interface OnCategoryChangeListener {
    void onCategoryChanged(String title);
}
