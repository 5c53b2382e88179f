package com.fennoza.protocol;

/**
 * A packet that contains video information is ordered via a time value. Video
 * information is time stamped with a 32 bit integer for any frame proxy
 * packets.
 */
public abstract class VideoPacket extends Packet {

	/**
	 * Instantiates a new video packet.
	 * 
	 * @param time_stamp
	 *            A time stamp covering the same period of time for packets that
	 *            encompass multiple codec payload packets that make up a single
	 *            frame
	 * @param payload
	 *            A codec payload packet that makes up part of a video frame or
	 *            a full frame
	 */
	public VideoPacket(int time_stamp, byte[] payload) {
		// A null payload is passed on with length 0.
		this(time_stamp, payload, 0, (payload != null ? payload.length : 0));
	}

	/**
	 * Instantiates a new video packet.
	 * 
	 * @param time_stamp
	 *            A time stamp covering the same period of time for packets that
	 *            encompass multiple codec payload packets that make up a single
	 *            frame
	 * @param payload
	 *            A codec payload packet that makes up part of a video frame or
	 *            a full frame
	 * @param offset
	 *            Offset into the payload buffer where the payload data starts
	 * @param length
	 *            Length of the payload data
	 */
	public VideoPacket(int time_stamp, byte[] payload, int offset, int length) {
		super(payload, offset, length);
		// Packets that make up one frame share the same time stamp.
		m_time_stamp = time_stamp;
	}

	/**
	 * A time stamp covering the time range for which video exists in the
	 * payload of this packet.
	 */
	protected int m_time_stamp = 0;

	/**
	 * Gets the time stamp for this packet.
	 * 
	 * @return the time stamp of this packet.
	 */
	public int getTimeStamp() {
		return m_time_stamp;
	}

	/**
	 * Every VideoPacket compares equal, so a stable sort keeps arrival order. Sequence ordering
	 * appears only in SequencedVideoPacket.
	 */
	public int compareTo(Packet arg0) {
		// Video packets are not ordered by their time stamp
		return 0;
	}

}
