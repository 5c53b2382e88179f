package com.fennoza.protocol;

import java.util.ArrayList;

/**
 * Listener used by PacketTracker to pass the list of lost packets back to a
 * Channel.
 */
public interface LostPacketListener {
	/**
	 * Called to mark the send sequence numbers passed in as packets that should
	 * be removed from the send queue as they have been lost.
	 * 
	 * @param sequences
	 *            - lost sequence numbers
	 */
	public abstract void packetLost(ArrayList<SequenceNumber> sequences);
}
