/*
 * Checked failure raised for blank input, validation or order failure, and wrapping library, I/O
 * and crypto errors.
 */
package com.fennoza.server.acme;

/**
 * A certificate could not be obtained from the ACME authority.
 */
public class AcmeException extends Exception
{
    public AcmeException(String message)
    {
        super(message);
    }

    public AcmeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
