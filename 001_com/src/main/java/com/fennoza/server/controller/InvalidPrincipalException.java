/*
 * Checked exception with no fields, message constructor or behaviour of its own.
 */
package com.fennoza.server.controller;

public class InvalidPrincipalException extends Exception {

}
