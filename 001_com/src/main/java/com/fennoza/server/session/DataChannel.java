/*
 * Base for the TCP or UDP data channels between server and client. It holds the connection ID from
 * which the stream and the owning client are read, while subclasses supply packet I/O, keep-alives
 * and crypto. After closeSession releases and clears the ID, getID, getStream and getOwner all
 * return null.
 */
package com.fennoza.server.session;

import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.DummyDataCounter;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.protocol.id.StreamID;

/**
 * The data channel - either TCP or UDP - between server and client.
 */
public abstract class DataChannel extends Session {

	protected ConnectionID m_id;

	/**
	 * Starts as a DummyDataCounter, so subclasses have a counter before setDataCounter is ever
	 * called.
	 */
	protected DataCounter m_data_counter = new DummyDataCounter();


	public DataChannel(ConnectionID id) {
		m_id = id;
	}

	@Override
	public Session.Type getSessionType() {
		return Session.Type.DATA_CHANNEL;
	}

	@Override
	public ID getID() {
		return m_id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeSession() {
		// The null check makes a repeated close a no-op, so the ID is released only once.
		if (m_id != null) {
			m_id.release();
			m_id = null;
		}
	}

	public StreamID getStream() {
		if (m_id == null) {
			return null;
		} else {
			return m_id.getStream();
		}

	}

	public ControlID getOwner() {
		if (m_id == null)
			return null;
		else
			return m_id.getClient();
	}

	public abstract long getTimeSinceLastRead();

	public abstract boolean isUsingUDP();

	public abstract void sendKeepAlive();

	public abstract Packet getPacket();

	public abstract void sendPacket(Packet packet);

	public abstract ConnectionData getConnectionData();

	@Override
	public abstract CryptoManager getCryptoManager();

	@Override
	public String toString() {
		// Prints placeholders when the channel is closed or the stream or client is unset, so it
		// can be logged at any point in the channel's life.
		return "(DataChannel: stream - " + (m_id == null ? "null" : (m_id.getStream() == null ? "nulL" : m_id.getStream().getName()))
				+ " client - " + (m_id == null ? "null" : (m_id.getClient() == null ? "nulL" : m_id.getClient().getName())) + ")";
	}

	public void setDataCounter(DataCounter counter) {
		m_data_counter = counter;
	}

}
