package com.fennoza.protocol;

import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A PacketCache is used to cache a certain number of packets that have been
 * sent, in case they are needed later for retransmission.
 */

public class PacketCache extends LinkedHashMap<SequenceNumber, Packet> {
	private int m_max_size = 0;
	private int m_newest_id = -1;
	private int m_oldest_id = -1;

	/**
	 * Default constructor - sets up a cache sized by the packet_cache_size
	 * configuration property.
	 */
	public PacketCache() {
		// parseInt throws NumberFormatException if the packet_cache_size value is not an integer.
		this(Integer.parseInt(Configuration.getProperty("packet_cache_size")));
	}

	/**
	 * Constructs a PacketCache of the given size.
	 * 
	 * @param size
	 *            Number of packets to keep track of - as more packets are
	 *            cached older ones will be dropped.
	 */
	public PacketCache(int size) {
		// Insertion-ordered, so the eldest entry is the first sequence number cached.
		super(size, 1.0f);

		m_max_size = size;
	}

	/**
	 * Adds the given packet to the cache using a key based on its sequence
	 * number.
	 * 
	 * @param pkt
	 *            Packet to add to the cache; packets that are not a
	 *            SequencedPacket or SequencedVideoPacket are ignored.
	 */
	public void cachePacket(Packet pkt) {
		SequenceNumber packet_id;

		if (pkt instanceof SequencedPacket)
			packet_id = ((SequencedPacket) pkt).getSequenceNum();
		else if (pkt instanceof SequencedVideoPacket)
			packet_id = ((SequencedVideoPacket) pkt).getSequenceNum();
		else
			return;

		// Re-caching an existing sequence number replaces the packet but keeps its original
		// eviction position.
		m_newest_id = packet_id.value();
		put(packet_id, pkt);
	}

	/**
	 * Retrieves the packet from the cache with the matching sequence id.
	 * 
	 * @param packet_id
	 *            Sequence number key for the packet to retrieve.
	 * @return
	 *         <p>
	 *         Packet from the cache
	 *         </p>
	 *         <p>
	 *         null if the packet is not found in the cache.
	 *         </p>
	 */
	public Packet retrievePacket(SequenceNumber packet_id) {
		Packet p = get(packet_id);

		if (p == null) {
			Slf4jLoggerManager.getSystemLogger().warn("PacketCache, could not find packet: " + packet_id.value() + " newest = " + m_newest_id + " oldest = " + m_oldest_id);
		}

		return p;
	}

	/**
	 * LinkedHashMap calls this after every put. The eldest key is recorded before the size check,
	 * so m_oldest_id names the evicted entry, or the current oldest when nothing is evicted. At
	 * most one entry goes per put.
	 */
	protected boolean removeEldestEntry(Map.Entry eldest) {
		m_oldest_id = ((SequenceNumber) eldest.getKey()).value();

		return size() > m_max_size;
	}
}
