/*
 * Carries a bandwidth value and a stream index, and turns them into a BandwidthAdjust event for
 * whatever stream name the caller supplies.
 */
package com.fennoza.server.session;

import com.fennoza.protocol.xml.events.BandwidthAdjust;
import com.fennoza.protocol.xml.events.Event;

public class BandwidthFeedbackMessage implements FeedbackMessage {
	private int m_adjust_bandwidth;
	private int m_stream_index;
	
	public BandwidthFeedbackMessage(int adjust_bandwidth2, int stream_index) {
		m_adjust_bandwidth = adjust_bandwidth2;
		m_stream_index = stream_index;
	}
	
	public int getNewBandwidth()
	{
		return m_adjust_bandwidth;
	}
	
	/**
	 * Return the corresponding TVIEvent
	 */
	@Override
	public Event getEvent(String stream_name) {
		// A new event is built on each call, and the stream name comes from the caller rather than
		// from this message.
		BandwidthAdjust ev = new BandwidthAdjust();
		ev.setBandwidth(m_adjust_bandwidth);
		ev.setStreamName(stream_name);
		ev.setStreamIndex(m_stream_index);
		return ev;
	}

}
