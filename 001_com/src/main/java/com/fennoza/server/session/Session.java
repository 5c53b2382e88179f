package com.fennoza.server.session;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.security.crypto.evbasiccrypto.Algorithm;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVBasicSecurityAssosiation;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorInterface;

import java.nio.channels.SelectableChannel;
import java.util.Optional;
import java.util.UUID;

/**
 * Class representing the base session between client and server.
 */
public abstract class Session {

	/**
	 * Type of of a session connection, ie Control, VideoSender, VideoReceiver, DataChannel or no type.
	 */
	public enum Type {
		/** Control */
		CONTROL,
		/** Sender */
		VIDEO_SENDER,
		/** Receiver */
		VIDEO_RECVR,
		/** Data Channel */
		DATA_CHANNEL,
		/** No type */
		NO_TYPE;
	}

	// Session states
	/** Disconnected state for session */
	public static final int DISCONNECTED_STATE = 1;
	/** OK state for session */
	public static final int OK_STATE = 2;
	/** Error state for session */
	public static final int ERROR_STATE = 3;
	/** Unauthenticated state for session */
	public static final int UNAUTHENTICATED_STATE = 4;
	/** Hung up state for session */
	public static final int HUNG_UP_STATE = 5;
	/** Registered state for session */
	public static final int REGISTERED_STATE = 6;
	/** Update authenticated password state for session */
	public static final int AUTH_PASSWORD_UPDATE_STATE = 7;
	/** Inactive state for session */
	public static final int INACTIVE_STATE = 8;


	private int m_state;
	protected long m_connected_time;

	protected SessionController m_session_ctrl = null;

	protected boolean m_auth_completed = false;

	protected long bytesRead = 0;

	protected long bytesWritten = 0;

	/** Stores the principal id for permissions checking */
	protected RBACPrincipal m_principal = null;

	public Session() {
		// Every new session starts in REGISTERED_STATE, and the connected time is taken at
		// construction.
		m_state = REGISTERED_STATE;
		m_connected_time = System.currentTimeMillis();
	}

	public void setSessionController(SessionController ctrl) {
		m_session_ctrl = ctrl;
	}

	/**
	 * Returns the Type would indicates the type of the session, ie. Control, VideoSender, VideoReceiver, or
	 * DataChannel
	 * 
	 * @return The type of the session
	 */
	public abstract Type getSessionType();

	/**
	 * Converts a Type to a human readable string
	 * 
	 * @param type
	 *            The session type to convert
	 * @return A human readable string representing the type
	 */
	public static String sessionToString(Type type) {
		switch (type)
		{
		case CONTROL:
			return "Control";
		case VIDEO_SENDER:
			return "VideoSender";
		case VIDEO_RECVR:
			return "VideoReceiver";
		case DATA_CHANNEL:
			return "DataChannel";
		}
		// NO_TYPE maps to an empty string. A null type throws NullPointerException from the
		// switch.
		return "";
	}

	/**
	 * Gets the state of this session.
	 * 
	 * @return The state of this session
	 */
	public int getState() {
		return m_state;
	}

	/**
	 * Sets the state of this session.
	 * 
	 * @param state
	 *            The new state of this session
	 */
	public void setState(int state) {
		// The value is not checked against the state constants.
		Slf4jLoggerManager.getSystemLogger().debug("Set Session State to: " + stateToString(state));
		m_state = state;
	}

	/**
	 * Returns the connected time in seconds for the session
	 * 
	 * @return The number of seconds from the sessions connection
	 */
	public int getConnectedTime() {
		// Whole seconds, truncated: 2,999 ms since connecting gives 2.
		return (int) ((System.currentTimeMillis() - m_connected_time) / 1000);
	}

	/**
	 * @return the bytesRead
	 */
	public long getBytesRead() {
		return bytesRead;
	}

	/**
	 * @return the bytesWritten
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}

	/**
	 * Converts a State integer to a human readable string
	 * 
	 * @param state
	 *            The state to convert
	 * @return A human readable String reperesenting the state
	 */
	public static String stateToString(int state) {
		switch (state)
		{
		case DISCONNECTED_STATE:
			return "disconnected";
		case OK_STATE:
			return "ok";
		case ERROR_STATE:
			return "error";
		case UNAUTHENTICATED_STATE:
			return "unauthenticated";
		case HUNG_UP_STATE:
			return "hung_up";
		}
		// Only states 1 to 5 have names. REGISTERED, AUTH_PASSWORD_UPDATE, INACTIVE and unknown
		// values give an empty string, also in the debug line in setState.
		return "";

	}

	/**
	 * Returns the ID of this session
	 * 
	 * @return The ID of this session
	 */
	public abstract ID getID();

	/**
	 * Repairs this session from the given session
	 * 
	 * @param session
	 *            The session to repair from
	 */
	public abstract void repairSession(Session session);

	/**
	 * @return {@link CryptoManager} for this session (may be null)
	 */
	public abstract CryptoManager getCryptoManager();

	public abstract void closeSession();

	public abstract boolean doWrite(SelectableChannel channel) throws SendException;

	public abstract void doRead(SelectableChannel channel) throws ReadException;

	public abstract void registerChannels(SelectorInterface selector) throws RegisterChannelException;

	public abstract void removeChannels(SelectorInterface selector);

	public abstract void setTimerTaskListener(EventTimerTaskListener listener);

	public RBACPrincipal getPrincipal() {
		return m_principal;
	}

	public String getPrincipalName() {
		if (m_principal == null) {
			// Placeholder used until setPrincipal supplies a principal.
			return "(unknown)";
		}
		return m_principal.getName();
	}

	public Optional<UUID> getPrincipalID() {
		// Empty both when no principal is set and when the principal has no UUID.
		return Optional.ofNullable(m_principal == null ? null : m_principal.getUuid());
	}

	/**
	 * Set the principal when authenticated
	 */
	public void setPrincipal(RBACPrincipal principal) {
		this.m_principal = principal;
	}

	/**
	 * @return The friendly name of the active security association, or "None"
	 */
	public String getEncryption() {
		// Subclasses may return null here, and VideoReceiver always does, so the result is then
		// "None".
		if (getCryptoManager() != null && getCryptoManager().getActiveSA() != null) {
			return getCryptoManager().getActiveSA().getFriendlyName();
		}
		return "None";
	}

	/**
	 * @return The crypto algorithm being used between client and server if any, else <code>null</code>
	 */
	public Algorithm getCryptoAlgorithim() {
		CryptoManager cm = getCryptoManager();
		if (cm != null)
		{
			SecurityAssociation sa = cm.getActiveSA();
			if (sa != null)
			{
				Class<?> saClass = sa.getClass();
				// Only an EVBasicSecurityAssosiation exposes an algorithm. Any other association
				// type yields null.
				if (EVBasicSecurityAssosiation.class.isAssignableFrom(saClass))
				{
					return ((EVBasicSecurityAssosiation) sa).getAlgorithm();
				}
			}
		}

		return null;
	}

}
