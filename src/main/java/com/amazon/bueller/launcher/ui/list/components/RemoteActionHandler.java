/*
 * Turns key-down events into calls on abstract per-button callbacks that subclasses implement, and
 * returns whatever each callback returns. Left, right and select also receive whether the event is
 * an auto-repeat. Any key code without its own case falls through to onKeyCode with the full
 * event.
 */
package com.amazon.bueller.launcher.ui.list.components;

import android.content.Context;
import android.view.KeyEvent;

/**
 * This class handles button actions, left, right, up, down, select, menu, play etc.
 */
public abstract class RemoteActionHandler {

    public boolean handleKeyDown(Context context, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is dispatched, so key-up and other actions reach no callback and return
        // false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Repeat is true when getRepeatCount() is above zero, as for the second and
                    // later events of a held D-pad left; the first press gives false.
                    return onLeftButton(context, event.getRepeatCount() > 0);
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return onRightButton(context, event.getRepeatCount() > 0);
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return onSelectButton(context, event.getRepeatCount() > 0);
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return onPlayButton(context);
                case KeyEvent.KEYCODE_DPAD_UP:
                    return onUpButton(context);
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return onDownButton(context);
                case KeyEvent.KEYCODE_MENU:
                    return onMenuButton(context);
                // Unlisted codes, such as Enter, are passed on with the whole event so a subclass
                // can handle them itself.
                default:
                    return onKeyCode(context, keyCode, event);
            }
        }
        return false;
    }

    protected abstract boolean onDownButton(Context context);

    protected abstract boolean onUpButton(Context context);

    protected abstract boolean onPlayButton(Context context);

    protected abstract boolean onRightButton(Context context, boolean repeat);

    protected abstract boolean onLeftButton(Context context, boolean repeat);

    protected abstract boolean onSelectButton(Context context, boolean repeat);

    protected abstract boolean onMenuButton(Context context);

    protected abstract boolean onKeyCode(Context context, int keyCode, KeyEvent event);

}
