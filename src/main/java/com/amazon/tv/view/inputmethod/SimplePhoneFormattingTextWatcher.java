package com.amazon.tv.view.inputmethod;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * A helper class for formatting phone numbers: the digits are grouped as 3-3-4, e.g.
 * "425-555-0100"; digits past the last group stay in it.
 */
public class SimplePhoneFormattingTextWatcher implements TextWatcher {

    private static final int[] PHONE_FORMAT_DIGITS_COUNT = {3, 3, 4};

    private static final char PHONE_SEPARATOR = '-';

    /**
     * Set while this watcher rewrites the text, so the resulting afterTextChanged call does not
     * reformat again.
     */
    private boolean mSelfChange = false;

    private String reformat(final String s) {
        final StringBuilder reformated = new StringBuilder();
        int digitsCount = 0;
        int groupIndex = 0;

        // Non-digits, including separators typed by the user, are dropped and rebuilt.
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (digitsCount == PHONE_FORMAT_DIGITS_COUNT[groupIndex]
                        && groupIndex < PHONE_FORMAT_DIGITS_COUNT.length - 1) {
                    reformated.append(PHONE_SEPARATOR);
                    digitsCount = 0;
                    ++groupIndex;
                }

                reformated.append(c);
                ++digitsCount;
            }
        }

        return reformated.toString();
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (!mSelfChange) {
            final String reformatedString = reformat(s.toString());

            mSelfChange = true;
            s.replace(0, s.length(), reformatedString, 0, reformatedString.length());
            // Selection always at the end.
            Selection.setSelection(s, s.length());
            mSelfChange = false;
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
}
