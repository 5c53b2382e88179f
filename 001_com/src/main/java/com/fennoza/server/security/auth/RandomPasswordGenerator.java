/*
 * Static utility that cannot be instantiated; all calls share one SecureRandom.
 */
package com.fennoza.server.security.auth;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Generates the passwords the server issues itself (app-specific and device passwords): 16
 * letters and digits from a SecureRandom.
 */
public final class RandomPasswordGenerator {
    private static final int LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomPasswordGenerator() {
    }

    public static String generate() {
        // Both 0 bounds make the library draw from the span between space and 'z', and the two
        // true flags keep only letters and digits. Each character is therefore one of 62, giving
        // about 95 bits for 16 characters.
        return RandomStringUtils.random(LENGTH, 0, 0, true, true, null, RANDOM);
    }
}
