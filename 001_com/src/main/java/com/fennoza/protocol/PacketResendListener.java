package com.fennoza.protocol;

import java.util.ArrayList;

/**
 * Listener to receive notification that packets need to be resent.
 */
public interface PacketResendListener {
	/**
	 * Called to request that a list of packets get resent.
	 * 
	 * @param packets
	 *            List of sequence numbers for packets to resend
	 */
	public abstract void resendPackets(ArrayList<SequenceNumber> packets);
}
