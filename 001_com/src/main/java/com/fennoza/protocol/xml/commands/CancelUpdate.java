/*
 * Reuses ApplyUpdate's message handling and changes only the command name and purpose text.
 */
package com.fennoza.protocol.xml.commands;

public class CancelUpdate extends ApplyUpdate
{
	public String getCommandName()
	{
		return "cancel_update";
    }
	
    public String getMessagePurpose()
    {
         return "Cancelling a pending Remote Update";
    }
}
