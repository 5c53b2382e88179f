package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udpmux.messages.MessageHeader;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * UDPMuxPacketV1 
 *
 * This class represents a wrapper for any packets which are send over the 
 * UDPMux instance. These packets in turn encapsulate normal encoded message 
 * payloads preceded by message headers.
 *
 */
public class UDPMuxPacketV1
		extends SequencedPacket
		implements UDPMuxPacket
{

	/**
	 * constants for the packet sizes
	 */
	public final static int PACKET_TYPE_SIZE = 2;
	/**
	 * Field widths in bits. A header is 2+10+12+12 = 36 bits (5 bytes) with a short id, or
	 * 2+10+64+12 = 88 bits (11 bytes) with a long id.
	 */
	public final static int PACKET_SEQUENCE_SIZE = 10;
	public final static int PACKET_TIMESTAMP_SIZE = 12;
	public final static int PACKET_LONG_ID_SIZE = 64;
	public final static int PACKET_SHORT_ID_SIZE = 12;

	/**
	 * our packet type
	 */
	protected static final int UDP_MUX_PACKET_TYPE = 0;

	/**
	 * the timestamp used for assembling fragmented payload messages
	 */
	protected int m_timestamp;

	/**
	 * ids of packets being acknowledged. Order is low to high
	 * numeric sequence number.
	 */
	protected Set<SequenceNumber> m_packets_acked;

	/**
	 * the size in bits (12 or 64) of the sender id
	 */
	protected int m_id_size;

	/**
	 * the id used to represent the sender of the datagram
	 */
	protected long m_id;

	/**
	 * Default constructor. This can be used where packet acks and payload will be appended later
	 */
	UDPMuxPacketV1()
	{
		// m_id_size stays 0 and m_packets_acked stays null until Initialise runs; parseHeader
		// calls it before the ack data is read.
		super(new SequenceNumber(0, PACKET_SEQUENCE_SIZE), null);
	}

	/**
	 * Constructor
	 * @param seq - the packet sequence number
	 * @param id - the id of the sending path (vcid)
	 * @param payload - the header and payload part of the packet
	 */
	UDPMuxPacketV1(SequenceNumber seq, long id, byte[] payload)
	{
		// A null payload is treated as an empty one.
		this(seq, id, payload, 0, payload != null ? payload.length : 0);
	}

	/**
	 * Constructor
	 * @param seq - the packet sequence number
	 * @param id - the 12 or 64 bit id
	 * @param payload - the header and payload part of the packet
	 * @param start - the start position of data within the payload byte array
	 * @param length - the length of the payload data
	 *
	 */
	UDPMuxPacketV1(SequenceNumber seq, long id, byte[] payload, int start, int length)
	{
		super(seq, payload, start, length);
		Initialise(seq, id, 0);
	}

	/**
	 * Constructor
	 * @param seq - the packet sequence number
	 * @param id - the 12 or 64 bit id
	 */
	UDPMuxPacketV1(SequenceNumber seq, long id)
	{
		this(seq, id, null, 0, 0);
	}

	/**
	 * Constructor
	 * @param seq - the packet sequence number
	 * @param id - the id of the sending path (vcid)
	 * @param timestamp - timestamp to be used to help reassemble fragmented messages
	 * @param payload - the header and payload part of the packet
	 * @param start - the start position of data within the payload byte array
	 * @param length - the length of the payload data
	 */
	UDPMuxPacketV1(SequenceNumber seq, long id, int timestamp, byte[] payload, int start, int length)
	{
		super(seq, payload, start, length);
		Initialise(seq, id, timestamp);
	}

	public void Initialise(SequenceNumber seq, long id, int timestamp)
	{
		// a zero id is encoded as a long id, since a zero short id marks a long id on the wire
		if ((id != 0) && ((id & 0xFFFFFFFFFFFFF000L) == 0))
		{
			// Short ids are 1..4095. Long ids must have their low 12 bits clear, which includes 0.
			// For example, 0x5 is short, 0x1000 is long, and 0x1001 is rejected.
			m_id_size = PACKET_SHORT_ID_SIZE;
		} else if ((id & 0x0000000000000FFFL) == 0)
		{
			m_id_size = PACKET_LONG_ID_SIZE;
		} else
		{
			throw new IllegalArgumentException("UDP Mux Packet Long ID must have the 12 LSB "
					+ "set to 0.");
		}
		// Only 10-bit sequence numbers are accepted.
		if (seq.size() != PACKET_SEQUENCE_SIZE)
		{
			throw new IllegalArgumentException("sequence number passed "
					+ "to UDPMuxPacket constructor isn't the correct"
					+ "size: "
					+ seq.size() + " != "
					+ PACKET_SEQUENCE_SIZE);
		}

		m_seq = seq;
		// Any acks held before this call are discarded, so setAckPackets must come after
		// Initialise.
		m_packets_acked = new TreeSet<>();
		m_timestamp = timestamp;
		m_id = id;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getType()
	{
		return UDP_MUX_PACKET_TYPE;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getMuxVersion()
	{
		return 1;
	}

	@Override
	public boolean isSecurePacket()
	{
		return false;
	}

	@Override
	public void setSA(SecurityAssociation sa)
	{
		// do nothing
	}

	@Override
	public void validatePacket() throws SecureDataValidationException
	{
		// do nothing
	}

	@Override
	public int getSAID()
	{
		// -1 means no security association.
		return -1;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public long getID()
	{
		return m_id;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getSequenceSize()
	{
		return PACKET_SEQUENCE_SIZE;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getIdSize()
	{
		// Before Initialise has run, m_id_size is 0, which reports as short.
		return isLongID() ? PACKET_LONG_ID_SIZE : PACKET_SHORT_ID_SIZE;
	}

	/**
	 * parse method
	 * @param bytes - byte array containing the packet header and payload
	 * @return UDPMuxPacket - the parsed packet
	 * @throws ParseException when parsing the arguments passed fail
	 */
	static UDPMuxPacket parse(byte[] bytes)
			throws ParseException
	{
		return parse(bytes, 0, bytes.length);
	}

	/**
	 * parse method
	 * @param bytes - byte array containing the packet header and payload
	 * @param offset - the position to start parseing at
	 * @param length - the length of data to parse
	 * @return UDPMuxPacket - the parsed packet
	 * @throws ParseException when parsing the arguments passed fail
	 */
	static UDPMuxPacket parse(byte[] bytes, int offset, int length)
			throws ParseException
	{
		try
		{
			UDPMuxPacketV1 packet = new UDPMuxPacketV1();
			return doParse(packet, bytes, offset, length);
		} catch (Exception e)
		{
			// Every failure is reported as ParseException, including the IllegalArgumentException
			// that Initialise throws.
			throw new ParseException(e);
		}
	}

	protected static UDPMuxPacket doParse(UDPMuxPacketV1 packet, byte[] bytes, int offset, int length)
			throws ParseException, UtilsException
	{
		BitInputStream bit_stream = new BitInputStream(bytes, offset, length * 8);

		packet.parseHeader(bit_stream);

		packet.parseAckData(bit_stream);

		long read_bits = bit_stream.getBitsRead();

		// The payload starts on the next byte boundary after header and ack bits, and padding bits
		// are skipped. For example, 36 header bits plus 8 ack bits is 44 bits, so the payload
		// starts 6 bytes after offset.
		int read_bytes = (int) (read_bits + 7) / 8;

		packet.setPayloadBytes(bytes, offset + read_bytes, length - read_bytes);

		return packet;
	}

	protected void parseHeader(BitInputStream bit_stream)
			throws ParseException
	{
		try
		{
			//the type is used to identify this as a normal mux packet so ignore
			bit_stream.readBits(PACKET_TYPE_SIZE);
			int raw_seq = (int) bit_stream.readBits(PACKET_SEQUENCE_SIZE);
			SequenceNumber new_seq = new SequenceNumber(raw_seq, PACKET_SEQUENCE_SIZE);
			long new_id = bit_stream.readBits(PACKET_SHORT_ID_SIZE);
			// A zero in the first 12 id bits marks a long id.
			if (new_id == 0)
			{
				// The 52 remaining bits go above the 12 zero bits, so the result has its low 12
				// bits clear, as Initialise requires for a long id.
				new_id = new_id | (bit_stream.readBits(PACKET_LONG_ID_SIZE - PACKET_SHORT_ID_SIZE) << PACKET_SHORT_ID_SIZE);
				m_id_size = PACKET_LONG_ID_SIZE;
			} else
			{
				m_id_size = PACKET_SHORT_ID_SIZE;
			}

			int new_ts = (int) bit_stream.readBits(PACKET_TIMESTAMP_SIZE);
			// Initialise resets the ack set, which is why parseAckData must run after parseHeader.
			Initialise(new_seq, new_id, new_ts);

		} catch (Exception e)
		{
			throw new ParseException("Failed to parse UDPMuxPacket type: "
					+ e.getMessage());
		}
	}

	protected void parseAckData(BitInputStream bit_stream)
			throws ParseException
	{
		try
		{
			// The ack data is effectively like a ring. The first sequence
			// number is stored in full and all subsequent sequence numbers
			// are deltas. We clear the packets being acked just to be safe.
			m_packets_acked.clear();

			// The count is 8 bits, so at most 255 acks are read. The first ack is read at the full
			// sequence width.
			int ack_count = (int) bit_stream.readBits(8);

			if (ack_count == 0)
			{
				return;
			} else
			{
				// get the first sequence number
				int raw_seq
						= (int) bit_stream.readBits(m_seq.size());
				SequenceNumber seq
						= new SequenceNumber(raw_seq, m_seq.size());
				m_packets_acked.add(seq);
				ack_count--;

				// if we have any further packets, parse them as deltas
				// from the first packet
				while (ack_count > 0)
				{
					// Each 8-bit delta (0..255) is added to the previously decoded number. For
					// example, first 100 with deltas 2 and 5 gives 100, 102 and 107. A delta of 0
					// adds a duplicate, which the set drops.
					int diff = (int) bit_stream.readBits(8);
					seq = seq.increment(diff);
					m_packets_acked.add(seq);
					ack_count--;
				}
			}
		} catch (UtilsException ue)
		{
			throw new ParseException("Failed to parse UDPMuxPacket ack data. "
					+ "readBits() failed: "
					+ ue.getMessage());
		}
	}

	/**
	 * sets the entire payload in one call. Lots of other strategies are possible,
	 * but this keeps the API reasonable simple.
	 *
	 * @inheritDoc
	 */
	@Override
	public void setPayloadBytes(byte[] payload, int start, int length)
	{
		super.setPayloadBytes(payload, start, length);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<MessageSegment> getMessageSegments()
			throws ParseException
	{
		return parseMessageSegments(getPacketPayload());
	}

	/**
	 * helper method to parse a list of MessageSegments
	 */
	protected List<MessageSegment> parseMessageSegments(byte[] payload)
			throws ParseException
	{
		List<MessageSegment> res = new LinkedList<>();

		int offset = 0;
		// Parsing stops at the end of the payload or when MessageHeader.parse returns null. Any
		// bytes left over are ignored.
		while (offset < payload.length)
		{
			MessageSegment seg = MessageHeader.parse(payload, offset, 1);
			if (seg != null)
			{
				res.add(seg);
				offset += seg.getLength();
			} else
			{
				break;
			}
		}
		return res;
	}

	/**
	 * get the packet bytes as a buffer
	 * @param buff - a byte buffer to copy the packet bytes to
	 * @return boolean - true if succeeded
	 */
	@Override
	public boolean getPacketBytes(ByteBuffer buff)
	{
		// After clear(), position is 0 and limit is capacity, so the header starts at the first
		// byte of the backing array. array() requires an array-backed buffer.
		buff.clear();

		BitOutputStream bos = new BitOutputStream(buff.array(), buff.position() * 8, buff.limit() * 8);
		appendPacketHeaderBits(bos);

		appendAckData(bos);

		// Must match what getPacketLength and doParse compute. With a short id and no acks this is
		// (36 + 8 + 7) / 8 = 6.
		int header_offset = (getHeaderLengthBits() + getAckDataBitLength() + 7) / 8;

		buff.position(header_offset);
		buff.put(m_payload);
		// After flip(), limit marks the end of the payload and position is 0.
		buff.flip();
		return true;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getPacketLength()
	{
		// Must stay consistent with the offset used in getPacketBytes.
		return m_payload.length + ((getHeaderLengthBits() + getAckDataBitLength() + 7) / 8);
	}

	/**
	 * writes the packet header bits; nothing is written for an invalid id size
	 */
	protected void appendPacketHeaderBits(BitOutputStream bos)
	{
		// m_id_size is 0 on a packet built with the default constructor until Initialise runs.
		if (m_id_size != PACKET_SHORT_ID_SIZE && m_id_size != PACKET_LONG_ID_SIZE)
		{
			return;
		}
		bos.writeBits(getType(), PACKET_TYPE_SIZE);
		bos.writeBits(m_seq.value(), PACKET_SEQUENCE_SIZE);
		bos.writeBits(m_id, m_id_size);
		bos.writeBits(m_timestamp, PACKET_TIMESTAMP_SIZE);
	}

	protected void appendAckData(BitOutputStream bos)
	{
		// The ack data is effectively like a ring. The first sequence
		// number is stored in full and all subsequent sequence numbers
		// are deltas.
		bos.writeBits(m_packets_acked.size(), 8);

		if (m_packets_acked.size() > 0)
		{
			// this should only occur once, for the first packet
			SequenceNumber previous = null;
			// The TreeSet iterates in ascending order. Each delta is taken from the previous
			// element, matching parseAckData, so neighbouring acks must be within 8 bits of each
			// other.
			for (SequenceNumber seq : m_packets_acked)
			{
				if (previous == null)
				{
					bos.writeBits(seq.value(), seq.size());
				} else
				{
					int diff = SequenceNumber.getDistance(previous, seq);
					bos.writeBits(diff, 8);
				}
				previous = seq;
			}
		}
	}

	protected int getAckDataBitLength()
	{
		// With no acks, only the 8-bit count is written. Otherwise the total is 8 + 10 + 8 per
		// further ack, so 3 acks take 8 + 10 + 16 = 34 bits.
		if (m_packets_acked.size() == 0)
		{
			return 8;
		} else
		{
			// 8 bit count, full first sequence number, then 8 bit deltas
			return 8 + PACKET_SEQUENCE_SIZE + 8
					* (m_packets_acked.size() - 1);
		}
	}

	/**
	 * @inheritDoc
	 */
	public int getHeaderLengthBits()
	{
		// 36 bits with a short id and 88 bits with a long id.
		return (PACKET_TYPE_SIZE + PACKET_SEQUENCE_SIZE + m_id_size + PACKET_TIMESTAMP_SIZE);
	}

	public int getHeaderLength()
	{
		return (getHeaderLengthBits() + 7) / 8;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setAckPackets(List<SequenceNumber> acks)
	{
		// The TreeSet sorts the acks and drops duplicates, so the order of the list does not
		// matter.
		m_packets_acked = new TreeSet<>(acks);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public List<SequenceNumber> getAckPackets()
	{
		// Returns a copy in ascending order. Changing the returned list does not change the
		// packet.
		return new LinkedList<>(m_packets_acked);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int getTimestamp()
	{
		return m_timestamp;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isShortID()
	{
		return m_id_size == PACKET_SHORT_ID_SIZE;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isLongID()
	{
		return m_id_size == PACKET_LONG_ID_SIZE;
	}

}
