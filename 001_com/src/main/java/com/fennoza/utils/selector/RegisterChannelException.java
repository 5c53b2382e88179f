package com.fennoza.utils.selector;

/**
 * An exception occurred during registerChannel process.
 */
public class RegisterChannelException extends Exception {

    public RegisterChannelException(String msg) {
        super(msg);
    }

    /**
     * Keeps the original exception as the cause when channel registration fails.
     */
    public RegisterChannelException(String msg, Throwable t) {
        super(msg, t);
    }
}
