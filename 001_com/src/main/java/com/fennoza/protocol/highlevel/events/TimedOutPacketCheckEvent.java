package com.fennoza.protocol.highlevel.events;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.utils.selector.Selectable;

import java.util.EventObject;

/**
 * An event to fire when a packet needs to be checked for a
 * timeout. If the packet has timed out, the request will
 * be removed from the table and the listener notified.
 */
public class TimedOutPacketCheckEvent extends EventObject {

	private SequenceNumber m_seq = null;
	private Selectable m_sel = null;

	public TimedOutPacketCheckEvent (Selectable sel, RUDPChannel src, SequenceNumber seq) {

		// The channel is stored as the event source; getChannel casts it back.
		super(src);
		m_seq = seq;
		m_sel = sel;

	}

	public RUDPChannel getChannel() {
		// The cast always holds because the constructor only accepts a RUDPChannel source.
		return (RUDPChannel)getSource();
	}

	public SequenceNumber getSequenceNum() {
		return m_seq;
	}

	public Selectable getSelectable() {
		return m_sel;
	}

}
