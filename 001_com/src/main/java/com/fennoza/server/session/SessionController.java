package com.fennoza.server.session;

/**
 * Callback through which sessions report ready data and ask to be closed later rather than at
 * once.
 */
public interface SessionController {

	public abstract void dataReady(Session sess);

	/**
	 * Sets a request to close this session at some point in the future
	 * 
	 * @param sess
	 *            The session to close
	 */
	public abstract void requestClose(Session sess);

}
