/*
 * Base of the app password exceptions; it carries no message or cause.
 */
package com.fennoza.server.security.auth;

public class AppSpecificPasswordServiceException extends Exception {
}
