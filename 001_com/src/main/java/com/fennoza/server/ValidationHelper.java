/*
 * Static guards that stop at the first failing check, with a message such as "port must be set".
 */
package com.fennoza.server;

/**
 * Argument checks that name the offending field in the IllegalArgumentException they raise.
 */
public final class ValidationHelper {
    private ValidationHelper() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must be set");
        }
    }

    public static void notEmpty(String value, String name) {
        // Whitespace-only text counts as empty, so "  " fails just as null does.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }
}
