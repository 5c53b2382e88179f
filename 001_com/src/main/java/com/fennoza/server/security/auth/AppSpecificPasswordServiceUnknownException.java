/*
 * Thrown when the app password ID given for an update has no stored record.
 */
package com.fennoza.server.security.auth;

public class AppSpecificPasswordServiceUnknownException extends AppSpecificPasswordServiceException {
}
