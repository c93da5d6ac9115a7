/*
 * Checks the credit card text watcher's brand detection, its grouping of digits as they are typed,
 * and its Luhn check. Both tests use each row of CARDS: the row index is compared with the type
 * returned for the number, and typed() replays the digits one keystroke at a time through the
 * watcher so the grouped text can be compared.
 */
package com.amazon.tv.view.inputmethod;

import static com.amazon.tv.view.inputmethod.CreditCardFormattingTextWatcher.getFullType;
import static com.amazon.tv.view.inputmethod.CreditCardFormattingTextWatcher.getStartType;
import static com.amazon.tv.view.inputmethod.CreditCardFormattingTextWatcher.isValid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditCardFormattingTextWatcherTest {

    // One valid number of each brand, in the order of the CREDIT_CARD_TYPE_ constants, and how
    // it is grouped as typed.
    private static final String[][] CARDS = {
        {"4111111111111111", "4111 1111 1111 1111"},
        {"5555555555554444", "5555 5555 5555 4444"},
        {"378282246310005", "3782 822463 10005"},
        {"30569309025904", "3056 930902 5904"},
        {"6011111111111117", "6011 1111 1111 1117"},
        {"3530111333300000", "3530 1113 3330 0000"},
    };

    /**
     * Calls afterTextChanged after every appended digit, so the watcher reformats a growing text
     * as it would under a keyboard; the returned string includes any separators it inserted.
     */
    private static String typed(String digits) {
        CreditCardFormattingTextWatcher watcher = new CreditCardFormattingTextWatcher();
        Editable text = new SpannableStringBuilder();
        for (char digit : digits.toCharArray()) {
            text.append(digit);
            watcher.afterTextChanged(text);
        }
        return text.toString();
    }

    @Test
    public void brandIsFoundFromTheFirstDigitsAndGroupsTheNumber() {
        for (int type = 0; type < CARDS.length; type++) {
            assertEquals(CARDS[type][0], type, getFullType(CARDS[type][0]));
            // Only the first four digits are given, so the brand must already be known from the
            // prefix.
            assertEquals(CARDS[type][0], type, getStartType(CARDS[type][0].substring(0, 4)));
            assertEquals(CARDS[type][1], typed(CARDS[type][0]));
        }
        assertEquals(CreditCardFormattingTextWatcher.CREDIT_CARD_TYPE_UNKNOW, getStartType("9"));
        // Digits of an unknown brand are left ungrouped.
        assertEquals("9999999", typed("9999999"));
        // A number one digit short of its brand's length has no full type.
        assertEquals(CreditCardFormattingTextWatcher.CREDIT_CARD_TYPE_UNKNOW,
                getFullType("411111111111111"));
    }

    @Test
    public void luhnCheckAcceptsOnlyWholeNumbersOfAKnownBrand() {
        for (String[] card : CARDS) {
            assertTrue(card[0], isValid(card[0]));
            // The grouped form must pass as well, so the spaces do not count against the check.
            assertTrue(card[1], isValid(card[1]));
        }
        // Worked example: in 4111111111111111 the doubled digits are the leading 4 (8) and seven
        // 1s (14), and the others are eight 1s (8), for a sum of 30; a last digit of 2 makes 31,
        // which is not a multiple of 10.
        assertFalse(isValid("4111111111111112"));
        assertFalse(isValid("5555555555554443"));
        // Passes Luhn, but no brand starts with 9.
        assertFalse(isValid("9111111111111110"));
        // Empty input is rejected.
        assertFalse(isValid(""));
    }
}
