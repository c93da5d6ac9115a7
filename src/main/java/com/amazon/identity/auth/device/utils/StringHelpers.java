/*
 * Static string helpers: hex encoding of a string's bytes, first-match regex extraction, joins
 * that pass null through, splitting into arrays, lists or sets, and a comparison that orders null
 * first. splitToSet builds on splitToList, which builds on split.
 */
package com.amazon.identity.auth.device.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringHelpers {
    private StringHelpers() {
    }

    public static String convertToHex(String str) {
        // The bytes are read as one signed big-endian number, so "AB" (0x41 0x42) gives "4142",
        // while a first byte of 0x80 or above gives a leading minus sign.
        return str.isEmpty() ? "" : String.format("%x", new BigInteger(str.getBytes()));
    }

    public static String findMatch(String regex, String input) {
        if (input != null) {
            Matcher matcher = Pattern.compile(regex).matcher(input);
            if (matcher.find()) {
                // If the regex has a capture group, group 1 of the first match is returned,
                // otherwise the whole match; null input or no match gives null.
                return matcher.groupCount() == 0 ? matcher.group() : matcher.group(1);
            }
        }
        return null;
    }

    public static String join(String separator, String[] values) {
        return values == null ? null : join(separator, Arrays.asList(values));
    }

    public static String join(String separator, Collection<String> values) {
        return values == null ? null : TextUtils.join(separator, values);
    }

    public static Set<String> splitToSet(String value, String expression) {
        return new HashSet<>(splitToList(value, expression));
    }

    public static List<String> splitToList(String value, String expression) {
        return Arrays.asList(split(value, expression));
    }

    public static String[] split(String value, String expression) {
        // A null or empty separator gives an empty array, whatever the value holds.
        return TextUtils.isEmpty(expression) ? new String[0] : TextUtils.split(value, expression);
    }

    public static int compareTo(String str1, String str2) {
        if (str1 == null) {
            // Null orders before any string, and two nulls compare equal.
            return str2 != null ? -1 : 0;
        }
        if (str2 == null) {
            return 1;
        }
        return str1.compareTo(str2);
    }
}
