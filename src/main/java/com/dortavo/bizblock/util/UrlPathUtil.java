package com.dortavo.bizblock.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds URL paths from values that may include spaces or symbols. */
public final class UrlPathUtil {

    private UrlPathUtil() {
    }

    /** Appends one encoded path segment so that reserved characters remain data, not URL syntax. */
    public static String appendPathSegment(final String baseUrl, final String pathSegment) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("A base URL is required.");
        }
        if (pathSegment == null) {
            throw new IllegalArgumentException("A URL path segment is required.");
        }
        // URLEncoder turns spaces into '+', which a path keeps as a literal plus; a real '+' is
        // already %2B, so "a b+c" becomes "a%20b%2Bc".
        final String encodedSegment = URLEncoder.encode(pathSegment, StandardCharsets.UTF_8)
                .replace("+", "%20");
        // Adds a slash only when the base lacks one.
        return baseUrl + (baseUrl.endsWith("/") ? "" : "/") + encodedSegment;
    }
}
