package com.amazon.bueller.launcher.ui.shimmer.list;

/**
 * Deprecated.
 *
 * Interface for those who want to take action when the carousel animates out or into focus.
 *
 */
@Deprecated
public interface CarouselStateListener {

    /**
     * Called on AoC focus animation start.
     *
     * @param currentIndex
     *            the focused item position
     * @param newIndex
     *            the item position we want to focus
     */
    public void onFocusAnimStart(int currentIndex, int newIndex);

    /**
     * Called on AoC focus animation end.
     *
     * @param index
     *            the item position that is focused currently
     */
    public void onFocusAnimEnd(int index);
}
