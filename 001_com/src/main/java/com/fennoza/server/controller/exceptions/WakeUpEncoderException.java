package com.fennoza.server.controller.exceptions;

/**
 * An exception to throw when an encoder fails to awaken from standby mode.
 * This can be instantiated with an optional string error.
 */
public class WakeUpEncoderException extends java.lang.Exception 
{ 
	/** the reason the problem occurred */
	private String m_error="could_not_wake_up_encoder";
	
    /** 
     * Creates a new WakeUpEncoderException 
     * @param error the optional message error
     */
    public WakeUpEncoderException(String error) 
    { 
    	// A null error keeps the default text. getMessage() stays null because nothing is passed
    	// to the superclass.
    	if(error != null)
    	{
        	this.m_error = error;
    	}
    }
    
    /**
     * Returns the error message for this exception.
     * @return the message
     */
    public String getError() 
    {
    	return m_error;
    }
}
