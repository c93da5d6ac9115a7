package com.amazon.device.launcher;

import android.util.Log;

/**
 * Nav bar states.
 *
 */
public enum MenuState {
    /** The nav bar is expanded. */
    EXPANDED,
    /** The nav bar is minimized. */
    MINIMIZED,
    /** The nav bar is hidden but was previously expanded. */
    HIDDEN_WAS_EXPANDED,
    /** The nav bar is hidden but was previously minimized. */
    HIDDEN_WAS_MINIMIZED,;

    /**
     * Maps an ordinal back to a state. The order of the constants is part of this contract, so
     * reordering them changes what stored ids decode to.
     */
    public static MenuState valueOf(final int id) {
        if (id < 0 || id >= values().length) {
            Log.e("MenuState", "MenuState.valueOf: unrecognized ordinal: " + id);
            // Out-of-range ids, negative or at least the number of constants, are logged and
            // rejected.
            throw new IllegalArgumentException();
        }
        return values()[id];
    }

    /**
     * Detects if state is one of the specific "hidden" variants.
     * @return True if in one of the hidden variants.
     */
    public boolean isHidden() {
        return this == HIDDEN_WAS_EXPANDED || this == HIDDEN_WAS_MINIMIZED;
    }
}
