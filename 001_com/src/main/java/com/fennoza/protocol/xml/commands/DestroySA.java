package com.fennoza.protocol.xml.commands;

/**
 * Class to destroy an SA (Security Association).
 * This class contains a HashMap containing all parameters specific to
 * the particular encryption method in use.
 */

public class DestroySA extends EncryptionCommand {
	/**
	 * Constructor.
	 */
	public DestroySA() {
		super();
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 *
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return "";
	}

	/**
	 * Retrieves a string representation of the command.
	 *
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "destroy_s_a";
	}

	protected String getParameterPrefix() {
		// Prepended to every m_params key on output and stripped on input; for example, key "x"
		// travels as "destroy_s_a-x".
		return "destroy_s_a-";
	}
}
