/*
 * Unchecked exception for protocol read and build failures; its three constructors only pass a
 * message, a cause or both to RuntimeException and add no state of their own.
 */
package com.fennoza.protocol.xml;

/**
 * Raised when protocol text cannot be read or a unit cannot be built from it. Unchecked, as many
 * callers pass it on without declaring it.
 */
public class ParseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ParseException( String message )
    {
        super( message );
    }

    public ParseException( Throwable cause )
    {
        super( cause );
    }

    public ParseException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
