package com.dortavo.bizblock.util;

import java.util.regex.Pattern;

/**
 * Checks on numbers typed into text fields. Plain decimal notation only: "12", "-3.5", ".5" pass;
 * "1e3", "NaN", "Infinity", "1,000" and blank text do not.
 */
public final class NumberUtils {

    /**
     * Matches the whole trimmed text: "5." passes with an empty fraction.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");

    private NumberUtils() {
    }

    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text.trim()).matches();
    }

    public static boolean isInteger(String text) {
        // No range check is made: "99999999999" passes though it exceeds the int range.
        return text != null && INTEGER.matcher(text.trim()).matches();
    }

    /**
     * True for a number below zero; "-0" and text that is not a number give false.
     */
    public static boolean isNegative(String text) {
        return isNumber(text) && Double.parseDouble(text.trim()) < 0;
    }
}
