package com.fennoza.protocol;

/**
 * A packet that is ordered via a sequence number.
 */
public abstract class SequencedPacket extends Packet {

	/**
	 * Instantiates a new sequenced packet.
	 * 
	 * @param seq
	 *            the sequence number stamped on this packet
	 * @param payload
	 *            the specific payload of this packet that implements this
	 *            abstract class
	 */
	public SequencedPacket(SequenceNumber seq, byte[] payload) {
		// A null payload is passed on with length 0.
		this(seq, payload, 0, (payload != null ? payload.length : 0));
	}

	/**
	 * Instantiates a new sequenced packet.
	 * 
	 * @param seq
	 *            the sequence number stamped on this packet
	 * @param payload
	 *            the specific payload of this packet that implements this
	 *            abstract class
	 * @param offset
	 *            Offset into the payload buffer to start reading the payload
	 *            data
	 * @param length
	 *            Length of the payload data.
	 */
	public SequencedPacket(SequenceNumber seq, byte[] payload, int offset,
			int length) {
		super(payload, offset, length);
		m_seq = seq;
	}

	/** The sequence number of this packet. */
	protected SequenceNumber m_seq;

	/**
	 * Getter for the sequence number stamped on this packet
	 * 
	 * @return the sequence number for this packet. This allows for ordering of
	 *         these packets.
	 */
	public SequenceNumber getSequenceNum() {
		return m_seq;
	}

	/**
	 * Only packets of the same concrete class are ordered. Their sequence numbers must also share
	 * a size, or SequenceNumber.compareTo throws.
	 */
	public int compareTo(Packet packet) {
		// A positive return means this packet has the higher sequence number.
		if (this.getClass() != packet.getClass()) {
			throw new IllegalArgumentException(
					"Classes do not match for objects being compared");
		}
		SequencedPacket p = (SequencedPacket) packet;
		return m_seq.compareTo(p.m_seq);
	}

	/**
	 * Only the sequence number is compared; the payload is ignored. A different class gives false
	 * rather than an exception.
	 */
	public boolean equals(Object arg0) {
		if (this.getClass() != arg0.getClass()) {
			return false;
		}
		SequencedPacket p = (SequencedPacket) arg0;
		return m_seq.equals(p.m_seq);
	}
}
