/*
 * Holds the timeout and protocol version numbers shared by the command executors; the class cannot
 * be instantiated.
 */
package com.fennoza.server.webservices.commands;

public class CommandConstants {
    protected static final long RESPONSE_TIMEOUT = 5000;
    protected static final int V_201             = 201;
    protected static final int V_300             = 300;

    private CommandConstants() {
    }
}
