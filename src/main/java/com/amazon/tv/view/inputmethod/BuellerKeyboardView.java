/*
 * Draws an on-screen keyboard view that also paints a header above the keys. The header holds a
 * label with an optional icon, field-position dots, a description or error message, and an input
 * box showing the typed text, censor glyphs or a hint. Every setter stores its value, sets
 * mDrawPending and invalidates; onDraw repaints the header into the cached bitmap mBuffer only
 * while that flag is set or no bitmap exists, then copies the bitmap over the keys the base class
 * drew. setKeyboard sorts each new keyboard's keys into back, advance and next action keys and
 * multi-character shortcut keys, and layoutActionKeys sizes the action keys by how many are
 * visible. Select fields switch to a separate option keyboard whose keys are rebuilt from a string
 * array, and hardware key events are mirrored as pressed states on matching on-screen keys.
 */
package com.amazon.tv.view.inputmethod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Message;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;

import com.amazon.bueller.launcher.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

public class BuellerKeyboardView extends KeyboardView {

	/**
	 * Binds to the looper of the thread that runs init; its only message ends the plain display of
	 * the last typed password character and forces a header redraw.
	 */
	private class InternalHandler extends Handler {

		/**
		 * Posted by setInputText when showLastChar is true and removed at the start of every
		 * setInputText call, so only the timer of the latest text change can fire.
		 */
		private static final int LAST_CHAR_PWD_VISIBLE = 1;

		public InternalHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LAST_CHAR_PWD_VISIBLE:
				mShowLastCharacter = false;
				mDrawPending = true;
				invalidate();
				break;
			}
		}
	}

	/**
	 * String keys and values for the extras that describe a field; this class only declares them
	 * and reads none of them itself.
	 */
	public class InputExtras {
		public static final String KEYBOARD_TYPE = "type";
		public static final String KEYBOARD_TYPE_EMAIL = "email";
		public static final String KEYBOARD_TYPE_WIFI = "wifi";
		public static final String KEYBOARD_TYPE_WIFI_LOCKED = "wifiLocked";
		public static final String KEYBOARD_TYPE_CREDIT_CARD = "card";
		public static final String KEYBOARD_LABEL = "label";
		public static final String KEYBOARD_DESCRIPTION = "description";
		public static final String KEYBOARD_ERROR_MSG = "errorMessage";
		public static final String KEYBOARD_HINT = "hint";
		public static final String KEYBOARD_OPTIONS = "options";
		public static final String KEYBOARD_OPTIONS_SEPARATOR = ",";
		public static final String KEYBOARD_FIELD_NUMBER = "fieldNumber";
		public static final String KEYBOARD_FIELD_COUNT = "fieldCount";
		public static final String KEYBOARD_EDITABLE = "isEditable";
		public static final String KEYBOARD_FIELD_IP = "isFieldIp";
		public static final String KEYBOARD_FIELD_PHONE = "isPhone";
		public static final String KEYBOARD_FIELD_CREDIT_CARD = "isCreditCard";
		public static final String KEYBOARD_ALLOW_EMPTY = "allowEmpty";
		public static final String KEYBOARD_INPUT_FIELD_VISIBLE = "inputVisible";
		public static final String KEYBOARD_BACK_VISIBLE = "backVisible";
		public static final String KEYBOARD_BACK_LABEL = "backLabel";
		public static final String KEYBOARD_ADVANCE_VISIBLE = "advanceVisible";
		public static final String KEYBOARD_ADVANCE_LABEL = "advanceLabel";
		public static final String KEYBOARD_NEXT_VISIBLE = "nextVisible";
		public static final String KEYBOARD_NEXT_LABEL = "nextLabel";
	}

	/**
	 * Horizontal gap in pixels between censor glyphs; a password of n characters spans n glyph
	 * widths plus n - 1 gaps.
	 */
	private static final int PWD_CHAR_PADDING = 2;
	
	// Horizontal offset of the error background
	private static final int HEADER_ERROR_POSITION_ADJUSTMENT = 9;
	
	// Pixel adjustment for the header width
	private static final int HEADER_WIDTH_PIXELPERFECT_ADJUSTMENT = 7;
	
	/**
	 * Added to mBottomPadding to form the label's x offset, so the label text starts to the right
	 * of the label icon.
	 */
	private static final int ICON_PICTURE_WIDTH = 30;
	
	/**
	 * The icon is drawn this many pixels left of the header's left edge, and the offset is undone
	 * right after, so only the label offset remains.
	 */
	private static final int ICON_GLOW_WIDTH = 20;

	/**
	 * Method names looked up by reflection among the methods KeyboardView itself declares; if the
	 * lookup finds nothing, the color setters return false and change nothing.
	 */
	private static final String KEYBOARD_METHOD_SETFOCUSEDTEXTCOLOR = "setFocusedTextColor";

	private static final String KEYBOARD_METHOD_SETDISABLEDTEXTCOLOR = "setDisabledTextColor";

	/**
	 * Indexes into mActionKeys, mActionKeysVisible and the size table in layoutActionKeys; back,
	 * advance, next is also the left-to-right order of the laid-out keys.
	 */
	private static final int ACTION_KEY_BACK = 0;

	private static final int ACTION_KEY_ADVANCE = 1;

	private static final int ACTION_KEY_NEXT = 2;

	/**
	 * Compared by identity in getSpecialKeySize to give one-character keys the numeric key size;
	 * null until setNumericKeyboard is called.
	 */
	private BuellerKeyboard mNumericKeyboard = null;

	/**
	 * Keyboard built from R.xml.static_options that holds the choices of a select field; several
	 * methods compare getKeyboard() against it by identity to tell whether select mode is active.
	 */
	private BuellerKeyboard mOptionKeyboard = null;

	/**
	 * Option keys in display order. Element 0 is the initial-option key from the static layout and
	 * is reused for every option list; later keys are created per option and removed again by
	 * clearOptions.
	 */
	private List<Key> mOptionKeys = null;

	private int mSidePadding;

	private int mBottomPadding;

	private int mInputHeight;

	private int mInputPadding;

	private int mActionKeySizeNormal;

	private int mActionKeySizeHalf;

	private int mActionKeySizeFull;

	private int mActionKeySizeSmall;

	private int mInputTextSize;

	// the text size for input text of a non-editable field
	private int mInputTextNonEditableSize;

	private int mInputLabelSize;

	private int mInputHintSize;

	private int mInputDescriptionSize;

	/**
	 * Top padding as read at the end of init; checkMultiLineText adds line heights to this base
	 * rather than to the current padding, so repeated calls do not pile up extra space.
	 */
	private int mDefaultTopPadding;

	/**
	 * Height of the box for a non-editable field: mInputHeight plus one line height per newline in
	 * the text, as set by checkMultiLineText.
	 */
	private int mMultilineHeight;

	private Drawable mInputBackground;

	private Drawable mPasswordCensor;

	private Drawable mFieldPast;

	private Drawable mFieldCurrent;

	private Drawable mFieldFuture;

	private Drawable mErrorBackground;

	/**
	 * Set by any change that affects the header; onDraw repaints mBuffer only while it is true or
	 * before the first paint, and onBufferDraw clears it when done.
	 */
	private boolean mDrawPending = true;

	private int mInputColor;

	private int mInputNonEditableColor;

	private int mInputDescriptionColor;

	private int mInputErrorColor;

	private int mInputBgColor;

	private int mLabelColor;

	private int mHintColor;

	private Drawable mLabelIcon = null;

	/**
	 * Keys of the current keyboard that carry more than one code and start with '@' or '.';
	 * rebuilt in setKeyboard and enabled or disabled together with the advance and next keys in
	 * checkEmptyText.
	 */
	private List<Key> mEmailShortcutKeys;

	private Paint mPaint;

	/**
	 * Header image painted by onBufferDraw and drawn over the keys in onDraw; created once at the
	 * view's size at that moment, then only cleared and reused.
	 */
	private Bitmap mBuffer;

	private InternalHandler mHandler;

	/**
	 * Current field text as a char array; cleanupInput zeroes it before dropping it, and a leading
	 * '\0' counts as empty.
	 */
	private char[] mInputText = null;

	/**
	 * Index 0 is the shift key label when not shifted, index 1 when shifted.
	 */
	private final String[] mShiftLabel = new String[] { null, null };

	/**
	 * Index 0 is handed to each keyboard as the show-password label, index 1 as the hide-password
	 * label.
	 */
	private final String[] mPasswordLabel = new String[] { null, null };

	/**
	 * Position of the current field, compared with dot numbers 1 to mInputCount in onBufferDraw,
	 * so a position of 1 marks the leftmost dot current; -1 until set.
	 */
	private int mInputPosition = -1;

	/**
	 * Number of fields in the form; dots are drawn only when it is above 1.
	 */
	private int mInputCount = -1;

	private String mInputLabel;

	private String mInputHint;

	private String mInputDescription;

	private String mInputErrorMsg;

	private boolean mIsPasswordField = false;

	/**
	 * True from setInputText(..., true) until the handler's delayed message arrives; while true,
	 * the last password character is drawn as text.
	 */
	private boolean mShowLastCharacter = false;

	private boolean mIsEditable = true;

	private boolean mShowInputField = true;

	private boolean mAllowEmpty = true;

	/**
	 * Non-null means the field is a select field; setInputSelectOptions assigns it at its end,
	 * even when it is passed null.
	 */
	private String[] mInputSelectOptions = null;

	/**
	 * How long highlightKeyCode keeps a key shown as pressed before posting its release.
	 */
	private int mHighlightTimeMs;

	private int mShowLastCharacterDelayMs;

	/**
	 * Back, advance and next keys found by setKeyboard; a slot keeps its earlier key when a new
	 * keyboard has no key with that code.
	 */
	private final Key[] mActionKeys = { null, null, null };

	/**
	 * Requested visibility per action key; back and next start shown and advance hidden, and
	 * setKeyboard applies these flags to every new keyboard.
	 */
	private final boolean[] mActionKeysVisible = { true, false, true };

	public BuellerKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BuellerKeyboardView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Loads sizes, drawables, colors, timings and labels from resources and builds the option
	 * keyboard, seeding mOptionKeys with its initial-option key. The top padding is read last, so
	 * mDefaultTopPadding holds the padding the View constructor set from attributes.
	 */
	private void init() {
		final Context myContext = getContext();
		mOptionKeyboard = new BuellerKeyboard(myContext, R.xml.static_options);
		mOptionKeys = new ArrayList<Key>();
		Key initialOption = mOptionKeyboard.getKeyForCode(BuellerKeyboard.KEYCODE_INITIAL_OPTION);
		if (initialOption != null) {
			mOptionKeys.add(initialOption);
		}

		Resources res = getResources();

		mSidePadding = res.getDimensionPixelSize(R.dimen.keyboard_side_padding);
		mBottomPadding = res
				.getDimensionPixelSize(R.dimen.input_field_vertical_gap);
		mInputHeight = res.getDimensionPixelSize(R.dimen.input_field_height);
		mInputPadding = res.getDimensionPixelSize(R.dimen.key_spacing);
		mActionKeySizeNormal = res.getDimensionPixelSize(R.dimen.key_size_4x);
		mActionKeySizeHalf = res.getDimensionPixelSize(R.dimen.key_size_5x);
		// A lone action key spans two half-size keys plus the gap between them; for example, a
		// half size of 200 and a gap of 10 give 410.
		mActionKeySizeFull = mActionKeySizeHalf * 2 + mInputPadding;
		mActionKeySizeSmall = res.getDimensionPixelSize(R.dimen.key_size_2x);

		mInputTextSize = res.getDimensionPixelSize(R.dimen.input_text_size);
		mInputTextNonEditableSize = res
				.getDimensionPixelSize(R.dimen.input_text_non_editable_size);
		mInputLabelSize = res.getDimensionPixelSize(R.dimen.input_label_size);
		mInputHintSize = res.getDimensionPixelSize(R.dimen.input_hint_size);
		mInputDescriptionSize = res
				.getDimensionPixelSize(R.dimen.input_description_size);

		mInputBackground = res.getDrawable(R.drawable.text_entry_field);
		mPasswordCensor = res.getDrawable(R.drawable.password_censor);
		mFieldPast = res.getDrawable(R.drawable.keyboard_form_indicator_done);
		mFieldCurrent = res
				.getDrawable(R.drawable.keyboard_form_indicator_current);
		mFieldFuture = res.getDrawable(R.drawable.keyboard_form_indicator_next);

		mErrorBackground = getResources().getDrawable(
				R.drawable.keyboard_error_bg);

		mInputColor = res.getColor(R.color.text_input_field);
		mInputNonEditableColor = res.getColor(R.color.text_input_non_editable);
		mInputDescriptionColor = res.getColor(R.color.text_input_description);
		mInputErrorColor = res.getColor(R.color.text_input_error);
		mInputBgColor = res.getColor(R.color.text_input_bg);
		mLabelColor = res.getColor(R.color.text_default);
		mHintColor = res.getColor(R.color.text_input_hint);

		mHighlightTimeMs = res.getInteger(R.integer.highlight_time_ms);
		mShowLastCharacterDelayMs = res
				.getInteger(R.integer.show_last_char_delay_ms);

		mShiftLabel[0] = res.getString(R.string.key_label_shift_off);
		mShiftLabel[1] = res.getString(R.string.key_label_shift_on);
		mPasswordLabel[0] = res.getString(R.string.key_label_password_hidden);
		mPasswordLabel[1] = res.getString(R.string.key_label_password_visible);

		// One paint is shared by all header text, and draw steps change its size, color, alignment
		// and shader, so each step sets what it needs before drawing.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(mInputTextSize);
		mPaint.setTextAlign(Align.LEFT);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setAlpha(255);

		// Created here so its messages and posted runnables run on the thread that constructs the
		// view.
		mHandler = new InternalHandler();

		// Overriding focus colors
		setAmazonFocusedTextColor(res.getColor(R.color.text_focused));
		setAmazonDisabledTextColor(res.getColor(R.color.text_disabled));

		mEmailShortcutKeys = new ArrayList<Key>();

		mDefaultTopPadding = getPaddingTop();
	}

	/**
	 * Switches between drawing the text as censor glyphs and as plain characters; the stored text
	 * is not changed.
	 */
	public void setContentCensored(boolean on) {
		mIsPasswordField = on;
		mDrawPending = true;

		invalidate();
	}

	public boolean isContentCensored() {
		return mIsPasswordField;
	}

	public void setLabelIcon(Drawable icon) {
		mLabelIcon = icon;
		mDrawPending = true;

		invalidate();
	}

	public Drawable getLabelIcon() {
		return mLabelIcon;
	}

	/**
	 * Non-editable fields draw wrapped, multi-line text without a box, so the top padding and box
	 * height are recomputed before the redraw.
	 */
	public void setEditable(boolean on) {
		mIsEditable = on;
		mDrawPending = true;

		checkMultiLineText();
		invalidate();
	}

	public boolean isEditable() {
		return mIsEditable;
	}

	/**
	 * Grows or shrinks the top padding by the box height plus the gap, so the keys move down when
	 * the box appears and up when it hides. Only a real change of state adjusts the padding, so
	 * repeated calls do not stack; for example, a box of 60 and a gap of 20 turn a top padding of
	 * 200 into 280.
	 */
	public void setShowInputField(boolean on) {
		if (mShowInputField != on) {
			mShowInputField = on;
			mDrawPending = true;

			int extraSize = getInputHeight() + mBottomPadding;

			int paddingLeft = getPaddingLeft();
			int paddingTop = getPaddingTop();
			int paddingRight = getPaddingRight();
			int paddingBottom = getPaddingBottom();

			if (on) {
				paddingTop += extraSize;
			} else {
				paddingTop -= extraSize;
			}

			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			invalidate();
		}
	}

	public boolean isShowingInputField() {
		return mShowInputField;
	}

	public void setNumericKeyboard(BuellerKeyboard kb) {
		mNumericKeyboard = kb;
	}

	/**
	 * Overwrites every character with '\0' before dropping the array, so the old text, which may
	 * be a password, does not remain in it.
	 */
	private void cleanupInput() {
		if (mInputText != null) {
			for (int i = 0; i < mInputText.length; i++) {
				mInputText[i] = '\0';
			}

			mInputText = null;
		}
	}

	/**
	 * Counts '\n' characters; a text containing two newlines has two lines beyond the first.
	 */
	private int getInputTextExtraLinesCount() {
		int count = 0;

		if (mInputText != null) {
			for (int i = 0; i < mInputText.length; i++) {
				if (mInputText[i] == '\n') {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Empty means no array, a zero-length array, or '\0' as the first character.
	 */
	public boolean isInputTextEmpty() {
		return mInputText == null || mInputText.length <= 0
				|| mInputText[0] == '\0';
	}

	/**
	 * Replaces the text and, when showLastChar is true, shows the last character plainly until
	 * mShowLastCharacterDelayMs has passed. It then updates the enabled state of the advance, next
	 * and shortcut keys and the multi-line layout. text must not be null, because toCharArray is
	 * called on it.
	 */
	public void setInputText(String text, boolean showLastChar) {
		// Dropping the pending message first makes the delay count from this change rather than
		// from an earlier one.
		mHandler.removeMessages(InternalHandler.LAST_CHAR_PWD_VISIBLE);

		cleanupInput();

		mInputText = text.toCharArray();

		// Doing a full redraw by invalidating regardless of what happened with
		// the core input text
		mDrawPending = true;

		if (showLastChar) {
			mShowLastCharacter = true;
			mHandler.sendEmptyMessageDelayed(
					InternalHandler.LAST_CHAR_PWD_VISIBLE,
					mShowLastCharacterDelayMs);
		}

		checkEmptyText();
		checkMultiLineText();
		invalidate();
	}

	/**
	 * Same as setInputText(text, true), so every change briefly reveals the last character when
	 * the field is censored.
	 */
	public void setInputText(String text) {
		setInputText(text, true);
	}

	public String getInputLabel() {
		return mInputLabel;
	}

	public void setInputLabel(String str) {
		mInputLabel = str;
		mDrawPending = true;

		invalidate();
	}

	public String getInputHint() {
		return mInputHint;
	}

	public void setInputHint(String str) {
		mInputHint = str;
		mDrawPending = true;

		invalidate();
	}

	public String getInputDescription() {
		return mInputDescription;
	}

	public void setInputDescription(String str) {
		mInputDescription = str;
		mDrawPending = true;

		invalidate();
	}

	public String getInputErrorMessage() {
		return mInputErrorMsg;
	}

	public void setInputErrorMessage(String str) {
		mInputErrorMsg = str;
		mDrawPending = true;

		invalidate();
	}

	public int getInputPosition() {
		return mInputPosition;
	}

	public void setInputPosition(int pos) {
		mInputPosition = pos;
		mDrawPending = true;

		invalidate();
	}

	public int getInputCount() {
		return mInputCount;
	}

	public void setInputCount(int total) {
		mInputCount = total;
		mDrawPending = true;

		invalidate();
	}

	/**
	 * Redraws all keys because the enabled state of the advance and next keys depends on this
	 * flag; the key states themselves are recomputed only in checkEmptyText, which setInputText
	 * calls.
	 */
	public void setAllowEmpty(boolean on) {
		mAllowEmpty = on;
		mDrawPending = true;

		invalidateAllKeys();
		invalidate();
	}

	public boolean getAllowEmpty() {
		return mAllowEmpty;
	}

	/**
	 * Advance, next and email shortcut keys are enabled when empty input is allowed or text
	 * exists, and each one is redrawn only when setAmazonKeyEnabled returns true. The back key is
	 * redrawn whenever it exists. Nothing happens on the option keyboard, and a keyboard must
	 * already be set.
	 */
	private void checkEmptyText() {
		boolean nextEnabled = getAllowEmpty() || !isInputTextEmpty();

		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();
		if (kb != mOptionKeyboard) {
			if (kb.setAmazonKeyEnabled(mActionKeys[ACTION_KEY_ADVANCE],
					nextEnabled)) {
				invalidateKey(kb
						.getAmazonKeyIndex(mActionKeys[ACTION_KEY_ADVANCE]));
			}

			if (kb.setAmazonKeyEnabled(mActionKeys[ACTION_KEY_NEXT],
					nextEnabled)) {
				invalidateKey(kb.getAmazonKeyIndex(mActionKeys[ACTION_KEY_NEXT]));
			}

			if (mActionKeys[ACTION_KEY_BACK] != null) {
				invalidateKey(kb.getAmazonKeyIndex(mActionKeys[ACTION_KEY_BACK]));
			}

			for (Key key : mEmailShortcutKeys) {
				if (kb.setAmazonKeyEnabled(key, nextEnabled)) {
					invalidateKey(kb.getAmazonKeyIndex(key));
				}
			}
		}
	}

	/**
	 * For non-editable text, adds one line height per newline, measured at the non-editable text
	 * size, to both the top padding and the box height; the line height is text size plus descent,
	 * truncated to int before multiplying. For example, a size of 30 and a descent of 7.5 give 37
	 * per line, so two newlines add 74. Editable fields get the single-line height and leave the
	 * padding untouched.
	 */
	private void checkMultiLineText() {
		final int paddingLeft = getPaddingLeft();
		int paddingTop = mDefaultTopPadding;
		final int paddingRight = getPaddingRight();
		final int paddingBottom = getPaddingBottom();

		if (!isEditable()) {
			int extraLines = getInputTextExtraLinesCount();

			if (extraLines > 0) {
				Paint paint = mPaint;
				// This changes the shared paint's size; onBufferDraw sets every size it needs
				// before drawing.
				paint.setTextSize(mInputTextNonEditableSize);
				int extraSize = (int) (paint.getTextSize() + paint.descent())
						* extraLines;
				paddingTop += extraSize;
				mMultilineHeight = mInputHeight + extraSize;
			} else {
				mMultilineHeight = mInputHeight;
			}

			setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			invalidate();
		} else {
			mMultilineHeight = mInputHeight;
		}

	}

	/**
	 * Editable fields use the fixed box height; non-editable ones use the height computed by
	 * checkMultiLineText.
	 */
	private int getInputHeight() {
		int size = mInputHeight;

		if (!isEditable()) {
			size = mMultilineHeight;
		}

		return size;
	}

	/**
	 * Rebuilds the option keyboard with one key per option, each with the code
	 * KEYCODE_INITIAL_OPTION plus its index, focuses the key whose label equals initialSelection,
	 * adds a back key after the last option, and switches to the option keyboard. Passing null
	 * leaves the keyboard as it is but clears mInputSelectOptions, so isSelectOptionKeyboard then
	 * returns false.
	 */
	public void setInputSelectOptions(String[] options, String initialSelection) {
		if (options != null) {
			// Options of the current option keyboard are removed before rebuilding, so
			// setKeyboard() finds nothing left to clear.
			if (getKeyboard() == mOptionKeyboard) {
				clearOptions();
				mInputSelectOptions = null;
			}

			// Recycling and quickly rebuild the first option
			Key optionKey = mOptionKeys.get(0);

			for (int i = 0; i < options.length; i++) {
				// The trailing -1 ends the code list, so the code counts in setKeyboard and
				// getSpecialKeySize see one code per option key; for example, the option at index
				// 3 gets KEYCODE_INITIAL_OPTION + 3.
				final int[] optionCodes = new int[] { BuellerKeyboard.KEYCODE_INITIAL_OPTION + i, -1 };

				// Every option after the first gets a new key
				if (i > 0) {
					// Each new key is made from the preceding option key and recorded, so
					// clearOptions can remove it later.
					optionKey = mOptionKeyboard.amazonCreateNewKey(true,
							optionKey);
					mOptionKeys.add(optionKey);
				}

				// Populate
				optionKey.label = options[i];
				optionKey.codes = optionCodes;

				// Matching is by exact label text; when no label matches, no key is focused here.
				if (initialSelection != null
						&& initialSelection.equals(optionKey.label)) {
					mOptionKeyboard.amazonFocusKey(optionKey);
				}
			}

			// Re-add action previous key dynamically
			Key actionPrevious = mOptionKeyboard.amazonCreateNewKey(true,
					optionKey);
			{
				Resources res = getResources();

				// With this single code, the setKeyboard call below stores the new key as the back
				// action key, and getSpecialBackground gives it the special background.
				actionPrevious.codes = new int[] { BuellerKeyboard.KEYCODE_PREVIOUS_FIELD };
				actionPrevious
						.height = res
						.getDimensionPixelSize(R.dimen.key_special_height);
				actionPrevious.icon = res.getDrawable(R.drawable.key_icon_back);
				actionPrevious.label = res.getString(R.string.key_label_back);

				// Moves the back key one key gap below the position it was created at, separating
				// it from the options.
				actionPrevious.y += mInputPadding;
			}

			// setKeyboard finds the new back key among the option keyboard's keys and lays out the
			// action keys; requestLayout has the view measured again for the rebuilt keyboard.
			setKeyboard(mOptionKeyboard);
			requestLayout();
		}

		mInputSelectOptions = options;
	}

	/**
	 * Returns the position of the focused key in mOptionKeys, which equals its index in
	 * mInputSelectOptions because the keys were built in option order; returns -1 when select mode
	 * is off or no option key has focus.
	 */
	public int getSelectedOptionIndex() {
		int index = -1;

		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();
		if (kb == mOptionKeyboard && mInputSelectOptions != null) {
			Key focusedKey = kb.getAmazonFocusedKey();

			for (int i = 0; i < mOptionKeys.size(); i++) {
				if (mOptionKeys.get(i) == focusedKey) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	public String getInputOptionValue(int index) {
		String optionValue = null;

		if (mInputSelectOptions != null && index >= 0
				&& index < mInputSelectOptions.length) {
			optionValue = mInputSelectOptions[index];
		}

		return optionValue;
	}

	public boolean isSelectOptionKeyboard() {
		return mInputSelectOptions != null;
	}

	/**
	 * Removes the created option keys from last to first while keeping the reused first key, then
	 * removes the current back action key; does nothing unless select mode is on.
	 */
	private void clearOptions() {
		if (mInputSelectOptions != null) {
			// Remove all option keys except the first one
			while (mOptionKeys.size() > 1) {
				Key key = mOptionKeys.get(mOptionKeys.size() - 1);
				mOptionKeyboard.amazonRemoveKey(key);
				mOptionKeys.remove(key);
			}

			// Remove previous key
			mOptionKeyboard.amazonRemoveKey(mActionKeys[ACTION_KEY_BACK]);
		}
	}

	/**
	 * Indexes out of range, and calls made while another keyboard is shown, are ignored.
	 */
	public void setSelectedOption(int index) {
		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();
		if (kb == mOptionKeyboard && index >= 0 && index < mOptionKeys.size()) {
			kb.amazonFocusKey(mOptionKeys.get(index));
		}
	}

	public String[] getInputSelectOptions() {
		return mInputSelectOptions;
	}

	/**
	 * Looks the key up by code and, if nothing matches, by the lowercase form of that code as a
	 * character, so a typed 'A' lights an 'a' key. Only the key's pressed flag and its redraw
	 * change; no key event is sent.
	 */
	private void setKeyCodePressed(int code, boolean pressed,
			BuellerKeyboard keyboard) {
		if (keyboard != null) {
			Key pressedKey = keyboard
					.getKeyForCode(code);
			
			if (pressedKey == null) {
				String typedChar = "" + ((char) code);				
				pressedKey = keyboard.getKeyForCode(typedChar.toLowerCase().charAt(0));
			}			

			if (pressedKey != null) {
				final int keyIndex = keyboard.getAmazonKeyIndex(pressedKey);

				pressedKey.pressed = pressed;
				invalidateKey(keyIndex);
			}
		}
	}

	private void setKeyCodePressed(int code, boolean pressed) {
		setKeyCodePressed(code, pressed, (BuellerKeyboard) getKeyboard());
	}

	/**
	 * Shows the key as pressed and posts its release after mHighlightTimeMs. The keyboard is
	 * captured now, so the release reaches the same keyboard even if another one is set in the
	 * meantime.
	 */
	private void highlightKeyCode(final int code) {
		final BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();

		setKeyCodePressed(code, true, kb);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setKeyCodePressed(code, false, kb);
			}
		}, mHighlightTimeMs);
	}

	/**
	 * Mirrors a hardware key onto the on-screen keys. Back, escape, tab and play only flash the
	 * previous or next field key, while shift, menu, space, fast forward, delete, rewind and
	 * printable keys stay pressed until handleOnKeyUp releases them. Repeated events are ignored,
	 * so the click sound and press state happen once per physical press.
	 */
	public void handleOnKeyDown(int keyCode, KeyEvent event) {
		if (event.getRepeatCount() == 0) {
			playSoundEffect(SoundEffectConstants.CLICK);

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				// Releases the shift key's pressed state before flashing the navigation key.
				setKeyCodePressed(Keyboard.KEYCODE_SHIFT, false);
				highlightKeyCode(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD);
				break;

			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				setKeyCodePressed(Keyboard.KEYCODE_SHIFT, true);
				break;

			case KeyEvent.KEYCODE_TAB:
				setKeyCodePressed(Keyboard.KEYCODE_SHIFT, false);

				if (event.isShiftPressed()) {
					highlightKeyCode(BuellerKeyboard.KEYCODE_PREVIOUS_FIELD);
				} else {
					highlightKeyCode(BuellerKeyboard.KEYCODE_NEXT_FIELD);
				}
				break;

			// Fast forward maps to the space key and, in the next case, rewind maps to delete;
			// handleOnKeyUp releases them under the same pairs.
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				setKeyCodePressed(' ', true);
				break;

			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				setKeyCodePressed(Keyboard.KEYCODE_DELETE, true);
				break;

			// Menu shows the shift key as pressed, the same way the shift keys do.
			case KeyEvent.KEYCODE_MENU:
				setKeyCodePressed(Keyboard.KEYCODE_SHIFT, true);
				break;

			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				setKeyCodePressed(Keyboard.KEYCODE_SHIFT, false);
				highlightKeyCode(BuellerKeyboard.KEYCODE_NEXT_FIELD);
				break;

			default:
				// Printable keys are matched by their Unicode character, which setKeyCodePressed
				// also retries in lowercase.
				if (event.isPrintingKey()) {
					setKeyCodePressed(event.getUnicodeChar(), true);
				}
				break;
			}
		}
	}

	/**
	 * Releases the keys that handleOnKeyDown left pressed; keys that were only flashed need
	 * nothing here, since their release is already posted.
	 */
	public void handleOnKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			setKeyCodePressed(Keyboard.KEYCODE_SHIFT, false);
			break;

		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			setKeyCodePressed(' ', false);
			break;

		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			setKeyCodePressed(Keyboard.KEYCODE_DELETE, false);
			break;

		case KeyEvent.KEYCODE_MENU:
			setKeyCodePressed(Keyboard.KEYCODE_SHIFT, false);
			break;

		default:
			if (event.isPrintingKey()) {
				setKeyCodePressed(event.getUnicodeChar(), false);
			}
			break;
		}
	}

	/**
	 * Stores the requested visibility, forcing next to hidden on the option keyboard, applies it
	 * to the current keyboard's action keys and lays them out again. setKeyboard applies the
	 * stored flags again to every keyboard set later.
	 */
	public void setActionVisibility(boolean showPrevious, boolean showAdvance,
			boolean showNext) {
		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();

		if (kb == mOptionKeyboard) {
			showNext = false;
		}

		mActionKeysVisible[ACTION_KEY_BACK] = showPrevious;
		mActionKeysVisible[ACTION_KEY_ADVANCE] = showAdvance;
		mActionKeysVisible[ACTION_KEY_NEXT] = showNext;

		if (kb != null) {
			kb.setAmazonKeyVisible(mActionKeys[ACTION_KEY_BACK],
					mActionKeysVisible[ACTION_KEY_BACK]);
			kb.setAmazonKeyVisible(mActionKeys[ACTION_KEY_ADVANCE],
					mActionKeysVisible[ACTION_KEY_ADVANCE]);
			kb.setAmazonKeyVisible(mActionKeys[ACTION_KEY_NEXT],
					mActionKeysVisible[ACTION_KEY_NEXT]);
		}

		layoutActionKeys();
	}

	/**
	 * Counts action keys that are both mapped and marked visible, giving 0 to 3.
	 */
	private int getActionButtonsCount() {
		int count = 0;

		if (mActionKeys[ACTION_KEY_BACK] != null
				&& mActionKeysVisible[ACTION_KEY_BACK]) {
			count++;
		}

		if (mActionKeys[ACTION_KEY_ADVANCE] != null
				&& mActionKeysVisible[ACTION_KEY_ADVANCE]) {
			count++;
		}

		if (mActionKeys[ACTION_KEY_NEXT] != null
				&& mActionKeysVisible[ACTION_KEY_NEXT]) {
			count++;
		}

		return count;
	}

	/**
	 * Places the visible action keys left to right, with widths taken from a table indexed back,
	 * advance, next that starts as normal, small, normal. With one visible key the back entry
	 * becomes full width; with two, the back and next entries become half width. For example, with
	 * back and next visible, a half width of 200 and a gap of 10, back sits at the start and next
	 * 210 pixels further, each 200 wide.
	 */
	private void layoutActionKeys() {
		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();
		if (kb != null) {
			int count = getActionButtonsCount();

			int startX = 0;
			int[] keySize = new int[] { mActionKeySizeNormal,
					mActionKeySizeSmall, mActionKeySizeNormal };

			List<Key> allKeys = kb.getKeys();
			if (!allKeys.isEmpty()) {
				// Starts after the horizontal gap of the keyboard's first key; an empty keyboard
				// starts at 0.
				startX = allKeys.get(0).gap;
			}

			if (count == 1) {
				keySize[0] = mActionKeySizeFull;
			} else if (count == 2) {
				keySize[0] = mActionKeySizeHalf;
				keySize[2] = mActionKeySizeHalf;
			}

			Key firstVisibleActionKey = null;

			for (int i = 0; i < mActionKeys.length; i++) {
				if (mActionKeys[i] != null && mActionKeysVisible[i]) {
					mActionKeys[i].x = startX;
					mActionKeys[i].width = keySize[i];

					startX += keySize[i] + mInputPadding;

					if (firstVisibleActionKey == null) {
						firstVisibleActionKey = mActionKeys[i];
					}
				}
			}

			// Layout hook update
			kb.amazonRelayoutSurroundingRows(firstVisibleActionKey, true);

			invalidateAllKeys();
			invalidate();
		}
	}

	/**
	 * Returns the base class's result for the key down; the result of the forced onKeyUp call is
	 * discarded.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superResult = super.onKeyDown(keyCode, event);

		// Force the "Up" state right away
		onKeyUp(keyCode, event);

		return superResult;
	}

	/**
	 * Clears the option keys when leaving the option keyboard. For the new keyboard, it hands over
	 * the password labels, sorts the keys into action keys and email shortcuts, clears stale
	 * pressed flags, applies the stored action key visibility and lays out the action keys.
	 */
	@Override
	public void setKeyboard(Keyboard keyboard) {
		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();
		if (kb == mOptionKeyboard) {
			clearOptions();
		}

		super.setKeyboard(keyboard);

		BuellerKeyboard newKb = (BuellerKeyboard) getKeyboard();
		if (newKb != null) {
			newKb.setShowPasswordLabel(mPasswordLabel[0]);
			newKb.setHidePasswordLabel(mPasswordLabel[1]);
			newKb.setPasswordVisible(newKb.isPasswordVisible());

			mEmailShortcutKeys.clear();

			for (Key key : newKb.getKeys()) {
				// Counts codes up to the first -1; for example, codes {'.', 'c', 'o', 'm', -1}
				// give 4, marking a key that types several characters.
				int charsToInput = 0;

				for (int code : key.codes) {
					if (code != -1) {
						charsToInput++;
					} else {
						break;
					}
				}

				if (charsToInput == 1) {
					// Essential keys
					switch (key.codes[0]) {
					case BuellerKeyboard.KEYCODE_PREVIOUS_FIELD:
						mActionKeys[ACTION_KEY_BACK] = key;
						break;

					case BuellerKeyboard.KEYCODE_NEXT_FIELD:
						mActionKeys[ACTION_KEY_NEXT] = key;
						break;

					case BuellerKeyboard.KEYCODE_ADVANCED_FIELD:
						mActionKeys[ACTION_KEY_ADVANCE] = key;
						break;
					}
				} else if (charsToInput > 1) {
					// Multi-character keys starting with '@' or '.' are email shortcuts, which
					// checkEmptyText enables only when advancing is allowed.
					if (key.codes[0] == '@' || key.codes[0] == '.') {
						mEmailShortcutKeys.add(key);
					}
				}

				key.pressed = false; // Assume non-pressed when new keyboard
										// is loaded
			}

			newKb.setAmazonKeyVisible(mActionKeys[ACTION_KEY_BACK],
					mActionKeysVisible[ACTION_KEY_BACK]);
			newKb.setAmazonKeyVisible(mActionKeys[ACTION_KEY_ADVANCE],
					mActionKeysVisible[ACTION_KEY_ADVANCE]);
			newKb.setAmazonKeyVisible(mActionKeys[ACTION_KEY_NEXT],
					mActionKeysVisible[ACTION_KEY_NEXT]);

			layoutActionKeys();
		}
	}

	/**
	 * Sets the shift key's label to the shifted or unshifted text before the base class changes
	 * the shift state, and returns the base class's result.
	 */
	@Override
	public boolean setShifted(boolean shifted) {
		BuellerKeyboard kb = (BuellerKeyboard) getKeyboard();

		if (kb != null) {
			Key shftKey = kb.getShiftKey();

			if (shftKey != null) {
				shftKey.label = mShiftLabel[shifted ? 1 : 0];
			}
		}

		return super.setShifted(shifted);
	}

	/**
	 * Sends the key's codes to the listener, except that a long press on delete sends
	 * KEYCODE_INPUT_CLEAR instead. The codes array is cloned, so the key's own codes are not
	 * changed. Without a listener it returns false.
	 */
	@Override
	protected boolean onLongPress(Key key) {
		OnKeyboardActionListener listener = getOnKeyboardActionListener();
		if (listener != null) {
			int code = key.codes[0];
			int[] codes = key.codes.clone();

			// Long press on delete sends its own code
			if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
				code = BuellerKeyboard.KEYCODE_INPUT_CLEAR;
				codes[0] = BuellerKeyboard.KEYCODE_INPUT_CLEAR;
			}

			listener.onKey(code, codes);

			// The long press was handled, so the base view must not send the normal key too.
			return true;
		}

		return false;
	}

	/**
	 * Draws the keys through the base class first, then the cached header bitmap over them at the
	 * origin.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mDrawPending || mBuffer == null) {
			onBufferDraw();
		}

		// Show bitmap
		canvas.drawBitmap(mBuffer, 0, 0, null);
	}

	/**
	 * Paints the header by translating the canvas upward from the top of the input box: label and
	 * icon, then field dots, then description or error. It then returns to the box corner and
	 * draws the box with text, censor glyphs or a hint. Each step undoes its own translation, so
	 * the next one starts from the same base point.
	 */
	@SuppressLint("NewApi")
	private void onBufferDraw() {
		// A width and height of at least 1 keep Bitmap.createBitmap from rejecting a zero size
		// before the view is measured.
		int width = Math.max(1, getWidth());
		int height = Math.max(1, getHeight());

		if (mBuffer == null) {
			// Created once at the current view size; later draws only clear it with eraseColor(0),
			// so it keeps the size it was first given.
			mBuffer = Bitmap.createBitmap(getResources().getDisplayMetrics(),
					width, height, Bitmap.Config.ARGB_8888);
		} else {
			// Old style clear
			mBuffer.eraseColor(0);
		}

		Canvas canvas = new Canvas(mBuffer);

		Drawable inputBg = mInputBackground;
		Drawable iconLbl = mLabelIcon;
		Drawable fieldIndicatorPrev = mFieldPast;
		Drawable fieldIndicatorCurr = mFieldCurrent;
		Drawable fieldIndicatorNext = mFieldFuture;
		Drawable errorBackground = mErrorBackground;
		Paint paint = mPaint;

		// Represents the entire header canvas area
		final Rect drawArea = new Rect(mSidePadding * 2, 0, width 
				+ HEADER_WIDTH_PIXELPERFECT_ADJUSTMENT - mSidePadding * 2,
				getPaddingTop() - (mShowInputField ? mBottomPadding : 0));

		// Start at bottom left (to build the canvas upwards)
		canvas.translate(drawArea.left, drawArea.bottom
				- (mShowInputField ? getInputHeight() : 0));

		// Horizontal label offset used when an icon is present; it is undone after the label is
		// drawn.
		float translateLabelIcon = 0;

		// Margin (between title and field)
		final float translateMargin = mBottomPadding + paint.descent() / 2;

		// Title (text label of the field)
		paint.setTextSize(mInputLabelSize);
		// Moves up from the box top by the gap plus half a descent, so the label baseline sits
		// above the box.
		canvas.translate(0, -translateMargin);

		if (iconLbl != null) {
			final int iconHeight = iconLbl.getIntrinsicHeight();
			final int iconWidth = iconLbl.getIntrinsicWidth();
			final float textSize = paint.getTextSize();

			// Shifts left by the glow width and raises the icon by half its height plus half the
			// text size; for example, an icon 40 high with text size 24 is raised 32. The matching
			// translate below restores the baseline and adds the label offset.
			canvas.translate(-ICON_GLOW_WIDTH, -(iconHeight / 2
					+ textSize / 2));

			// Shift the label to the right of the icon
			translateLabelIcon = mBottomPadding + ICON_PICTURE_WIDTH;

			iconLbl.setBounds(0, 0, iconWidth, iconHeight);
			iconLbl.draw(canvas);

			canvas.translate(ICON_GLOW_WIDTH + translateLabelIcon,
					(iconHeight / 2 + textSize / 2));
		}

		if (!TextUtils.isEmpty(mInputLabel)) {
			// Draw the label
			paint.setColor(mLabelColor);
			canvas.drawText(mInputLabel, 0, 0, paint);
		}

		canvas.translate(-translateLabelIcon, 0);

		// Dots appear only for forms with more than one field.
		if (mInputCount > 1) {
			// Field indicator dots at the top right
			int dotX = drawArea.width();
			// All three dot drawables take the past dot's size; the row is moved up by one dot
			// height, so the dots' bottom edges rest on the label baseline.
			final int dotY = fieldIndicatorPrev.getIntrinsicHeight();
			final int dotWidth = fieldIndicatorPrev.getIntrinsicWidth();
			// Pixel gap between neighboring dots.
			final int dotSpacing = 8;

			fieldIndicatorPrev.setBounds(0, 0, dotWidth, dotY);
			fieldIndicatorCurr.setBounds(0, 0, dotWidth, dotY);
			fieldIndicatorNext.setBounds(0, 0, dotWidth, dotY);

			canvas.translate(dotX, -dotY);
			// Dots are drawn right to left, starting at the right edge of the header, so i runs
			// from mInputCount down to 1. For i less than mInputPosition the past drawable is
			// used, for i greater than it the future one. With a count of 3 and a position of 2,
			// the leftmost dot (i=1) is past, the middle dot is current and the rightmost dot is
			// future.
			for (int i = mInputCount; i > 0; i--) {
				if (i < mInputCount) {
					dotX -= dotSpacing;
					canvas.translate(-dotSpacing, 0);
				}

				// Before the draw, move over the dot width
				dotX -= dotWidth;
				canvas.translate(-dotWidth, 0);

				if (i < mInputPosition) {
					fieldIndicatorPrev.draw(canvas);
				} else if (i > mInputPosition) {
					fieldIndicatorNext.draw(canvas);
				} else {
					fieldIndicatorCurr.draw(canvas);
				}
			}
			// dotX was reduced by exactly the distance translated, so this returns the canvas to
			// the label baseline at the left edge.
			canvas.translate(-dotX, dotY);
		}

		if (!TextUtils.isEmpty(mInputDescription)
				|| !TextUtils.isEmpty(mInputErrorMsg)) {
			// Error message has priority
			final TextPaint tPaint = new TextPaint();
			tPaint.setAntiAlias(true);
			tPaint.setTextSize(mInputDescriptionSize);

			// Distance up from the label baseline: the label text size, which the paint still
			// holds, plus a key gap and the height of the wrapped text; an error adds one descent
			// more.
			float transSpace = paint.getTextSize() + mInputPadding;

			StaticLayout layout;
			boolean isError = false;

			if (TextUtils.isEmpty(mInputErrorMsg)) {
				tPaint.setColor(mInputDescriptionColor);
				layout = new StaticLayout(mInputDescription, tPaint,
						drawArea.width(), Alignment.ALIGN_NORMAL, 1.0f, 0f,
						false);
			} else {
				// Error Case
				tPaint.setColor(mInputErrorColor);
				layout = new StaticLayout(mInputErrorMsg, tPaint,
						drawArea.width(), Alignment.ALIGN_NORMAL, 1.0f, 0f,
						false);
				isError = true;

				// The error background spans the wrapped text width plus side padding and position
				// adjustment on both sides, minus the width adjustment, and its height is the text
				// height plus three descents. For example, a width of 800 with a side padding of
				// 20 gives 800 + 40 + 18 - 7 = 851.
				errorBackground.setBounds(
						0,
						0,
						layout.getWidth()
								+ mSidePadding
								* 2
								+ HEADER_ERROR_POSITION_ADJUSTMENT * 2
								- HEADER_WIDTH_PIXELPERFECT_ADJUSTMENT,
						(int) Math.ceil(layout.getHeight() + tPaint.descent() * 3));

				transSpace += tPaint.descent();
			}

			transSpace += layout.getHeight();

			canvas.translate(0, -transSpace);

			if (isError) {
				// Moves left by the side padding plus the adjustment and up one descent, so the
				// background surrounds the text, then moves back before the text is drawn.
				canvas.translate(-mSidePadding - HEADER_ERROR_POSITION_ADJUSTMENT,
						-tPaint.descent());
				errorBackground.draw(canvas);
				canvas.translate(mSidePadding + HEADER_ERROR_POSITION_ADJUSTMENT, tPaint.descent());
			}

			layout.draw(canvas);

			// Returns to the label baseline.
			canvas.translate(0, transSpace);
		}

		// Build the entry box
		{
			// Undoes the margin translation, returning to the top left corner of the box.
			canvas.translate(0, translateMargin);

			if (mIsEditable && mShowInputField) {
				// Draw the input field background
				inputBg.setBounds(0, 0, drawArea.width(), getInputHeight());
				inputBg.draw(canvas);
			}

			if (mShowInputField && !isInputTextEmpty()) {
				final Rect inputTextBounds = new Rect();
				// Text must fit inside the box less one key gap on each side.
				final int inputMaxWidth = drawArea.width() - mInputPadding * 2;
				int inputColor;

				if (mIsEditable) {
					inputColor = mInputColor;
				} else {
					inputColor = mInputNonEditableColor;
				}
				float x = 0;

				// Text size depends on whether the field is editable
				paint.setTextSize(mIsEditable ? mInputTextSize
						: mInputTextNonEditableSize);

				if (isEditable()) {
					// Moves to the inner left edge and to a baseline that centers the text: box
					// height minus half the unused height minus half a descent. For example, a box
					// of 60, a size of 30 and a descent of 8 give 60 - 15 - 4 = 41.
					canvas.translate(mInputPadding, getInputHeight()
							- (getInputHeight() - paint.getTextSize()) / 2
							- paint.descent() / 2);
				}

				paint.getTextBounds(mInputText, 0, mInputText.length,
						inputTextBounds);

				if (mIsPasswordField) {
					final Drawable pwdChar = mPasswordCensor;

					final int pwdCharHeight = pwdChar.getIntrinsicHeight();
					final int pwdCharWidth = pwdChar.getIntrinsicWidth();

					int textLength = mInputText.length;

					// For example, 10 glyphs 16 pixels wide with 2-pixel gaps span 160 + 18 = 178.
					int fullPwdWidth = pwdCharWidth * textLength
							+ (textLength - 1) * PWD_CHAR_PADDING;

					pwdChar.setBounds(0, 0, pwdCharWidth, pwdCharHeight);

					// Text does not fit inside input box?
					if (fullPwdWidth > inputMaxWidth) {
						// A negative start shifts the row left so the last glyphs stay at the
						// right edge; for example, a 178-pixel row in a 150-pixel space starts at
						// -28.
						x = inputMaxWidth - fullPwdWidth;
					}

					// Glyphs hang from the top of their bounds, so moving up one glyph height puts
					// their bottoms on the text baseline.
					canvas.translate(x, -pwdCharHeight);
					for (int i = 0; i < textLength; i++) {
						int xTranslated = (pwdCharWidth + PWD_CHAR_PADDING) * i;

						// Draw only characters inside the visible area
						if (xTranslated + x >= 0) {
							canvas.translate(xTranslated, 0);

							// Should show last input character clearly?
							if (i == textLength - 1 && mShowLastCharacter) {
								// The plain last character is drawn on the baseline, one glyph
								// height lower, and the canvas then moves back up.
								canvas.translate(0, pwdCharHeight);
								paint.setColor(inputColor);
								canvas.drawText(mInputText, mInputText.length - 1,
										1, 0, 0, paint);
								canvas.translate(0, -pwdCharHeight);
							} else {
								pwdChar.draw(canvas);
							}

							canvas.translate(-xTranslated, 0);
						}
					}
					canvas.translate(-x, pwdCharHeight);

					// When the row was shifted, a band covers its left end: solid box background
					// up to the width of "..." plus a gap, then fading to transparent over the
					// same width again. The ellipsis drawn below sits on the solid part.
					if (x != 0) {
						paint.getTextBounds("...", 0, "...".length(), inputTextBounds);
						final int transparent = Color.argb(0, Color.red(mInputBgColor), Color.green(mInputBgColor), Color.blue(mInputBgColor));
						final int gradientStart = inputTextBounds.width() + mInputPadding;
						final int gradientEnd = gradientStart + inputTextBounds.width() + mInputPadding;

						Shader shader = new LinearGradient(gradientStart, 0, gradientEnd, 0, mInputBgColor, transparent, Shader.TileMode.CLAMP);

						paint.setColor(mInputBgColor);
						paint.setShader(shader);
						// The band spans two glyph heights, starting one and a half glyph heights
						// above the baseline.
						canvas.translate(0, -pwdCharHeight * 1.5f);
						canvas.drawRect(0, 0, gradientEnd, pwdCharHeight * 2, paint);
						canvas.translate(0, pwdCharHeight * 1.5f);
					}
				} else {
					// Regular text input field
					if (isEditable()) {
						// Overlong editable text is shifted left so its end stays visible, and a
						// shader fades its start from transparent at the width of "..." to the
						// full text color at eight key gaps. The ellipsis drawn below fills the
						// transparent part.
						if (inputTextBounds.width() > inputMaxWidth) {
							// Text too big to fit in box
							x = inputMaxWidth - inputTextBounds.width();

							paint.getTextBounds("...", 0, "...".length(),
									inputTextBounds);

							final int transparent = Color.argb(0,
									Color.red(inputColor),
									Color.green(inputColor),
									Color.blue(inputColor));
							final int gradientStart = inputTextBounds.width();
							final int gradientEnd = mInputPadding * 8;

							Shader shader = new LinearGradient(gradientStart, 0,
									gradientEnd, 0, transparent, inputColor,
									Shader.TileMode.CLAMP);
							paint.setShader(shader);
						} else {
							paint.setColor(inputColor);
						}
						canvas.drawText(mInputText, 0, mInputText.length, x, 0,
								paint);
					} else {
						// Non-editable text is wrapped to the header width by a StaticLayout that
						// starts one key gap in from the box corner; lines break at newlines and
						// by wrapping, and x stays 0, so no ellipsis is drawn.
						canvas.translate(mInputPadding, mInputPadding);

						TextPaint multilinePaint = new TextPaint(paint);
						multilinePaint.setColor(inputColor);

						StaticLayout rollover = new StaticLayout(
								CharBuffer.wrap(mInputText), multilinePaint,
								drawArea.width(), Alignment.ALIGN_NORMAL, 1.0f,
								0f, false);
						rollover.draw(canvas);

						x = 0;
					}
				}

				// Removes the shader so the ellipsis and later text use a plain color; the
				// ellipsis sits at the left end of the box over the faded start.
				if (x != 0) {
					paint.setShader(null);
					paint.setColor(inputColor);

					canvas.drawText("...", 0, 0, paint);
				}
			} else if (mShowInputField && mIsEditable
					&& !TextUtils.isEmpty(mInputHint)) {
				// No text entered, show the hint
				paint.setTextSize(mInputHintSize);
				// The hint is right-aligned at the inner right edge of the box; alignment and size
				// are restored afterwards because the paint is shared.
				paint.setTextAlign(Paint.Align.RIGHT);

				canvas.translate(
						drawArea.width() - mInputPadding,
						getInputHeight() - (getInputHeight() - paint.getTextSize())
								/ 2 - paint.descent() / 2);

				paint.setColor(mHintColor);

				canvas.drawText(mInputHint, 0, 0, paint);

				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(mInputTextSize);
			}
		}

		// Cleared only after the whole header is drawn; any later change sets it again.
		mDrawPending = false;
	}

	protected boolean onExitingThroughLeft() {
		return true;
	}

	protected boolean onExitingThroughRight() {
		return true;
	}

	protected boolean onExitingThroughTop() {
		return true;
	}

	protected boolean onExitingThroughBottom() {
		return true;
	}

	/**
	 * Returns a pixel size for a key, or -1 for none. On the numeric keyboard, one-character
	 * labels get the numeric size; the password toggle gets its own size; any other key with more
	 * than one code before -1 gets the email key size. label must not be null while the numeric
	 * keyboard is shown.
	 */
	protected int getSpecialKeySize(String label, int primaryCode,
			int[] keyCodes) {
		int size = -1;

		if (getKeyboard() == mNumericKeyboard && label.length() == 1) {
			size = getResources().getDimensionPixelSize(R.dimen.key_numeric_size);
		} else if (primaryCode == BuellerKeyboard.KEYCODE_PWD_TOGGLE) {
			size = getResources().getDimensionPixelSize(R.dimen.key_password_size);
		} else {
			int charsToInput = 0;

			for (int code : keyCodes) {
				if (code != -1) {
					charsToInput++;
				} else {
					break;
				}
			}

			if (charsToInput > 1) {
				size = getResources().getDimensionPixelSize(R.dimen.key_email_size);
			}
		}

		return size;
	}

	/**
	 * Returns null for every other key and loads a new drawable on each matching call.
	 */
	protected Drawable getSpecialBackground(String label, int code, int[] codes) {
		Drawable customBackground = null;

		// Action keys (back, next, advance) get a special background
		if ((code == BuellerKeyboard.KEYCODE_PREVIOUS_FIELD)
				|| (code == BuellerKeyboard.KEYCODE_NEXT_FIELD)
				|| (code == BuellerKeyboard.KEYCODE_ADVANCED_FIELD)) {
			customBackground = getResources().getDrawable(
					R.drawable.key_special_background);
		}

		return customBackground;
	}

	/**
	 * Returns the first method, in the order reflection lists them, that KeyboardView itself
	 * declares with that name and, unless paramCount is -1, that many parameters. Inherited
	 * methods are not searched, and null means no match.
	 */
	private Method getParentMethod(final String methodName, final int paramCount) {
		Method method = null;

		for (Method m : KeyboardView.class.getDeclaredMethods()) {
			if (m.getName().equals(methodName)) {
				if ((paramCount == -1 || paramCount == m.getParameterTypes().length)) {
					method = m;
					break;
				}
			}
		}

		return method;
	}

	private Method getParentMethod(final String methodName) {
		return getParentMethod(methodName, -1);
	}

	/**
	 * Calls the base view's method of that name by reflection after making it accessible. Returns
	 * true only if the call completes; lookup, access and invocation failures are swallowed and
	 * give false.
	 */
	public boolean setAmazonFocusedTextColor(int color) {
		boolean success = false;
		Method method = getParentMethod(KEYBOARD_METHOD_SETFOCUSEDTEXTCOLOR);

		if (method != null) {
			method.setAccessible(true);

			try {
				// The int is boxed to fit invoke's Object arguments and is unboxed again for an
				// int parameter.
				method.invoke(this, new Integer(color));
				success = true;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		return success;
	}

	/**
	 * Same reflective pattern as setAmazonFocusedTextColor, for the disabled text color; init
	 * calls it with R.color.text_disabled.
	 */
	public boolean setAmazonDisabledTextColor(int color) {
		boolean success = false;
		Method method = getParentMethod(KEYBOARD_METHOD_SETDISABLEDTEXTCOLOR);

		if (method != null) {
			method.setAccessible(true);

			try {
				method.invoke(this, new Integer(color));
				success = true;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		return success;
	}
}
