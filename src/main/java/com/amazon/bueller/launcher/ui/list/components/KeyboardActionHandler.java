/*
 * Routes key codes that the remote dispatcher has no fixed case for to per-key handlers. These
 * handlers are looked up in a map from key code to handler, which is built once at construction.
 * The only built-in handler sends Enter to the same select callback that D-pad center uses.
 */
package com.amazon.bueller.launcher.ui.list.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * RemoteActionHandler that also dispatches further key codes to registered custom handlers.
 * Subclass and override in order to respond to different buttons actions.
 *
 */
public abstract class KeyboardActionHandler extends RemoteActionHandler {

    /**
     * Field initializers run before this body, so mHandlers and the empty map already exist here.
     * Each code of each handler is put in the map, a handler with null codes is skipped, and a
     * code listed by two handlers keeps the later one.
     */
    @SuppressLint("UseSparseArrays")
    protected KeyboardActionHandler() {
        for (final CustomActionHandler handler : mHandlers) {
            if (handler.getKeycodes() != null) {
                for (final int keyCode : handler.getKeycodes()) {
                    mCustomHandlers.put(keyCode, handler);
                }
            }
        }
    }

    @Override
    protected boolean onKeyCode(Context context, int keyCode, KeyEvent event) {
        // Only codes that fell to the default branch of handleKeyDown arrive here. A code with no
        // mapped handler returns false.
        final CustomActionHandler handler = mCustomHandlers.get(keyCode);

        if (handler != null) {
            return handler.onKeycode(context, event);
        }
        return false;
    }

    private final CustomActionHandler[] mHandlers = {
            new CustomActionHandler(KeyEvent.KEYCODE_ENTER) {
                @Override
                public boolean onKeycode(Context context, KeyEvent event) {
                    // Enter behaves like D-pad center; a held key, whose event repeat count is
                    // above zero, passes repeat as true.
                    return onSelectButton(context, event.getRepeatCount() > 0);
                }
            }, };

    private final Map<Integer, CustomActionHandler> mCustomHandlers =
            new HashMap<Integer, CustomActionHandler>();

    abstract class CustomActionHandler {

        private final int[] mCodes;

        public CustomActionHandler(int code) {
            mCodes = new int[] {
                code
            };
        }

        public CustomActionHandler(int codes[]) {
            // Copies the caller's array so later changes to it do not alter the registered codes.
            mCodes = Arrays.copyOf(codes, codes.length);
        }

        public int[] getKeycodes() {
            return mCodes;
        }

        protected abstract boolean onKeycode(Context context, KeyEvent event);
    }
}
