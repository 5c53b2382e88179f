package com.fennoza.protocol.highlevel.events;

/**
 * This can be implemented when authentication with incrypt is required.
 */
public interface AuthenticationListener {

	/**
	 * This is called just before authentication is about to take place
	 * (but if a password change is required, the returned result from this method
	 * is discarded).
	 * The user must return the request parameters using the <code>sendAuthResponse</code>
	 * method of the supplied ChannelRequestHandler.
	 */
	void getUsernamePassword();

	/**
	 * The channel can be opened now.
	 * @param success true if the user is authenticated. False otherwise.
	 */
	void authenticated(boolean success);

	/**
	 * Called when a new password should be supplied by the user.
	 */
	void getNewPassword();

}
