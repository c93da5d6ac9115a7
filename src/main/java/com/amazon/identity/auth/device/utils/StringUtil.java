/*
 * Unlike isEmptyOrWhitespace, isEmpty reports false for null, so only a non-null zero-length
 * string counts as empty.
 */
package com.amazon.identity.auth.device.utils;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str != null && str.length() == 0;
    }

    public static boolean isEmptyOrWhitespace(String str) {
        return str == null || str.trim().length() == 0;
    }
}
