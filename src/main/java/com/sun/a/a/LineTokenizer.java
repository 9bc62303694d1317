package com.sun.a.a;

/**
 * Splits one mime.types line into tokens: "=" is a token of its own, a double-quoted value is
 * one token without its quotes, and any other run of characters up to a space or "=" is one.
 */
final class LineTokenizer {

    private final String line;
    private int index = 0;

    LineTokenizer(final String line) {
        this.line = line;
    }

    /** Whether another token follows. */
    boolean hasMoreTokens() {
        while (index < line.length() && Character.isWhitespace(line.charAt(index))) {
            index++;
        }
        return index < line.length();
    }

    /** The next token; call hasMoreTokens() first. */
    String nextToken() {
        hasMoreTokens();
        int start = index;
        char c = line.charAt(index);
        if (c == '=') {
            index++;
            return "=";
        }
        if (c == '"') {
            int end = line.indexOf('"', start + 1);
            index = end < 0 ? line.length() : end + 1;
            return line.substring(start + 1, end < 0 ? line.length() : end);
        }
        while (index < line.length() && line.charAt(index) != '='
                && !Character.isWhitespace(line.charAt(index))) {
            index++;
        }
        return line.substring(start, index);
    }
}
