/*
 * A subclass of the service exception, carrying no extra state or message.
 */
package com.fennoza.server.security.auth;

public class AppSpecificPasswordSecurityException extends AppSpecificPasswordServiceException {
}
