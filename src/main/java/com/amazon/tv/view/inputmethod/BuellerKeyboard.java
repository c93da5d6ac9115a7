package com.amazon.tv.view.inputmethod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Wraps Keyboard and reaches its non-public members by reflection, looked up by name. Each wrapper
 * returns null, false or -1 when the member is absent or the call fails.
 */
public class BuellerKeyboard extends Keyboard {

    // Field/method names of Keyboard looked up by reflection
    private static final String KEYBOARD_FIELD_INDEX = "index";
    /**
     * These names must match the declared member names of Keyboard exactly; otherwise the wrappers
     * quietly do nothing.
     */
    private static final String KEYBOARD_METHOD_SETKEYENABLED = "setKeyEnabled";
    private static final String KEYBOARD_METHOD_SETKEYVISIBLE = "setKeyVisible";
    private static final String KEYBOARD_METHOD_RELAYOUTSURROUNDINGROWS = "relayoutSurroundingRows";
    private static final String KEYBOARD_METHOD_FOCUSKEY = "focusKey";
    private static final String KEYBOARD_METHOD_REMOVEKEY = "removeKey";
    private static final String KEYBOARD_METHOD_CREATENEWKEY = "createNewKey";
    private static final String KEYBOARD_METHOD_GETFOCUSEDKEY = "getFocusedKey";

    // Keycodes for Bueller's keyboards.
    public static final int KEYCODE_PWD_TOGGLE = -10;
    public static final int KEYCODE_INPUT_CLEAR = -11;
    public static final int KEYCODE_PREVIOUS_FIELD = -12;
    public static final int KEYCODE_NEXT_FIELD = -13;
    public static final int KEYCODE_ADVANCED_FIELD = -14;

    // special keycode to load initial option ranther than keycode definition.
    public static final int KEYCODE_INITIAL_OPTION = -99;

    // Keycodes for regular characters.
    public static final int KEYCODE_VALUE_0 = '0'; // 48
    public static final int KEYCODE_VALUE_AT = '@'; // 64
    public static final int KEYCODE_VALUE_A = 'a'; // 97
    public static final int KEYCODE_VALUE_DOT = '.'; // 46
    public static final int KEYCODE_VALUE_SPACE = ' '; // 32

    /**
     * Filled in lazily by getPwdKey and never cleared, so a layout change after the first lookup
     * keeps returning the old key.
     */
    Keyboard.Key mPwdKey = null;
    String mShowPwdLabel;
    String mHidePwdLabel;
    // Set once the stock-Android paths of amazonCreateNewKey or amazonRemoveKey change the keys.
    boolean mKeysChanged = false;

    public BuellerKeyboard(final Context cxt, final int xmlLayoutResource) {
        super(cxt, xmlLayoutResource);
    }

    public BuellerKeyboard(final Context cxt, final int layoutTemplate, final CharSequence characters,
                                         final int columns, final int horizontalPadding) {
        super(cxt, layoutTemplate, characters, columns, horizontalPadding);
    }

    /*
     * Return the pwd toggle key.
     */
    public Keyboard.Key getPwdKey() {
        // A miss leaves the field null, so the scan runs again on every call until a toggle key is
        // found.
        if ( mPwdKey == null) {
            for (final Key key: getKeys()) {
                // Only the first code of each key is compared.
                if (key.codes[0] == KEYCODE_PWD_TOGGLE) {
                    mPwdKey = key;
                    break;
                }
            }
        }
        return mPwdKey;
    }

    /*
     * Check whether this keyboard shows password characters or not
     */
    public boolean isPasswordVisible() {
        // With no toggle key the keyboard reports the password as visible.
        return ( null == getPwdKey()) || getPwdKey().on;
    }

    /*
     * Set whether this keyboard should show password characters or not
     */
    public void setPasswordVisible(final boolean shouldBeOn) {
        final Keyboard.Key pwKey = getPwdKey();
        if ( pwKey != null) {
            // The label shows the action the key will perform next: when the password is visible
            // it offers "hide".
            pwKey.on = shouldBeOn;
            if (shouldBeOn) {
                pwKey.label = mHidePwdLabel;
            } else {
                pwKey.label = mShowPwdLabel;
            }
        }
    }

    public String getShowPasswordLabel() {
        return mShowPwdLabel;
    }

    public void setShowPasswordLabel(final String showLabel) {
        mShowPwdLabel = showLabel;
    }

    public String getHidePasswordLabel() {
        return mHidePwdLabel;
    }

    public void setHidePasswordLabel(final String hideLabel) {
        mHidePwdLabel = hideLabel;
    }

    /*
     * Return the key for the shift keycode based on the index computed by super class
     */
    public Keyboard.Key getShiftKey() {
        Keyboard.Key shiftKey = null;
        final List<Key> allKeys = getKeys();
        // getShiftKeyIndex may be negative or out of range; the bounds check turns that into null
        // instead of an exception.
        final int shftIdx = getShiftKeyIndex();
        if ( shftIdx >= 0 && shftIdx < allKeys.size()) {
            if ( null != allKeys.get(shftIdx)) {
                shiftKey = allKeys.get(shftIdx);
            }
        }
        return shiftKey;
    }

    /**
     * Also covers the keys added by amazonCreateNewKey, so that the view makes room for them.
     */
    @Override
    public int getHeight() {
        int height = super.getHeight();
        for (final Key key : getKeys()) {
            height = Math.max(height, key.y + key.height);
        }
        return height;
    }

    /**
     * Stock Keyboard works out its nearest keys once; after keys were added or removed there, every
     * current key is offered and the view picks the one touched.
     */
    @Override
    public int[] getNearestKeys(int x, int y) {
        if (!mKeysChanged) {
            return super.getNearestKeys(x, y);
        }
        final int[] indices = new int[getKeys().size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }

    public Keyboard.Key getKeyForCode(final int keyCode) {
        Keyboard.Key keyForCode = null;
        for (final Key k: getKeys()) {
            if (k.codes[0] == keyCode) {
                keyForCode = k;
                break;
            }
        }
        return keyForCode;
    }

    private Method getParentMethod(final String name) {
        return getParentMethod(name, -1);
    }

    /**
     * With numargs of -1 the first declared method with that name is taken, whatever its arity.
     * Only methods declared on Keyboard itself are searched, not those of its superclasses.
     */
    private Method getParentMethod(final String name, final int numargs) {
        Method theMethod = null;
        for (final Method method : Keyboard.class.getDeclaredMethods()) {
            if ( method.getName().equals(name)) {
                if ( numargs == -1 || numargs == method.getParameterTypes().length) {
                    theMethod = method;
                    break;
                }
            }
        }

        return theMethod;
    }

    public int getAmazonFocusedKeyCode() {
        // 0 is returned when no key has focus or the reflective call fails.
        int keyCode = 0;
        final Key focusedKey = getAmazonFocusedKey();
        if ( focusedKey != null) {
            keyCode = focusedKey.codes[0];
        }
        return keyCode;
    }

    public boolean amazonFocusKeyCode(final int keyCode) {
        return amazonFocusKey(getKeyForCode(keyCode));
    }

    public Keyboard.Key getAmazonFocusedKey() {
        Keyboard.Key key = null;
        // getFocusedKey is looked up with any arity and invoked with no arguments; a mismatch
        // throws IllegalArgumentException, which is swallowed, giving null.
        final Method mthd = getParentMethod(KEYBOARD_METHOD_GETFOCUSEDKEY);
        if ( null != mthd) {
            mthd.setAccessible(true);

            try {
                key = (Keyboard.Key)mthd.invoke(this);
            } catch (final IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
            }
        }

        return key;
    }

    /**
     * Obtain the index field from a Bueller Keyboard.Key object in a version independant way.
     *
     * @param key Bueller Keyboard.Key object
     * @return index of the key in the keyboard
     */
    public int getAmazonKeyIndex(Keyboard.Key key) {
        int keyIndex = -1;
        try {
            // Reads the private index field of Key. -1 means the field is missing or could not be
            // read.
            final Field f = Key.class.getDeclaredField(KEYBOARD_FIELD_INDEX);
            f.setAccessible(true);
            try {
                keyIndex = f.getInt(key);
            } catch (final IllegalAccessException e) {
                // do nothing
            }
        } catch (NoSuchFieldException e) {
            // do nothing
        }

        return keyIndex;
    }

    /**
     * Toggle enabled/disabled state of a given key in a version independant way.
     *
     * @param key Bueller Keyboard.Key object
     * @param enabled true to enable or false to disable
     *
     * @return true if state of key was successfully changed or false otherwise
     */
    @SuppressLint("UseValueOf")
    public boolean setAmazonKeyEnabled(Keyboard.Key key, boolean enabled) {
        boolean returnVal = false;

        if (key != null) {
            // Looks up the two-argument overload to match the (key, boolean) arguments passed
            // below.
            Method mthd = getParentMethod(KEYBOARD_METHOD_SETKEYENABLED, 2);
            if ( null != mthd) {
                mthd.setAccessible(true);

                try {
                    mthd.invoke(this, key, new Boolean(enabled));
                    // true only means the call returned without throwing; the result of the
                    // invoked method is ignored.
                    returnVal = true;
                } catch (final IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

    /**
     * Toggle visible/not visible state of a given key in a version independant way.
     *
     * @param key Bueller Keyboard.Key object
     * @param visible true to show or false to hide
     *
     * @return true if state of key was successfully changed or false otherwise
     */
    @SuppressLint("UseValueOf")
    public boolean setAmazonKeyVisible(Keyboard.Key key, boolean visible) {
        boolean returnVal = false;

        if (key != null) {
            Method mthd = getParentMethod(KEYBOARD_METHOD_SETKEYVISIBLE, 2);
            if ( null != mthd) {
                mthd.setAccessible(true);

                try {
                    mthd.invoke(this, key, new Boolean(visible));
                    returnVal = true;
                } catch (final IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

    @SuppressLint("UseValueOf")
    public boolean amazonRelayoutSurroundingRows(Keyboard.Key key, boolean includeKeyRow) {
        boolean returnVal = false;

        if ( key != null) {
            // Looked up by name only, so an overload with a different arity makes invoke throw,
            // and false is returned.
            Method mthd = getParentMethod(KEYBOARD_METHOD_RELAYOUTSURROUNDINGROWS);
            if ( null != mthd) {
                mthd.setAccessible(true);

                try {
                    mthd.invoke(this, key, new Boolean(includeKeyRow));
                    returnVal = true;
                } catch (final IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

    public boolean amazonFocusKey(Keyboard.Key key) {
        boolean returnVal = false;

        if ( key != null) {
            Method mthd = getParentMethod(KEYBOARD_METHOD_FOCUSKEY);
            if ( null != mthd) {
                mthd.setAccessible(true);

                try {
                    mthd.invoke(this, key);
                    returnVal = true;
                } catch (final IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

    @SuppressLint("UseValueOf")
    public Keyboard.Key amazonCreateNewKey(boolean atEndOfRow, Keyboard.Key templateKey) {
        Key returnKey = null;

        // Unlike the other wrappers, failures here are logged, and null is returned.
        Method mthd = getParentMethod(KEYBOARD_METHOD_CREATENEWKEY, 2);
        if ( null != mthd) {
            mthd.setAccessible(true);

            try {
                returnKey = (Key) mthd.invoke(this, new Boolean(atEndOfRow), templateKey);
            } catch (final IllegalArgumentException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            } catch (final IllegalAccessException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()));
            }
        } else if (templateKey != null) {
            // Stock Keyboard has no createNewKey: the key is made through its public API, the
            // template's size, in a row of its own under the template.
            returnKey = new Key(new Row(this));
            returnKey.width = templateKey.width;
            returnKey.height = templateKey.height;
            returnKey.gap = templateKey.gap;
            returnKey.x = templateKey.x;
            returnKey.y = templateKey.y + templateKey.height + getVerticalGap();
            getKeys().add(returnKey);
            mKeysChanged = true;
        }

        return returnKey;
    }

    public Keyboard.Key amazonCreateNewKey(Keyboard.Key templateKey) {
       return amazonCreateNewKey(true, templateKey);
    }

    public Keyboard.Key amazonCreateNewKey(boolean atEndOfRow) {
        return amazonCreateNewKey(atEndOfRow, null);
    }

    public Keyboard.Key amazonCreateNewKey() {
        return amazonCreateNewKey(true, null);
    }

    public boolean amazonRemoveKey(Keyboard.Key key) {
        boolean returnVal = false;

        if ( key != null) {
            Method mthd = getParentMethod(KEYBOARD_METHOD_REMOVEKEY);
            if ( null != mthd) {
                mthd.setAccessible(true);

                try {
                    mthd.invoke(this, key);
                    returnVal = true;
                } catch (final IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    returnVal = false;
                }
            } else {
                // Stock Keyboard has no removeKey: the key leaves the list it was added to.
                returnVal = getKeys().remove(key);
                mKeysChanged = true;
            }
        }

        return returnVal;
    }
}
