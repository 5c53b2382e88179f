package com.fennoza.protocol;

/**
 * A packet that contains video information is ordered via a sequence number.
 * Video information is time stamped with a 32 bit integer for any frame proxy
 * packets.
 */
public abstract class SequencedVideoPacket extends VideoPacket {

	/**
	 * Instantiates a new video packet.
	 * 
	 * @param seq
	 *            the sequence number stamped on this packet
	 * @param time_stamp
	 *            A time stamp covering the same period of time for packets that
	 *            encompass multiple codec payload packets that make up a single
	 *            frame
	 * @param payload
	 *            A codec payload packet that makes up part of a video frame or
	 *            a full frame
	 */
	public SequencedVideoPacket(SequenceNumber seq, int time_stamp,
			byte[] payload) {
		// The time stamp and payload go to VideoPacket. The sequence number kept here replaces
		// VideoPacket's flat ordering in compareTo.
		super(time_stamp, payload);
		m_seq = seq;
	}

	/** The unique sequence number of this packet. */
	protected SequenceNumber m_seq = null;

	/**
	 * Gets the sequence number for this packet. This is done so that these
	 * packets can be sorted into ascending sequence order.
	 * 
	 * @return the sequence number of this packet.
	 */
	public SequenceNumber getSequenceNum() {
		return m_seq;
	}

	/**
	 * Packets of different concrete classes are rejected, not ordered.
	 */
	public int compareTo(Packet packet) {
		// A positive return means this packet has the higher sequence number.
		if (this.getClass() != packet.getClass()) {
			throw new IllegalArgumentException(
					"Classes do not match of objects being compared: "
							+ this.getClass() + ", " + packet.getClass());
		}
		SequencedVideoPacket p = (SequencedVideoPacket) packet;
		return m_seq.compareTo(p.m_seq);
	}

	/**
	 * Unlike SequencedPacket.equals, a different class throws IllegalArgumentException instead of
	 * returning false. Only sequence numbers are compared.
	 */
	public boolean equals(Object arg0) {
		if (this.getClass() != arg0.getClass()) {
			throw new IllegalArgumentException(
					"Classes do not match of objects being compared");
		}
		SequencedVideoPacket p = (SequencedVideoPacket) arg0;
		return m_seq.equals(p.m_seq);
	}

}
