package com.fennoza.server.data;

// Thrown when a principal with the given name already exists
public class ExistingPrincipalException extends Exception 
{
	/**
	 * Holds the name that already exists. The exception message itself stays null because super()
	 * gets no arguments.
	 */
	public String principalName;

	public ExistingPrincipalException(String name)
	{
		super();

		principalName = name;
	}
}
