package com.fennoza.server.data;

/**
 * Exception used to indicate a message  is received to change a built-in role
 */
public class BuiltInRoleException extends Exception
{
    /**
     * Creates an exception with a message.
     * @param message a descriptive message.
     */
    public BuiltInRoleException(String message)
    {
        // Checked exception, so callers must catch or declare it.
        super(message);
    }
}
