package com.renlevik.android.utils;

/**
 * Null-safe emptiness checks for strings. Only null and "" count as empty; whitespace is not
 * trimmed, so " " is not empty.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }
}
