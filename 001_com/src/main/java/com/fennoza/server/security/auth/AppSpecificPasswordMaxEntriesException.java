/*
 * Thrown when a principal already holds the maximum number of app passwords.
 */
package com.fennoza.server.security.auth;

public class AppSpecificPasswordMaxEntriesException extends AppSpecificPasswordServiceException {
}
