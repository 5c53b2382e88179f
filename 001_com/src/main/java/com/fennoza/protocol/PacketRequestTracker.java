package com.fennoza.protocol;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.udp.packets.PacketsRequiredPacket;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PacketRequestTracker is responsible for:
 * <ul>
 * <li>Tracking packets a client has sent that were lost, and were requested for
 * resending</li>
 * <li>Determining if they should be resent or not, either if they were sent
 * recently, if they have been requested before but not have been resent yet, or
 * if they have been requested and resent a couple of times (not received even
 * with resends - they are probably not going to be received)</li>
 * <li>Resending packets that have been requested</li>
 * </ul>
 * These functions must be implemented by derived classes, but the common
 * methods should be kept in the parent (such as Factory creation).
 */
public abstract class PacketRequestTracker {
	/**
	 * This map is used to retrieve the implementation of the packet request
	 * tracker when we want to create one.
	 */
	private static HashMap<String, Class<?>> TRACKER_CLASS_LOOKUP = new HashMap<String, Class<?>>();
	static {
		TRACKER_CLASS_LOOKUP.put("EV_REALTIME", com.fennoza.protocol.ev_realtime.PacketRequestTracker.class);
	}

	/**
	 * Builds the tracker named by retransmission_protocol, matched in upper case, and sets its
	 * sequence size before returning it. An unknown name or a failed instantiation gives null. A
	 * null property throws NullPointerException.
	 */
	public static PacketRequestTracker newInstance(int video_packet_size) {
		String tracker_algo = Configuration.getProperty("retransmission_protocol");
		Class algo_class = TRACKER_CLASS_LOOKUP.get(tracker_algo.toUpperCase());

		if (algo_class == null) {
			Slf4jLoggerManager.getSystemLogger().warn("Tried to get packet request tracker that doesn't exist: " + tracker_algo);
			return null;
		}

		try {
			// Needs an accessible no-argument constructor. Only the two reflective exceptions
			// below are caught, and anything the constructor itself throws reaches the caller.
			PacketRequestTracker prt = (PacketRequestTracker) algo_class.newInstance();
			prt.setSeqSize(video_packet_size);
			return prt;
		} catch (InstantiationException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an exception creating packet request tracker: " + tracker_algo + ", " + e.getMessage(), e);
			return null;
		} catch (IllegalAccessException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an exception creating packet request tracker: " + tracker_algo + ", " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * This is called when a PacketsRequiredPacket is received.
	 * 
	 * @param p
	 *            PacketsRequiredPacket from the client with the list of
	 *            packets that were lost.
	 * @return List of packets to be resent
	 */
	public abstract ArrayList<SequenceNumber> packetRequestReceived(PacketsRequiredPacket p);

	/**
	 * Called when a packet is resent. The packet is marked in the internal list
	 * as having been resent.
	 * 
	 * @param pkt
	 *            The packet that was (re)sent
	 */
	public abstract void packetSent(SequencedVideoPacket pkt);

	/**
	 * Should be called to determine if a packet should be resent.
	 * PacketRequestTracker will only allow a packet to be resent immediately
	 * only if it hasn't been resent
	 * 
	 * @param pkt
	 *            Packet to resend
	 * @return
	 *         <p>
	 *         true if the packet should be resent
	 *         </p>
	 *         <p>
	 *         false if the packet should not be resent
	 *         </p>
	 */
	public abstract boolean resendPacket(SequencedVideoPacket pkt);

	/**
	 * Clears the packet information. This should be called whenever the
	 * connection is reset. All packet request data is purged.
	 */
	public abstract void clear();

	/**
	 * newInstance calls this once, straight after construction and before the tracker is returned.
	 */
	protected abstract void setSeqSize(int seq_size);
}
