package com.fennoza.server.session;

/**
 * Thrown when an error occured while writing to a session's channels.
 */
public class SendException extends Exception {

	/**
	 * Kept so that whoever catches this can tell which session failed.
	 */
	private Session m_session;

	public SendException(Session session, Throwable t) {
		super(t);
		m_session = session;
	}

	public SendException(Session session, String message) {
		super(message);
		m_session = session;
	}

	public Session getSession() {
		return m_session;
	}

}
