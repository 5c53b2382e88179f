/*
 * Checked exception with no fields or message.
 */
package com.fennoza.server.controller;

public class ServerFullException extends Exception {
}
