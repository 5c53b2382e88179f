/*
 * Unchecked error raised by the settings service. The three string constants are passed as the
 * message, so callers can tell an existing record, a missing record and a version clash apart.
 */
package com.fennoza.server.application;

public class UserAppSettingsServiceException
        extends RuntimeException {

    public static final String SETTINGS_EXIST = "settings_exist";
    public static final String SETTINGS_DONT_EXIST = "settings_dont_exist";
    public static final String INCORRECT_VERSION = "incorrect_version";

    public UserAppSettingsServiceException() {
    }

    public UserAppSettingsServiceException(final Throwable cause) {
        super(cause);
    }

    public UserAppSettingsServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }


}
