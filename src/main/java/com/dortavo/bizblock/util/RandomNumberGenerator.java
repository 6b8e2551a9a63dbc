package com.dortavo.bizblock.util;

import java.security.SecureRandom;

/**
 * Random strings for record ids, serial numbers and codes.
 */
public final class RandomNumberGenerator {

    private static final String UPPER_CASE_ALPHANUMERICS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String MIXED_CASE_ALPHANUMERICS = UPPER_CASE_ALPHANUMERICS + "abcdefghijklmnopqrstuvwxyz";

    /**
     * SecureRandom supports concurrent use, so one instance serves all calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomNumberGenerator() {
    }

    /**
     * Digits and upper-case letters only, e.g. "Q7K2M9XA0C" for a length of 10.
     */
    public static String generateRandomAlphanumericCharacters(int length) {
        return generateRandomAlphanumericCharacters(length, false);
    }

    /**
     * With mixedCase, lower-case letters are drawn too, e.g. "a1B2c3D4e5"; without it, digits and
     * upper-case letters only.
     */
    public static String generateRandomAlphanumericCharacters(int length, boolean mixedCase) {
        // Each character is drawn from 36 symbols, or 62 with mixedCase; 10 characters give 36^10
        // or 62^10 possible strings.
        String characters = mixedCase ? MIXED_CASE_ALPHANUMERICS : UPPER_CASE_ALPHANUMERICS;
        StringBuilder sb = new StringBuilder(length);
        // Length 0 gives ""; a negative length throws NegativeArraySizeException from the
        // StringBuilder capacity.
        for (int i = 0; i < length; i++) {
            sb.append(characters.charAt(RANDOM.nextInt(characters.length())));
        }
        return sb.toString();
    }
}
