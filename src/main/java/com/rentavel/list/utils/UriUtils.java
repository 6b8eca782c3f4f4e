/*
 * Builds slash-separated path strings from parts and reads the text after the last dot as an
 * extension.
 */
package com.rentavel.list.utils;

public class UriUtils {
    private static final char SEPARATOR_CHAR = '/';

    /**
     * Inserts one slash only if neither the end of parent nor the start of child already has one,
     * so join("a", "b") and join("a/", "b") both give "a/b", and an empty parent gives "/b".
     */
    public static String join(String parent, String child) {
        final int parentLength = parent.length();

        boolean endsWithSeparator = parentLength > 0
                && parent.charAt(parentLength - 1) == SEPARATOR_CHAR;

        if (!endsWithSeparator) {
            endsWithSeparator = child.length() > 0
                    && child.charAt(0) == SEPARATOR_CHAR;
        }
        
        return (endsWithSeparator) ? String.valueOf(parent) + child : String
                .valueOf(parent) + SEPARATOR_CHAR + child;
    }

    public static String createPath(String firstPath, String... childPath) {
        final StringBuilder builder = new StringBuilder(firstPath);

        for (String segment : childPath) {
            builder.append(SEPARATOR_CHAR);
            builder.append(segment);
        }

        return builder.toString();
    }

    /**
     * Returns null when there is no dot or the dot is the last character; "photo.tar.gz" gives
     * "gz".
     */
    public static String getExtensionName(String url) {
        final int lastMark = url.lastIndexOf(".");

        if (lastMark >= 0 && lastMark + 1 < url.length()) {
            return url.substring(lastMark + 1);
        }

        return null;
    }
}
