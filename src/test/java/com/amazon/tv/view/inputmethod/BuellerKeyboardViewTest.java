/*
 * Exercises BuellerKeyboardView with the test acting as the input method. setUp hosts the view in
 * an activity with the password keyboard and a listener that records each sent code and handles
 * the shift and password keys. The header checks draw the view into a bitmap, crop the top padding
 * where the header is painted, and count exact pixel colours. Text uses theme colours; dots,
 * censor marks and the error background use solid-colour drawables read from their first pixel.
 * press sends real touch events while the main looper's clock advances. The option-list tests
 * check that setInputSelectOptions puts in one vertical key per option plus a back key.
 */
package com.amazon.tv.view.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amazon.bueller.launcher.R;
import com.amazon.tv.view.inputmethod.BuellerKeyboardView.InputExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The test plays the input method: it hosts the keyboard view, shows a field's extras on it and
 * answers its keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class BuellerKeyboardViewTest {

    // Pixels in one progress dot or censored character: 12 x 12 images at mdpi.
    private static final int SQUARE = 144;

    private BuellerKeyboardView mView;
    private BuellerKeyboard mKeyboard;
    /**
     * Holds every code the view delivers to onKey, in order, for the press tests to compare
     * against.
     */
    private final List<Integer> mSent = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 200dp top padding leaves the band where the header is drawn. header() crops exactly
        // this band, and press adds it to key positions.
        mView = new BuellerKeyboardView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.paddingTop, "200dp").build());
        // With previews off, pressing a key opens no preview popup.
        mView.setPreviewEnabled(false);
        mKeyboard = new BuellerKeyboard(activity, R.xml.password);
        mView.setKeyboard(mKeyboard);
        mView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override public void onKey(int primaryCode, int[] keyCodes) {
                mSent.add(primaryCode);
                // Shift and the password key do nothing by themselves here. The listener toggles
                // the view's shifted state for shift; for the password key it flips visibility and
                // censors the content whenever the password is hidden.
                if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                    mView.setShifted(!mView.isShifted());
                } else if (primaryCode == BuellerKeyboard.KEYCODE_PWD_TOGGLE) {
                    BuellerKeyboard kb = (BuellerKeyboard) mView.getKeyboard();
                    kb.setPasswordVisible(!kb.isPasswordVisible());
                    mView.setContentCensored(!kb.isPasswordVisible());
                }
            }
            @Override public void onPress(int primaryCode) { }
            @Override public void onRelease(int primaryCode) { }
            @Override public void onText(CharSequence text) { }
            @Override public void swipeLeft() { }
            @Override public void swipeRight() { }
            @Override public void swipeDown() { }
            @Override public void swipeUp() { }
        });
        activity.setContentView(mView);
        // Runs layout so the view has the size that header() and the bounds checks need; a
        // zero-size view would make createBitmap throw.
        ShadowLooper.idleMainLooper();
    }

    /** Shows a field the way the input method does, from the extras its editor carries. */
    private void show(Bundle extras) {
        // Bundle returns null for a missing string and 0 for a missing int, and these values are
        // passed on as they are.
        mView.setInputLabel(extras.getString(InputExtras.KEYBOARD_LABEL));
        mView.setInputDescription(extras.getString(InputExtras.KEYBOARD_DESCRIPTION));
        mView.setInputHint(extras.getString(InputExtras.KEYBOARD_HINT));
        mView.setInputErrorMessage(extras.getString(InputExtras.KEYBOARD_ERROR_MSG));
        mView.setInputPosition(extras.getInt(InputExtras.KEYBOARD_FIELD_NUMBER));
        mView.setInputCount(extras.getInt(InputExtras.KEYBOARD_FIELD_COUNT));
    }

    private Bitmap header() {
        // The whole view is drawn, keys included, and then only the rows above paddingTop are
        // kept.
        Bitmap shot = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(shot));
        return Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), mView.getPaddingTop());
    }

    private int color(int res) {
        return mView.getResources().getColor(res, null);
    }

    /** The colour of a placeholder image. */
    private int art(int res) {
        // Only the top-left pixel is read, so this gives the image's colour when the image is one
        // solid colour.
        return BitmapFactory.decodeResource(mView.getResources(), res).getPixel(0, 0);
    }

    /**
     * Only exact ARGB matches are counted. Anti-aliased text edges do not match, which is why text
     * checks only ask for more than zero while solid images are counted exactly.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Scans whole columns from left to right and returns the first x that holds the colour, or -1
     * when no pixel matches. The tests use it to order the progress dots.
     */
    private static int left(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return x;
                }
            }
        }
        return -1;
    }

    private void press(int code) {
        press(code, 10);
    }

    /** Touches the key, holds it for the given time while the view's timers run, and lets go. */
    private void press(int code, int holdMs) {
        // Key coordinates are relative to the keyboard, so the view's padding is added to reach
        // the key's centre in view coordinates.
        Key key = ((BuellerKeyboard) mView.getKeyboard()).getKeyForCode(code);
        float x = mView.getPaddingLeft() + key.x + key.width / 2f;
        float y = mView.getPaddingTop() + key.y + key.height / 2f;
        long now = SystemClock.uptimeMillis();
        mView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper's clock by the hold time, so timers the view set on the down
        // event run before the up event arrives.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        // The up event keeps the same down time and takes now + holdMs as its event time, matching
        // the clock advance above.
        mView.onTouchEvent(MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void headerShowsTheFieldWithItsProgressAndTheTypedText() {
        Bundle extras = new Bundle();
        extras.putString(InputExtras.KEYBOARD_LABEL, "Password");
        extras.putString(InputExtras.KEYBOARD_DESCRIPTION, "Type the network's password");
        extras.putString(InputExtras.KEYBOARD_HINT, "required");
        extras.putInt(InputExtras.KEYBOARD_FIELD_NUMBER, 2);
        extras.putInt(InputExtras.KEYBOARD_FIELD_COUNT, 3);
        // This is field 2 of 3, so one done dot, one current dot and one next dot are expected.
        show(extras);

        Bitmap header = header();
        assertTrue("label", count(header, color(R.color.text_default)) > 0);
        assertTrue("description", count(header, color(R.color.text_input_description)) > 0);
        assertTrue("input box", count(header, color(R.color.text_input_bg)) > 0);
        assertTrue("hint", count(header, color(R.color.text_input_hint)) > 0);
        // Nothing is typed yet, so no typed-text pixels appear and the hint is drawn instead.
        assertEquals(0, count(header, color(R.color.text_input_field)));
        // One whole dot each, the done one left of the current one, the next one right of it.
        int done = art(R.drawable.keyboard_form_indicator_done);
        int current = art(R.drawable.keyboard_form_indicator_current);
        int next = art(R.drawable.keyboard_form_indicator_next);
        assertEquals(SQUARE, count(header, done));
        assertEquals(SQUARE, count(header, current));
        assertEquals(SQUARE, count(header, next));
        // From left to right the order is done, current, next.
        assertTrue(left(header, done) < left(header, current));
        assertTrue(left(header, current) < left(header, next));

        // Typing hides the hint, and the error message replaces the description and draws the
        // error background.
        mView.setInputText("abc");
        extras.putString(InputExtras.KEYBOARD_ERROR_MSG, "Wrong password");
        show(extras);
        header = header();
        assertTrue("typed text", count(header, color(R.color.text_input_field)) > 0);
        assertEquals(0, count(header, color(R.color.text_input_hint)));
        assertTrue("error", count(header, color(R.color.text_input_error)) > 0);
        assertTrue(count(header, art(R.drawable.keyboard_error_bg)) > 0);
        assertEquals(0, count(header, color(R.color.text_input_description)));
    }

    @Test
    public void passwordShowsItsLastCharacterBrieflyAndThePasswordKeyTogglesIt() {
        int censor = art(R.drawable.password_censor);
        int text = color(R.color.text_input_field);
        mView.setContentCensored(true);
        // With censoring on, earlier characters are drawn as censor images while the newest one
        // stays readable. For "ab1" that gives two censor squares (2 × 144 pixels) and some text
        // pixels.
        mView.setInputText("ab1");
        Bitmap header = header();
        assertEquals(2 * SQUARE, count(header, censor));
        assertTrue(count(header, text) > 0);

        // After the configured delay the last character is censored too, giving three squares and
        // no text pixels.
        ShadowLooper.idleMainLooper(mView.getResources().getInteger(
                R.integer.show_last_char_delay_ms), TimeUnit.MILLISECONDS);
        header = header();
        assertEquals(3 * SQUARE, count(header, censor));
        assertEquals(0, count(header, text));

        // Showing the password relabels the key and removes every censor mark.
        press(BuellerKeyboard.KEYCODE_PWD_TOGGLE);
        assertEquals(mView.getResources().getString(R.string.key_label_password_visible),
                mKeyboard.getPwdKey().label);
        header = header();
        assertEquals(0, count(header, censor));
        assertTrue(count(header, text) > 0);

        // Hiding it again censors all three characters at once, with no brief reveal of the last
        // one.
        press(BuellerKeyboard.KEYCODE_PWD_TOGGLE);
        assertEquals(mView.getResources().getString(R.string.key_label_password_hidden),
                mKeyboard.getPwdKey().label);
        assertEquals(3 * SQUARE, count(header(), censor));
    }

    @Test
    public void holdingAKeySendsItOnce() {
        // Even held for a full second while the looper's clock runs, the key sends one code, so
        // holding it does not repeat. Letter keys send their character code.
        press('q', 1000);
        assertEquals(Arrays.asList((int) 'q'), mSent);
    }

    @Test
    public void theZeroKeyIsFoundByItsCode() {
        assertEquals("0", mKeyboard.getKeyForCode(BuellerKeyboard.KEYCODE_VALUE_0).label);
    }

    @Test
    public void shiftTogglesTheShiftKeysLabel() {
        // Each press goes through the listener, which flips the shifted state, and the keyboard's
        // shift key label follows that state.
        press(Keyboard.KEYCODE_SHIFT);
        assertTrue(mView.isShifted());
        assertEquals(mView.getResources().getString(R.string.key_label_shift_on),
                mKeyboard.getShiftKey().label);
        press(Keyboard.KEYCODE_SHIFT);
        assertFalse(mView.isShifted());
        assertEquals(mView.getResources().getString(R.string.key_label_shift_off),
                mKeyboard.getShiftKey().label);
    }

    /** Checks that the keyboard shows exactly these options and back, and presses each key. */
    private void assertOptions(String... options) {
        // Runs queued main-looper work so the option keyboard is in place before it is inspected.
        ShadowLooper.idleMainLooper();
        assertTrue(mView.isSelectOptionKeyboard());
        List<Key> keys = mView.getKeyboard().getKeys();
        // There is one key per option plus a back key at the end.
        assertEquals(options.length + 1, keys.size());
        // Cleared so that mSent.get(i) lines up with key i.
        mSent.clear();
        for (int i = 0; i < keys.size(); i++) {
            // Option i sends i - 99, so three options send -99, -98 and -97, and the back key
            // sends KEYCODE_PREVIOUS_FIELD.
            int code = i < options.length ? i - 99 : BuellerKeyboard.KEYCODE_PREVIOUS_FIELD;
            assertEquals(i < options.length ? options[i]
                    : mView.getResources().getString(R.string.key_label_back), keys.get(i).label);
            assertEquals(code, keys.get(i).codes[0]);
            // Each key under the one before, and inside the view.
            assertTrue(i == 0 || keys.get(i).y >= keys.get(i - 1).y + keys.get(i - 1).height);
            assertTrue(mView.getPaddingTop() + keys.get(i).y + keys.get(i).height
                    <= mView.getHeight());
            press(code);
            // The listener recorded this key's own code, which shows the press landed on this key
            // and not on a neighbour.
            assertEquals(code, (int) mSent.get(i));
        }
        assertEquals(keys.size(), mSent.size());
    }

    @Test
    public void optionListShowsTheOptionsAsKeysAndSendsTheChosenCode() {
        mView.setInputSelectOptions(new String[] {"WPA2", "WEP", "None"}, "WEP");
        assertOptions("WPA2", "WEP", "None");
        // Code -98 maps back to option index -98 + 99 = 1, which is WEP.
        assertEquals("WEP", mView.getInputOptionValue(-98 + 99));

        // A text field, then a second list on the same view: only its own keys, each reached.
        mView.setKeyboard(mKeyboard);
        mView.setInputSelectOptions(new String[] {"Small", "Medium", "Large", "No helmet"}, null);
        assertOptions("Small", "Medium", "Large", "No helmet");

        // A new list straight over the one showing replaces it.
        mView.setInputSelectOptions(new String[] {"Yes", "No"}, null);
        assertOptions("Yes", "No");
    }
}
