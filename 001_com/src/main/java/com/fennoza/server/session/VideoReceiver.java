/*
 * Base for sessions that deliver a stream's video to a client, while subclasses supply channel
 * I/O, buffering and feedback handling. The connection ID gives both the stream and the owning
 * client. On repair, this session takes over from a stale one, resets its own buffer and, if a
 * listener is set, sends a key frame request aimed at the stream. On close, the ID is released and
 * the buffer is handed back to BufferManager.
 */
package com.fennoza.server.session;

import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.buffer.PacketBuffer;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorInterface;

import java.nio.channels.SelectableChannel;

/**
 * Class representing a video client receiver.
 */
public abstract class VideoReceiver extends Session {

	/** The ID of the video receiver */
	protected ConnectionID m_id;
	/** The PacketBuffer to write to */
	protected PacketBuffer m_buffer;

	/**
	 * May be null, in which case repairSession skips the key frame request.
	 */
	protected FeedbackListener m_feedback_listener;

	/**
	 * Set at construction and again by repairSession, and read back through getLastReadTime.
	 */
	protected long m_last_read_time = System.currentTimeMillis();

	/**
	 * The constructor for a video receiver
	 * 
	 * @param id
	 *            The ID of the video receiver
	 * @param feedback
	 *            {@link FeedbackListener}
	 */
	public VideoReceiver(ConnectionID id, FeedbackListener feedback) {
		m_id = id;
		// The buffer starts out null, and closeSession checks for that before discarding it.
		m_buffer = null;
		m_feedback_listener = feedback;
	}

	/**
	 * Initialises the buffer
	 */
	public abstract void initialiseBuffer() throws InstantiationException;

	@Override
	public Session.Type getSessionType() {
		return Session.Type.VIDEO_RECVR;
	}

	@Override
	public ID getID() {
		return m_id;
	}

	@Override
	public void repairSession(Session s) {
		// These asserts run only when assertions are enabled, so the explicit checks below enforce
		// the same rules either way.
		assert s != null;
		assert s instanceof VideoReceiver;
		if (s == null) {
			throw new IllegalArgumentException("session was null");
		}

		if (!(s instanceof VideoReceiver)) {
			throw new IllegalArgumentException("session was not a VideoReceiver");
		}
		m_last_read_time = System.currentTimeMillis();

		VideoReceiver sess = (VideoReceiver) s;
		// Clearing the old session's buffer reference means its own later closeSession will not
		// discard a buffer through BufferManager.
		sess.m_buffer = null;
		m_buffer.reset();

		// The event's source is the owning client and its target is the stream.
		// FeedbackMessageEvent passes the stream's name on as the stream name of the
		// RequestKeyFrame.
		if (m_feedback_listener != null) {
			// Request a keyframe once the session is re-established
			m_feedback_listener.sendFeedback(new FeedbackMessageEvent(m_id.getClient(), m_id.getStream(), new KeyFrameRequestMessage(m_id
					.getStream().getStreamIndex())));
		}

	}

	/**
	 * @return {@link CryptoManager} for this session (maybe <code>null</code>!)
	 */
	@Override
	public CryptoManager getCryptoManager() {
		// Always null here, so Session.getEncryption reports "None" and getCryptoAlgorithim
		// returns null unless a subclass overrides this.
		return null;
	}

	@Override
	public abstract boolean doWrite(SelectableChannel chan) throws SendException;

	@Override
	public abstract void doRead(SelectableChannel chan) throws ReadException;

	@Override
	public abstract void registerChannels(SelectorInterface selector) throws RegisterChannelException;

	@Override
	public abstract void removeChannels(SelectorInterface selector);

	public abstract Protocol getProtocol();

	public abstract void feedbackMessageReceived(FeedbackMessageEvent fe);

	public abstract ConnectionData getConnectionData();

	public abstract void updateStreamingParams(StreamID streamID);

	public abstract void sendKeepAlive();

	public abstract BandwidthMonitor getBandwidthMonitor();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeSession() {
		// Nulling each field after it is released makes a second close a no-op.
		if (m_id != null) {
			m_id.release();
			m_id = null;
		}
		if (m_buffer != null) {
			BufferManager.discardBuffer(m_buffer);
			m_buffer = null;
		}

	}

	public long getLastReadTime() {
		return m_last_read_time;
	}

	@Override
	public String toString() {
		// After closeSession the ID is null, so this prints "closed".
		return "(VideoReceiver: stream - " + (m_id != null ? m_id.getStream().getName() : "closed") + ")";
	}
}
