package com.fennoza.protocol.xml.events;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This event is sent to indicate that the bandwidth of a stream
 * needs to be adjusted. It carries the stream name, the bandwidth
 * and the index of the stream.
 *
 */
public class BandwidthAdjust extends Event
{
	/**
	 * The name of the stream that should be adjusted
	 */
	protected String m_stream = null;
	
	/**
	 * The new bandwidth (-200 if unset).
	 */
	protected int m_bandwidth = -200;
	
	/**
	 * The index of the stream in question
	 */
	protected int m_stream_index = -200;
	
	public BandwidthAdjust() {
	}
	
	public BandwidthAdjust(int bw, String stream, int stream_index) {
		m_bandwidth = bw;
		m_stream = stream;
		m_stream_index = stream_index;
	}
	
	/**
	 * Without an index argument, the stream index stays at the -200 unset value.
	 */
	public BandwidthAdjust(int bw, String stream) {
		m_bandwidth = bw;
		m_stream = stream;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#reset()
	 */
	@Override
	public void reset() {
		// reset() is not called by parseEvent(), so fields keep their old values when a tag is
		// missing.
		m_stream = null;
		m_bandwidth = -200;
		// After reset the index reads 0, not the -200 a fresh instance starts with.
		m_stream_index = 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#getCommandName()
	 */
	@Override
	public String getCommandName() {
		return "bandwidth_adjust";
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#parseEvent(com.fennoza.protocol.xml.MessageParser)
	 */
	@Override
	public void parseEvent(MessageParser parser) throws ParseException {
		// Each tag overwrites its field, so a repeated tag leaves the last value. A bandwidth or
		// index that is not a number becomes -200 through Event.parseInt().
		NodeList items = parser.getChildNodes(parser.getEventContent());
		
		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			String tag = node.getNodeName();
			
			if (tag.equals("stream")) {
				m_stream = parser.getTextValue(node);
			}
			if (tag.equals("bandwidth")) {
				m_bandwidth = parseInt(parser.getTextValue(node));
			}
			if (tag.equals("stream_idx")) {
				m_stream_index = parseInt(parser.getTextValue(node));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennoza.protocol.xml.events.Event#createEvent(com.fennoza.protocol.xml.MessagePrinter)
	 */
	@Override
	protected boolean createEvent(MessagePrinter printer) {
		printer.addParameter("stream", m_stream);
		printer.addParameter("bandwidth", m_bandwidth);
		printer.addParameter("stream_idx", m_stream_index);
		return true;
	}

	/**
	 * Returns the stream name in affect (null if unset).
	 * @return The stream name
	 */
	public String getStreamName() {
		return m_stream;
	}

	/**
	 * Sets the streams name to adjust.
	 * @param name The new name
	 */
	public void setStreamName(String name) {
		m_stream = name;
	}

	/**
	 * Returns the new bandwidth in affect (-200 if unset).
	 * @return The new bandwidth in Kb/s
	 */
	public int getBandwidth() {
		return m_bandwidth;
	}

	/**
	 * Changes the bandwidth of the stream in affect.
	 * @param bandwidth The new bandwidth in Kb/s
	 */
	public void setBandwidth(int bandwidth) {
		m_bandwidth = bandwidth;
	}

	/**
	 * Returns the index of the stream in affect.
	 * @return The index of the stream
	 */
	public int getStreamIndex() {
		return m_stream_index;
	}

	/**
	 * Sets the stream index of the stream to affect
	 * @param stream_index The stream's index
	 */
	public void setStreamIndex(int stream_index) {
		m_stream_index = stream_index;
	}
}
