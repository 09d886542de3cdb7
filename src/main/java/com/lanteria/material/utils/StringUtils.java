package com.lanteria.material.utils;

/**
 * Small text helpers.
 */
public class StringUtils {

    /** The text with its first letter in upper case and the rest unchanged: "centro" gives "Centro". */
    public static String firstLetterCapital(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int first = text.codePointAt(0);
        return new StringBuilder().appendCodePoint(Character.toUpperCase(first))
                .append(text.substring(Character.charCount(first))).toString();
    }
}
