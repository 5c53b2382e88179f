package com.fennoza.server.session;

import com.fennoza.protocol.Protocol;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Returned when a session is created, this is a handle the client can use to modify or send data to/from that session
 */
public class SessionToken extends ID {

	protected ConnectionID m_cid = null;
	protected Session.Type m_type;
	protected Protocol m_protocol;
	/**
	 * Whether this is a secure session
	 */
	protected boolean m_secure;
	protected boolean m_secured;
	protected int m_port;
	protected String m_multicast_group;

	protected SocketAddress m_remote_addr = null;

	/**
	 * Random IDs handed out by getNewID, shared by all tokens. getNewID locks on this set while
	 * drawing.
	 */
	protected static Set<Integer> s_inuse_ids = null;
	static {
		s_inuse_ids = new HashSet<Integer>();
	}

	/**
	 * Setter for whether or not this is a secure channel
	 * 
	 * @param b
	 *            The flag to set, true if it is secure, false otherwise
	 */
	public void setSecure(boolean b) {
		m_secure = b;
	}

	/**
	 * Constructor to make a token for this connection
	 * 
	 * @param cid
	 *            The connection this is assigned to use
	 * @param type
	 *            The type of this session, ie Control, VideoSender, etc..
	 * @param prot
	 *            The protocol that this is using
	 */
	public SessionToken(ConnectionID cid, Session.Type type, Protocol prot) {
		// Port defaults to 0.
		this(cid, type, prot, 0);
	}

	/**
	 * Constructor to make a token for this connection
	 * 
	 * @param idNumber
	 *            Not used
	 * @param cid
	 *            The connection this is assigned to use
	 * @param type
	 *            The type of this session, ie Control, VideoSender, etc..
	 * @param prot
	 *            The protocol that this is using
	 */
	public SessionToken(int idNumber, ConnectionID cid, Session.Type type, Protocol prot) {
		// idNumber is ignored. The ID comes from cid, or from getNewID when cid is null.
		this(cid, type, prot, 0);
	}

	/**
	 * Constructor to make a token for this connection, specifying port
	 * 
	 * @param cid
	 *            The connection this is assigned to use
	 * @param type
	 *            The type of this session, ie Control, VideoSender, etc..
	 * @param prot
	 *            The protocol that this is using
	 * @param port
	 *            The port to use for this token
	 */
	public SessionToken(ConnectionID cid, Session.Type type, Protocol prot, int port) {
		m_cid = cid;
		// With a ConnectionID the token reuses its number and name. Without one it draws a fresh
		// random ID and has no name.
		m_id = m_cid != null ? m_cid.getIDNumber() : getNewID();
		m_name = m_cid != null ? m_cid.getName() : null;
		m_type = type;
		m_protocol = prot;
		m_port = port;
		m_secured = false;
	}

	/**
	 * Constructor to make a token for this connection, specifying port
	 * 
	 * @param cid
	 *            The connection this is assigned to use
	 * @param type
	 *            The type of this session, ie Control, VideoSender, etc..
	 * @param prot
	 *            The protocol that this is using
	 * @param group
	 *            The group to send to, maybe null
	 * @param port
	 *            The port to use for this token
	 */
	public SessionToken(ConnectionID cid, Session.Type type, Protocol prot, String group, int port) {
		// Same ID and name rule as the four-argument constructor, plus an optional multicast
		// group.
		m_id = cid != null ? cid.getIDNumber() : getNewID();
		m_name = cid != null ? cid.getName() : null;
		m_type = type;
		m_protocol = prot;
		m_multicast_group = group;
		m_port = port;
		m_secured = false;
		m_cid = cid;
	}

	/**
	 * Gets the type of this SessionToken, ie Control, VideoSender, etc..
	 * 
	 * @return The type
	 */
	public Session.Type getType() {
		return m_type;
	}

	/**
	 * Gets the protocol of this connection
	 * 
	 * @return The protocol used
	 */
	public Protocol getProtocol() {
		return m_protocol;
	}

	/**
	 * Gets the owner of this SessionToken
	 * 
	 * @return The owner control id
	 */
	public ControlID getOwner() {
		// Needs a ConnectionID. A token built with a null cid throws NullPointerException here.
		return m_cid.getClient();
	}

	/**
	 * Gets the port that this connection uses
	 * 
	 * @return The port
	 */
	public int getPort() {
		return m_port;
	}

	/**
	 * Sets the port that this connection uses
	 * 
	 * @param port
	 *            The port to use
	 */
	public void setPort(int port) {
		m_port = port;
	}

	/**
	 * Gets the mulicast group of this session
	 * 
	 * @return The mulicast group to use
	 */
	public String getMulticastGroup() {
		return m_multicast_group;
	}

	/**
	 * Sets the multicast group of this session
	 * 
	 * @param group
	 *            The group to send to
	 */
	public void setMulticastGroup(String group) {
		m_multicast_group = group;
	}

	@Override
	public String toString() {
		return "(SessionToken: cid - " + m_cid + " id - " + m_id + " type - " + Session.sessionToString(m_type) + ")";
	}

	private boolean m_released = false;

	@Override
	public void release() {
		// Returns the number to the pool so getNewID may hand it out again, and marks the token so
		// finalize skips it.
		super.release();
		synchronized (s_inuse_ids) {
			s_inuse_ids.remove(m_id);
		}
		m_released = true;
		m_id = -1;
	}

	protected static int getNewID() {
		int ids_generated = 0;

		synchronized (s_inuse_ids) {
			// Seeded with the current time. Draws lie in 0 to Integer.MAX_VALUE - 1.
			Random gen = new Random(System.currentTimeMillis());

			// Gives up with IllegalStateException after 1000 draws that all hit IDs already in
			// use.
			while (ids_generated < 1000) {
				ids_generated++;
				Integer i = gen.nextInt(Integer.MAX_VALUE);

				if (!s_inuse_ids.contains(i)) {
					s_inuse_ids.add(i);
					return i;
				}
			}
		}
		throw new IllegalStateException("Could not allocate a new ID, in-use size = " + s_inuse_ids.size());

	}

	@Override
	protected void finalize() {
		// A token that was never released still frees its ID, with a warning, if the garbage
		// collector finalizes it.
		if (!m_released) {
			Slf4jLoggerManager.getSystemLogger().warn("SessionToken has not been released: {} {}", getName(), Session.sessionToString(getType()));
			release();
		}
	}

	public void setSecured(boolean secured) {
		m_secured = secured;
	}

	/**
	 * Reports m_secured, set by setSecured. m_secure, set by setSecure, is not read here.
	 */
	public boolean isSecure() {
		return m_secured;
	}

	/**
	 * @return {@link ConnectionID} of this session
	 */
	public ConnectionID getConnectionID() {
		return m_cid;
	}

	/**
	 * @return Remote connection address
	 */
	public SocketAddress getRemoteAddress() {
		return m_remote_addr;
	}

	public void setRemoteAddress(SocketAddress remote_addr) {
		m_remote_addr = remote_addr;
	}

}
