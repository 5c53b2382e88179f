/*
 * Equality and the hash both rest on the identity of the source session, not on its equals. A hash
 * set or map therefore holds at most one of these events per session.
 */
package com.fennoza.server.session;

import java.util.EventObject;

/**
 * An event that a session has data waiting to be read. Two events for the same session are equal,
 * so a controller can see that one is already queued.
 */
public class PendingReadsEvent extends EventObject {

	/**
	 * The constructor for this class
	 * 
	 * @param source
	 *            The session with pending reads
	 */
	public PendingReadsEvent(Session source) {
		super(source);
	}

	public Session getSession() {
		return (Session) getSource();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PendingReadsEvent && ((PendingReadsEvent) o).getSource() == getSource();
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(getSource());
	}
}
