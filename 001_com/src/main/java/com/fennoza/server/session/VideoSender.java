package com.fennoza.server.session;

import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.DummyDataCounter;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.NewDataListener;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;

import java.nio.channels.SelectableChannel;

/**
 * Class representing a video client sender.
 */
public abstract class VideoSender extends Session {

	/** The ID of the video sender */
	protected ConnectionID m_id;
	/** The feedback listener */
	protected FeedbackListener m_feedback_listener;

	protected long m_last_active_check = 0;

	protected DataCounter m_counter;

	/**
	 * The constructor for a video sender
	 * 
	 * @param id
	 *            The ID of the video sender
	 * @param listener
	 *            {@link FeedbackListener}
	 */
	public VideoSender(ConnectionID id, FeedbackListener listener) {
		m_id = id;
		m_feedback_listener = listener;
		// A DummyDataCounter until setDataCounter supplies another one.
		m_counter =  new DummyDataCounter();
	}

	/**
	 * Initialises the buffer
	 */
	public abstract void initialiseBuffer() throws InstantiationException;

	@Override
	public Session.Type getSessionType() {
		return Session.Type.VIDEO_SENDER;
	}

	@Override
	public ID getID() {
		return m_id;
	}

	/**
	 * @return The ID of the client that controls this video sender
	 */
	public ControlID getOwnerID() {
		// m_id is null after closeSession, so this and getStreamID throw NullPointerException once
		// the session is closed.
		return m_id.getClient();
	}

	/**
	 * @return The ID of the stream being sent from this VideoSender
	 */
	public StreamID getStreamID() {
		return m_id.getStream();
	}

	public abstract Protocol getProtocol();

	@Override
	public abstract boolean doWrite(SelectableChannel chan) throws SendException;

	@Override
	public abstract void doRead(SelectableChannel chan) throws ReadException;

	@Override
	public abstract void registerChannels(SelectorInterface selector) throws RegisterChannelException;

	@Override
	public abstract void removeChannels(SelectorInterface selector);

	public abstract void newDataReady();

	public abstract void setNewDataListener(NewDataListener listener);

	public abstract ConnectionData getConnectionData(ControlLookup ctrl_lookup);
	
	/**
	 * Set the data counter for network statistics.
	 * 
	 * @param peekDataCounter
	 *            The data counter to use
	 */
	public void setDataCounter(DataCounter peekDataCounter)
	{
		m_counter = peekDataCounter;		
	}

	@Override
	public String toString() {
		// Tolerates a closed session or missing stream and client, printing null for them.
		return "(VideoSender: stream - " + ((m_id == null || m_id.getStream() == null) ? null : m_id.getStream().getName()) + " owner - "
				+ ((m_id == null || m_id.getClient() == null) ? null : m_id.getClient().getName()) + ")";

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeSession() {
		// Safe to call twice, because the ID is released only once.
		if (m_id != null) {
			m_id.release();
			m_id = null;
		}
	}

	/**
	 * Called to check if the sender controlled by this session is active.
	 * 
	 * @return Whether this sender is still active or not.
	 */
	public boolean isActive() {
		// Records the time of the check. This base version always reports active.
		m_last_active_check = System.currentTimeMillis();
		return true;
	}

	public long getLastActiveCheckTime() {

		// The first call only starts the clock and returns 0. Later calls return milliseconds
		// since the last isActive call or since that first call.
		if (m_last_active_check == 0) {
			m_last_active_check = System.currentTimeMillis();
			return 0;
		}

		return System.currentTimeMillis() - m_last_active_check;
	}

	public abstract void sendKeepAlive() throws IOException;
}
