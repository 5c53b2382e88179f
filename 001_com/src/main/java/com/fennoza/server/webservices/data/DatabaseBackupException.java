/*
 * Checked exception whose message string is also exposed as a public final field.
 */
package com.fennoza.server.webservices.data;

public class DatabaseBackupException extends Exception
{
    /**
     * Holds the same text as getMessage(), set once in the constructor.
     */
    public final String m_error;
    
    public DatabaseBackupException(String msg)
    {
        super(msg);
        this.m_error = msg;
    }
}
