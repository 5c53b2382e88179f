package com.fennoza.server.controller.exceptions;

/**
 * This is thrown when an error occurs when processing a system command.
 */
public class SystemEventProcessException extends java.lang.Exception 
{
    public SystemEventProcessException(final String str)
    {
        super(str);
    }
    
    /**
     * Keeps the underlying cause so that its stack trace is reported with this one.
     */
    public SystemEventProcessException(final String str, Throwable cause)
    {
        super(str, cause);
    }
}
