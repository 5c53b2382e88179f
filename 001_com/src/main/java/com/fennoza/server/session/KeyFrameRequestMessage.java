/*
 * Asks for a key frame on one stream index, producing a RequestKeyFrame event for the stream name
 * the caller gives.
 */
package com.fennoza.server.session;

import com.fennoza.protocol.xml.events.Event;
import com.fennoza.protocol.xml.events.RequestKeyFrame;

public class KeyFrameRequestMessage implements FeedbackMessage
{
	private final int m_stream_index;

	public KeyFrameRequestMessage(final int stream_index)
	{
		m_stream_index = stream_index;
	}
	
	@Override
	public Event getEvent(String stream_name) {
		
		return new RequestKeyFrame(stream_name, m_stream_index);
	}

}
