/*
 * Checked exception that keeps its message text in a separate field, which getError returns
 * unchanged.
 */
package com.fennoza.server.controller;

public class ArchiveBookmarkHandlerException extends Exception {
    private final String error;

    public ArchiveBookmarkHandlerException(String error) {
        super(error);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
