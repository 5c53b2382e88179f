/*
 * A checked exception whose two constructors let a utility failure keep its underlying cause.
 */
package com.fennoza.utils;

/**
 * Raised by the utility classes, for example when a bit stream is read past its end.
 */
public class UtilsException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UtilsException(String message)
    {
        super(message);
    }

    public UtilsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
