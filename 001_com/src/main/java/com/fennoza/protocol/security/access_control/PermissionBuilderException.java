/*
 * Checked failure of a permission builder, used for example to wrap a JSON parse error.
 */
package com.fennoza.protocol.security.access_control;

public class PermissionBuilderException extends Exception {
    public PermissionBuilderException() {
    }

    public PermissionBuilderException(Throwable cause) {
        super(cause);
    }
}
