/*
 * Signals that the underlying SQL operation failed.
 */
package com.fennoza.server.security.auth;

public class AppSpecificPasswordServiceDatabaseException extends AppSpecificPasswordServiceException {
}
