package com.amazon.tv.view.inputmethod;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.amazon.bueller.launcher.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class for formatting the Credit Card numbers.
 */
public class CreditCardFormattingTextWatcher implements TextWatcher {

    public static final int CREDIT_CARD_TYPE_UNKNOW = -1;
    public static final int CREDIT_CARD_TYPE_VISA = 0;
    public static final int CREDIT_CARD_TYPE_MASTER_CARD = 1;
    public static final int CREDIT_CARD_TYPE_AMEX = 2;
    public static final int CREDIT_CARD_TYPE_DINERS = 3;
    public static final int CREDIT_CARD_TYPE_DISCOVER = 4;
    public static final int CREDIT_CARD_TYPE_JCB = 5;

    /*
     * Patterns for credit card number
     */

    // Visa                   ^4[0-9]{12}(?:[0-9]{3})?$              All Visa card numbers start with a 4. New cards have 16 digits. Old cards have 13. 
    // MasterCard             ^5[1-5][0-9]{14}$                      All MasterCard numbers start with the numbers 51 through 55. All have 16 digits. 

    // AmEx                   ^3[47][0-9]{13}$                       American Express card numbers start with 34 or 37 and have 15 digits.
    // Diners Club            ^3(?:0[0-5]|[68][0-9])[0-9]{11}$       Diners Club card numbers begin with 300 through 305, 36 or 38. All have 14 digits.

    // Discover               ^6(?:011|5[0-9]{2})[0-9]{12}$          Discover card numbers begin with 6011 or 65. All have 16 digits.
    // JCB                    ^(?:2131|1800|35\d{3})\d{11}$          JCB cards beginning with 2131 or 1800 have 15 digits. JCB cards beginning with 35 have 16 digits.

    private static final Pattern[] CREDIT_CARD_FULL_PATTERNS = {
        Pattern.compile("^4[0-9]{12}(?:[0-9]{3})?$"),
        Pattern.compile("^5[1-5][0-9]{14}$"),
        Pattern.compile("^3[47][0-9]{13}$"),
        Pattern.compile("^3(?:0[0-5]|[68][0-9])[0-9]{11}$"),
        Pattern.compile("^6(?:011|5[0-9]{2})[0-9]{12}$"),
        Pattern.compile("^(?:2131|1800|35\\d{3})\\d{11}$")
    };

    private static final Pattern[] CREDIT_CARD_START_PATTERNS = {
        Pattern.compile("^4"),
        Pattern.compile("^5[1-5]"),
        Pattern.compile("^3[47]"),
        Pattern.compile("^3(?:0[0-5]|[68][0-9])"),
        Pattern.compile("^6(?:011|5[0-9]{2})"),
        Pattern.compile("^(?:2131|1800|35)")
    };

    /**
     * Digit group sizes indexed by card type, in the same order as the pattern arrays. For
     * example, Amex {4, 6, 5} gives "3782 822463 10005".
     */
    private static final int[][] CREDIT_CARD_FORMAT_DIGITS_COUNT = { {4, 4, 4, 4}, {4, 4, 4, 4}, {4, 6, 5}, {4, 6, 4}, {4, 4, 4, 4}, {4, 4, 4, 4}};

    // Digits are separeted based on two factors:
    //
    // 1. How many digits each block contains. For examlpe, Visa numbers always have 4 blocks, and in each blocks are 4 digits.
    // 2. The current type from the start pattern. 
    //
    // The type is obtained from the start pattern and selects the digit count per block.
    // When a block is full, a space is added before the next digit.


    private static int getTypeFromPatterns(final String s, final Pattern[] patterns) {
        // Types are matched on the digits alone, so spaces added by reformat do not affect
        // matching.
        final String inputString = Utils.getOnlyDigits(s);
        int type = CREDIT_CARD_TYPE_UNKNOW;

        if ( inputString != null) {
            // The first matching pattern wins, so the array order sets priority among overlapping
            // prefixes.
            for (int i = 0; i < patterns.length; i++) {
                final Matcher m = patterns[i].matcher(inputString);
                if (m.find()) {
                    type = i;
                    break;
                }
            }
        }

        return type;
    }

    public static int getFullType(final String s) {
        return getTypeFromPatterns(s, CREDIT_CARD_FULL_PATTERNS);
    }

    public static int getStartType(final String s) {
        return getTypeFromPatterns(s, CREDIT_CARD_START_PATTERNS);
    }

    /*
     * isValid checks whether the string contains valid number,
     * using Luhn's algorithm. SUM_DIGITS maps each doubled digit to its digit sum.
     */

    private static final int[] SUM_DIGITS = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

    public static boolean isValid(final String s) {
        // A number must first match a full pattern for its type and length; only then is the Luhn
        // check run.
        final int type = getFullType(s);
        boolean isValid = (type != CREDIT_CARD_TYPE_UNKNOW);

        if (isValid) {
            final StringBuilder sb = new StringBuilder(Utils.getOnlyDigits(s));
            // reverse
            sb.reverse();

            int sum = 0;
            for (int i = 0; i < sb.length(); i++) {
                // Turns the character into its numeric digit value, since '0' is 48.
                int c = Integer.valueOf(sb.charAt(i)) - 48;
                // In the reversed string, every second digit counting from the check digit is
                // doubled, and SUM_DIGITS gives the digit sum of the doubled value, e.g. 7 -> 14
                // -> 5.
                if ((i % 2) != 0) {
                    c = SUM_DIGITS[c];
                }
                sum += c;
            }

            isValid = ((sum % 10) == 0);
        }

        return isValid;
    }

    /**
     * Set while this watcher rewrites the text, so the resulting afterTextChanged call does not
     * reformat again.
     */
    private boolean mSelfChange = false;

    private String reformat(final String s) {
        String reformatedStr = "";
        int digitsCount = 0;
        int typeIndex = 0;

        // Non-digits, including the user's own spaces, are dropped and spaces are rebuilt from the
        // detected type.
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (Character.isDigit(c)) {
                // The type is re-detected from the digits formatted so far; before a prefix is
                // recognised no spaces are added.
                final int type = getStartType(reformatedStr);
                final int[] typeCounts;

                if (type != CREDIT_CARD_TYPE_UNKNOW) {
                    typeCounts = CREDIT_CARD_FORMAT_DIGITS_COUNT[type];
                } else {
                    typeCounts = null;
                }

                if ( typeCounts != null) {
                    // Once the last group size is reached, that size is reused for any extra
                    // digits. For example, 17 Visa digits give a fifth group.
                    if (digitsCount == typeCounts[typeIndex]) {
                        reformatedStr += " ";
                        digitsCount = 0;
                        if (++typeIndex >= typeCounts.length) {
                            typeIndex = typeCounts.length - 1;
                        }
                    }
                }

                reformatedStr += c;
                ++digitsCount;
            }
        }

        return reformatedStr;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (!mSelfChange) {
            final String reformatedString = reformat(s.toString());

            if (reformatedString != null) {
                mSelfChange = true;
                s.replace(0, s.length(), reformatedString, 0, reformatedString.length());
                // Selection always at the end.
                Selection.setSelection(s, s.length());
                mSelfChange = false;
            }
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
}
