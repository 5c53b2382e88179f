package com.fennoza.protocol;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * <p>
 * PacketTracker is responsible for tracking packets that have been received,
 * and packets that have been lost (so they can be requested again).
 * </p>
 */

public abstract class PacketTracker {
	/**
	 * This map is used to retrieve the implementation of the PacketTracker.
	 */
	private static HashMap<String, Class> WATCHER_CLASS_LOOKUP = new HashMap<String, Class>();
	static {
		WATCHER_CLASS_LOOKUP.put("EV_REALTIME", com.fennoza.protocol.ev_realtime.PacketTracker.class);
	}

	/**
	 * Null until setLostListener is called.
	 */
	protected LostPacketListener m_listener = null;
	protected int m_packet_timeout = 30000;

	/**
	 * Creates a new PacketTracker based on the implementation specified by
	 * retransmission_protocol in the configuration file.
	 * 
	 * @return PacketTracker implementation
	 */
	public static PacketTracker newInstance() {
		// Picks the implementation by retransmission_protocol, matched in upper case, and applies
		// packet_timeout. Unknown names and any failure give null, including a packet_timeout that
		// is not an integer. A null protocol property throws NullPointerException.
		String watcher_algo = Configuration.getProperty("retransmission_protocol");
		Class algo_class = WATCHER_CLASS_LOOKUP.get(watcher_algo.toUpperCase());

		if (algo_class == null) {
			Slf4jLoggerManager.getSystemLogger().warn("Tried to get PacketTracker that doesn't exist: " + watcher_algo);
			return null;
		}

		try {
			// The class needs an accessible no-argument constructor.
			PacketTracker pt = (PacketTracker) algo_class.newInstance();
			pt.setPacketTimeout(Integer.parseInt(Configuration.getProperty("packet_timeout")));

			return pt;
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an exception creating watcher: " + watcher_algo + ", " + e.getMessage());
			return null;
		}
	}

	/**
	 * Used to set the listener for lost packets that are given to a
	 * PacketRequired packet. This should just be set to the Channel that
	 * is using the PacketTracker.
	 * 
	 * @param listener
	 *            Listener, Channel in this case
	 */
	public void setLostListener(LostPacketListener listener) {
		m_listener = listener;
	}

	/**
	 * Used to set the length of time we will wait until sending a
	 * PacketsRequired packet for a particular missing packet. Default is 30000
	 * milliseconds
	 * 
	 * @param timeout
	 *            Number of milliseconds before considering a sent packet lost if
	 *            we haven't received it, if less than 0 there will be no change
	 */
	public void setPacketTimeout(int timeout) {
		// Zero is accepted and replaces the current value.
		if (timeout >= 0)
			m_packet_timeout = timeout;
	}

	/**
	 * Called whenever a SequencedVideoPacket is received
	 * 
	 * @param pkt
	 *            - SequencedVideoPacket received
	 * @return
	 *         <p>
	 *         true - packet is a new packet (not a duplicate)
	 *         </p>
	 *         <p>
	 *         false - the packet is a duplicate - it can be dropped
	 *         </p>
	 * @throws IOException
	 */
	public abstract boolean packetReceived(SequencedVideoPacket pkt) throws IOException;

	/**
	 * Called whenever a sequenced packet is received
	 * 
	 * @param p
	 *            - packet received
	 * @param seq
	 *            - sequence number of the packet
	 * @return
	 *         <p>
	 *         true - packet is a new packet (not a duplicate)
	 *         </p>
	 *         <p>
	 *         false - the packet is a duplicate - it can be dropped
	 *         </p>
	 * @throws IOException
	 */
	public abstract boolean packetReceived(Packet p, SequenceNumber seq) throws IOException;

	/**
	 * This should be called periodically to request packets that have been lost
	 * - it will both get the list of packets that have been lost and it will
	 * update the list of recently requested packets.
	 * 
	 * @return A set of SequenceNumbers for packets which need to be resent.
	 * @throws IOException
	 */
	public abstract Set<SequenceNumber> getPacketsRequired() throws IOException;

	/**
	 * Called when we are resetting the connection
	 */
	public abstract void clear();
}
