/*
 * Serializable snapshot of a control session as seen across the cluster, recording the owning
 * server UUID and the session's name, principal, id, role, security, auth and licence state. Every
 * field is final. The ControlSession constructor copies everything out of a live session, while
 * the lighter constructors fill only names and server and leave the rest at false, zero, empty or
 * null. Identity is the pair of server and session name, which balancing code relies on when it
 * removes one list of sessions from another.
 */
package com.fennoza.server.cluster;

import com.fennoza.protocol.security.crypto.evbasiccrypto.Algorithm;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.protocol.id.ControlID;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class Session implements Serializable
{

	public final UUID server;
	public final String sessionName;
	public final String principalName;
	public final int sessionId;
	public final boolean secure;
	public final String role;
	public final ControlID controlId;
	public final boolean authenticated;
	public final boolean licenced;
	public final Algorithm encryptionAlgorithm;
	public final String minServerVersion;
	public final UUID webSessionId;
	// Textual form of the control session state
	public final String state;

	/**
	 * Server-only form with an empty name and principal, so all such instances for one server are
	 * equal to each other.
	 */
	protected Session(UUID server, boolean authenticated)
	{
		this.server = server;
		this.sessionName = "";
		this.principalName = "";
		this.sessionId = 0;
		this.role = null;
		this.secure = false;
		this.controlId = null;
		this.authenticated = authenticated;
		this.licenced = false;
		this.encryptionAlgorithm = null;
		this.minServerVersion = null;
		this.webSessionId = null;
		this.state = null;
	}

	/**
	 * Leaves server null, so this session equals only sessions of the same name whose server is
	 * also null.
	 */
	public Session(String sessionName, String principalName)
	{
		this.server = null;
		this.sessionName = sessionName;
		this.principalName = principalName;
		this.sessionId = 0;
		this.role = null;
		this.secure = false;
		this.controlId = null;
		this.authenticated = false;
		this.licenced = false;
		this.encryptionAlgorithm = null;
		this.minServerVersion = null;
		this.webSessionId = null;
		this.state = null;
	}

	public Session(String sessionName, String principalName, UUID uuid)
	{
		this.server = uuid;
		this.sessionName = sessionName;
		this.principalName = principalName;
		this.sessionId = 0;
		this.role = null;
		this.secure = false;
		this.controlId = null;
		this.authenticated = false;
		this.licenced = false;
		this.encryptionAlgorithm = null;
		this.minServerVersion = null;
		this.webSessionId = null;
		this.state = null;
	}

	/**
	 * The id is cast to ControlID, so a session whose id is another type fails here with
	 * ClassCastException.
	 */
	public Session(UUID clusterUUID, ControlSession controlSession)
	{
		this.server = clusterUUID;
		this.sessionName = controlSession.getID().getName();
		this.principalName = controlSession.getPrincipalName();
		this.sessionId = controlSession.getID().getIDNumber();
		this.secure = ((ControlID) controlSession.getID()).getSecure();
		this.role = ((ControlID) controlSession.getID()).getRole();
		this.controlId = (ControlID) controlSession.getID();
		this.authenticated = controlSession.getAuthCompleted();
		this.licenced = controlSession.isLicenceChecked();
		this.encryptionAlgorithm = controlSession.getCryptoAlgorithim();
		this.minServerVersion = controlSession.getMinimumServerVersion();
		this.webSessionId = controlSession.getWebSessionID();
		this.state = com.fennoza.server.session.Session.stateToString(controlSession.getState());
	}

	public UUID getServer()
	{
		return server;
	}

	/**
	 * Sessions are equal when they belong to the same server and have the same name.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
        {
			return true;
        }
		if (!(obj instanceof Session))
        {
			return false;
        }
		Session that = (Session) obj;
		if (Objects.equals(server, that.server) && Objects.equals(sessionName, that.sessionName))
        {
			return true;
        }
		return false;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, which keeps the equals and hashCode
		// contract.
		return Objects.hash(server, sessionName);
	}

	@Override
	public String toString()
	{
		// Prints only server and sessionName, matching the identity fields.
		return new ToStringBuilder(this)
				.append("server", server)
				.append("sessionName", sessionName)
				.toString();
	}
}
