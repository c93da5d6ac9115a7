package com.amazon.bueller.launcher.ui.view;

/**
 * The mutually exclusive states that a list tombstone can be in and its affect on visuals.
 */
public enum ViewState {
    /** The minimum visual state used by both 1D and 2D. */
    COLLAPSED,

    /** A tombstone has been selected in a list. */
    SELECTED,

    /** A tombstone has been moved into the black bars. */
    EXPANDED,

    /** A previously selected tombstone has gone back to its previously white/selected state. */
    PREVIEW;
}
