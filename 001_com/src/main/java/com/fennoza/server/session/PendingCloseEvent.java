package com.fennoza.server.session;

import java.util.EventObject;

/**
 * An event that a session is pending close.
 */
public class PendingCloseEvent extends EventObject {

	/**
	 * The constructor for this class
	 * 
	 * @param source
	 *            The session pending close
	 */
	public PendingCloseEvent(Session source) {
		super(source);
	}

	public Session getSession() {
		// The cast holds because the only constructor takes a Session.
		return (Session) getSource();
	}
}
