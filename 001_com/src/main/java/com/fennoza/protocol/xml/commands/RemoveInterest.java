/*
 * Sends and reads the same encoder and event lists as RegisterInterest under the remove_interest
 * command name. Only the name and the purpose text differ.
 */
package com.fennoza.protocol.xml.commands;

public class RemoveInterest extends RegisterInterest {
	
	public RemoveInterest() {
		reset();
	}

	/**
	 * @see com.fennoza.protocol.xml.commands.Command#getMessagePurpose()
	 */
	@Override
	public String getMessagePurpose() {
		return "Removing interest from Encoder status events.";
	}

	/**
	 * @see com.fennoza.protocol.xml.commands.Command#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "remove_interest";
	}

}
