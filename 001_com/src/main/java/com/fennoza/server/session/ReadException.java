package com.fennoza.server.session;

/**
 * Thrown when an error occured while reading from a session's channels.
 */
public class ReadException extends Exception {

	private Session m_session;

	public ReadException(Session session, Throwable t) {
		super(t);
		m_session = session;
	}

	public ReadException(Session session, String message) {
		super(message);
		m_session = session;
	}

	/**
	 * Sets neither a message nor a cause; only the session is recorded.
	 */
	public ReadException(Session source) {
		m_session = source;
	}

	public Session getSession() {
		return m_session;
	}

}
