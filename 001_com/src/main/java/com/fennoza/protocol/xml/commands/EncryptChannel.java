package com.fennoza.protocol.xml.commands;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Enables encryption on a channel.
 * Carries the public keys as a parameter.
 */

public class EncryptChannel extends EncryptionCommand {
	/**
	 * XML tag for public keys
	 */
	public static final String PUBLIC_KEYS = "public_keys";

	/**
	 * Constructor.
	 */
	public EncryptChannel() {
		super();
	}

	/**
	 * Retrieves the purpose of the message to be used in error responses.
	 * This should be a short phrase beginning with a capital letter.
	 *
	 * @return Short sentence describing the purpose of the message.
	 */
	public String getMessagePurpose() {
		return "Enabling encryption on channel";
	}

	/**
	 * Retrieves a string representation of the command.
	 *
	 * @return Command that identifies the actual command name.
	 */
	public String getCommandName() {
		return "encrypt_channel";
	}

	protected String getParameterPrefix() {
		return "encrypt_channel-";
	}

	public void setPublicKeys(String publicKeys) throws JsonProcessingException{

		// Stored under the bare key. addParams writes it as "encrypt_channel-public_keys", and
		// parsing strips the prefix back to "public_keys". A second call replaces the earlier
		// keys.
		addParam(PUBLIC_KEYS, publicKeys);

	}
}
