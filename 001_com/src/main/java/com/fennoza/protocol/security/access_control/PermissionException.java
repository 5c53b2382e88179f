/*
 * Checked exception for permission failures, with an optional message and an optional cause.
 */
package com.fennoza.protocol.security.access_control;

public class PermissionException extends Exception {
    public PermissionException() {}

    public PermissionException(String name) {
        super(name);
    }

    public PermissionException(String name, Throwable e) {
        super(name, e);
    }
}
