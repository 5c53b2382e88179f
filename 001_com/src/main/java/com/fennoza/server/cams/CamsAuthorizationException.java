/*
 * Unchecked exception that takes a message only. The two constants hold the standard texts for
 * being refused a stream view or alarm-rule changes, and the constructor is package-private.
 */
package com.fennoza.server.cams;

public class CamsAuthorizationException extends RuntimeException {

    public static final String NO_PERMISSION_TO_VIEW_STREAM = "User does not have permission to view the stream.";
    public static final String NO_PERMISSION_TO_MODIFY_ALARM_RULES = "User does not have permission to modify the alarm rules for this encoder.";

    CamsAuthorizationException(String message) {
        super(message);
    }

}
