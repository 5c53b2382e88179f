package com.fennoza.protocol.udp;

import com.fennoza.protocol.SequenceNumber;

/**
 * Callback listener interface to receive notification when scheduled events
 * should be triggered.
 */
public interface RUDPListener
{

	/**
	 * Request that a timeout check be scheduled for the packet with the given
	 * sequence number on the given channel.
	 */
	public void schedulePktTimeoutCheck(RUDPChannel channel, int msecs, SequenceNumber seq_num);
}
