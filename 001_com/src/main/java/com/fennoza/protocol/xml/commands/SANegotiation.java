/*
 * Supplies the command name and a parameter prefix of "san-" to the behaviour inherited from
 * EncryptionCommand.
 */
package com.fennoza.protocol.xml.commands;

public class SANegotiation extends EncryptionCommand
{
	public SANegotiation()
	{
	}

	@Override
	public String getMessagePurpose()
	{
		return "Setting up encryption parameters";
	}

	@Override
	public String getCommandName()
	{
		return "s_a_negotiation";
	}	
	
	@Override
	protected String getParameterPrefix()
	{
		return "san-";
	}
}
