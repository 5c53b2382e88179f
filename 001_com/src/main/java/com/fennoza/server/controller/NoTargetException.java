/*
 * Checked exception that can be created with or without a message text.
 */
package com.fennoza.server.controller;

public class NoTargetException extends Exception {
    public NoTargetException() {
        super();
    }

    public NoTargetException(String msg) {
        super(msg);
    }
}
