package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udpmux.BadVersionException;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.logger.Slf4jLoggerManager;

/**
 * UDPMuxPacketFactory 
 *
 * Static factory for creating new UDPMuxPacketV1s or UDPMuxPacketV2s
 */
public class UDPMuxPacketFactory
{

	/**
	 * constants for the packet type size and the version 2 secure flag size
	 */
	public final static int PACKET_TYPE_SIZE = 2;
	/**
	 * Every packet begins with a 2-bit type field. A v2 packet (type 3) carries one more bit right
	 * after it that says whether the packet is secure.
	 */
	public final static int PACKET_V2_SECURE_FLAG_SIZE = 1;

	/**
	 * Create an empty packet of the given muxversion
	 *
	 * @param muxversion - the version of packet to create 
	 * @return UDPMuxPacket a UDPMuxPacketV1 or UDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket build(int muxversion)
	{

		// Any muxversion other than 2, including 0 or 3, yields a V1 packet.
		if (muxversion == 2)
		{
			return new UDPMuxPacketV2();

		} else
		{
			return new UDPMuxPacketV1();
		}
	}

	/**
	 * build a UDPMuxPacketV1 or UDPMuxPacketV2
	 * @param seq - the datagram sequence number
	 * @param id - the vcid of the rf path i.e the sender id
	 * @param ts - the timestamp for fragmentation
	 * @param muxversion - 1 or 2 for a v1 or v2 packet
	 * @param include_version whether a v2 packet sets its version flag
	 * @return UDPMuxPacket a UDPMuxPacketV1 or UDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket build(SequenceNumber seq, SenderId id, int ts, int muxversion, boolean include_version)
	{

		if (muxversion == 2)
		{
			// Bit 0x2 is the v2 version flag. When include_version is false, no flag bits are set.
			int flags = include_version ? 0x2 : 0x0;
			return new UDPMuxPacketV2(seq, id, ts, flags);

		} else
		{
			// V1 has no timestamp or flags in this overload, so ts and include_version are dropped
			// and the packet's timestamp is 0.
			return new UDPMuxPacketV1(seq, id.getSenderId());
		}
	}

	/**
	 * build a UDPMuxPacketV1 or UDPMuxPacketV2
	 * @param seq - the sequence number
	 * @param id - the vcid
	 * @param payload - the header bytes (muxheader and inner packet if there is no fragmentation)
	 * @param muxversion - 1 or 2 for v1 or v2 packet
	 * @param include_version whether a v2 packet sets its version flag
	 * @return UDPMuxPacket a UDPMuxPacketV1 or UDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket build(SequenceNumber seq, SenderId id, byte[] payload,
			int ts, int muxversion, boolean include_version)
	{

		if (muxversion == 2)
		{
			int flags = include_version ? 0x2 : 0x0;
			return new UDPMuxPacketV2(seq, id, payload, ts, flags);

		} else
		{
			// As above, ts and include_version do not reach a V1 packet.
			return new UDPMuxPacketV1(seq, id.getSenderId(), payload);
		}
	}

	/**
	 * build a UDPMuxPacketV1 or UDPMuxPacketV2
	 * @param seq - the sequence number
	 * @param id - the sending vcid
	 * @param payload - headers and packet datagram
	 * @param start - the index within the payload where the data starts
	 * @param length - the length of the payload data 
	 * @param muxversion - 1 or 2 for v1 or v2 packet
	 * @return UDPMuxPacket a UDPMuxPacketV1 or UDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket build(SequenceNumber seq, SenderId id, byte[] payload,
			int start, int length, int ts, int muxversion, boolean include_version)
	{
		if (muxversion == 2)
		{
			int flags = include_version ? 0x2 : 0x0;
			return new UDPMuxPacketV2(seq, id, payload, start, length, ts, flags);

		} else
		{
			// As above, ts and include_version do not reach a V1 packet.
			return new UDPMuxPacketV1(seq, id.getSenderId(), payload, start, length);
		}
	}

	/**
	 * build method
	 * 
	 * @param seq - the sequence number
	 * @param id - the sending vcid
	 * @param timestamp - a timestamp used for packet fragment reassembly
	 * @param payload - headers and packet datagram
	 * @param start - the index within the payload where the data starts
	 * @param length - the length of the payload data 
	 * @param muxversion - 1 or 2 for v1 or v2 packet
	 * @return UDPMuxPacket a UDPMuxPacketV1 or UDPMuxPacketV2 as required
	 */
	public UDPMuxPacket build(SequenceNumber seq, SenderId id, int timestamp, byte[] payload,
			int start, int length, int muxversion, boolean include_version)
	{

		// This overload is an instance method, not static, so calling it needs a factory object.
		if (muxversion == 2)
		{
			int flags = include_version ? 0x2 : 0x0;
			return new UDPMuxPacketV2(seq, id, timestamp, payload, start, length, flags);

		} else
		{
			// Unlike the other V1 overloads, this one keeps the timestamp.
			return new UDPMuxPacketV1(seq, id.getSenderId(), timestamp, payload, start, length);
		}
	}

	/**
	 * build an empty secure packet of the given muxversion
	 *
	 * @param muxversion - the version of packet to create 
	 * @return UDPMuxPacket a SecureUDPMuxPacketV1 or SecureUDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket buildSecure(int muxversion, boolean include_version)
	{

		if (muxversion == 2)
		{
			return new SecureUDPMuxPacketV2();

		} else
		{
			return new SecureUDPMuxPacketV1();
		}
	}

	/**
	 * build a secure SecureUDPMuxPacketV1 or SecureUDPMuxPacketV2
	 * @param seq - the sequence number
	 * @param id - the sending vcid
	 * @param sa - the security association to use for this packet
	 * @param payload - the payload packet datagram
	 * @param start - the index within the payload where the data starts
	 * @param length - the length of the payload data 
	 * @param ts - the timestamp for fragmentation
	 * @param muxversion - 1 or 2 for v1 or v2 packet
	 * @return UDPMuxPacket a SecureUDPMuxPacketV1 or SecureUDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket buildSecure(SequenceNumber seq, SenderId id, SecurityAssociation sa, byte[] payload,
			int start, int length, int ts, int muxversion, boolean include_version)
	{

		if (muxversion == 2)
		{
			int flags = include_version ? 0x2 : 0x0;
			return new SecureUDPMuxPacketV2(seq, id, sa, payload, start, length, ts, flags);

		} else
		{
			// The secure V1 packet takes no timestamp or flags, so ts and include_version are
			// dropped.
			return new SecureUDPMuxPacketV1(seq, id.getSenderId(), sa, payload, start, length);
		}
	}

	/**
	 * build a secure SecureUDPMuxPacketV1 or SecureUDPMuxPacketV2
	 * @param seq - the sequence number
	 * @param id - the sending vcid
	 * @param sa - the security association to use for this packet
	 * @param payload - the payload packet datagram
	 * @param ts - the timestamp for fragmentation
	 * @param muxversion - 1 or 2 for v1 or v2 packet
	 * @return UDPMuxPacket a SecureUDPMuxPacketV1 or SecureUDPMuxPacketV2 as required
	 */
	public static UDPMuxPacket buildSecure(SequenceNumber seq, SenderId id, SecurityAssociation sa, byte[] payload,
			int ts, int muxversion, boolean include_version)
	{
		if (muxversion == 2)
		{
			int flags = include_version ? 0x2 : 0x0;
			return new SecureUDPMuxPacketV2(seq, id, sa, payload, ts, flags);
		} else
		{
			return new SecureUDPMuxPacketV1(seq, id.getSenderId(), sa, payload);
		}
	}

	/**
	 * Builds a secure packet that has no payload; for v1 the timestamp is dropped.
	 */
	public static UDPMuxPacket buildSecure(SequenceNumber seq, SenderId id, SecurityAssociation sa,
			int ts, int muxversion, boolean include_version)
	{

		if (muxversion == 2)
		{
			int flags = include_version ? 0x2 : 0x0;
			return new SecureUDPMuxPacketV2(seq, id, sa, ts, flags);

		} else
		{
			return new SecureUDPMuxPacketV1(seq, id.getSenderId(), sa);
		}
	}

	/**
	 * static parse method to create a new instance of a UDPMuxPacket
	 * 
	 * @param bytes - byte array containing the packet to be parsed
	 * @return UDPMuxPacket - the generated packet
	 * @throws ParseException when parse fails
	 */
	public final static UDPMuxPacket parse(byte[] bytes)
			throws ParseException, BadVersionException
	{
		// Parses the whole array, starting at index 0.
		return parse(bytes, 0, bytes.length);
	}

	/**
	 * static parse method
	 * @param bytes - a byte buffer containing the packet to be parsed
	 * @param offset - the start of the packet
	 * @param length - the length of the data to be parsed
	 * @return UDPMuxPacket - the parsed packet
	 * @throws ParseException - when the arguments are invalid or parsing fails
	 */
	public final static UDPMuxPacket parse(byte[] bytes, final int offset, final int length)
			throws ParseException, BadVersionException
	{
		// Checks run in this order. A zero length is accepted as long as offset points inside a
		// non-empty array.
		if (bytes == null)
		{
			throw new ParseException("Null pointer passed to UDPMuxPacket parse method.");
		} else if (bytes.length <= 0)
		{
			throw new ParseException("Byte array with bad length passed to UDPMuxPacket parse method: "
					+ bytes.length);
		} else if (offset < 0 || offset >= bytes.length)
		{
			throw new ParseException("Bad offset arg passed to UDPMuxPacket parse method: "
					+ bytes.length);
		} else if (length < 0 || ((offset + length) > bytes.length))
		{
			throw new ParseException("Bad length arg passed to UDPMuxPacket parse method: "
					+ bytes.length);
		}
		try
		{
			//create our bit input stream. We will have to reuse it in all our parse methods
			BitInputStream bit_stream = new BitInputStream(bytes, offset, length * 8);
			// Only the leading type bits are read here to pick a parser. Each parser below gets
			// the original offset and reads the header again from the start.
			int type = (int) bit_stream.readBits(PACKET_TYPE_SIZE);

			Slf4jLoggerManager.getSystemLogger().debug("UDPMuxPacket parse, found packet: type=" + type);
			// Type 0 is a plain V1 packet (UDP_MUX_PACKET_TYPE), 1 is a secure V1 packet, 2 is a
			// link test packet, and 3 is a V2 packet.
			switch (type)
			{
				case 1:
					return SecureUDPMuxPacketV1.parse(bytes, offset, length);

				case UDPMuxPacketV1.UDP_MUX_PACKET_TYPE:
					return UDPMuxPacketV1.parse(bytes, offset, length);

				case 2:
					return UDPMuxLinkTestPacket.parse(bytes, offset, length);

				case 3: //here could be 1 or 0 as 2nd bit
					// This 1-bit flag can only be 0 (plain V2) or 1 (secure V2).
					int secure_bit = (int) bit_stream.readBits(PACKET_V2_SECURE_FLAG_SIZE);
					return getUDPMuxPacketV2(secure_bit, bytes, offset, length);

				default:
					throw new ParseException("UDPMuxPacket parser found invalid type: "
							+ type);
			}
		} catch (UtilsException ue)
		{
			throw new ParseException("Failed to parse UDPMuxPacket. "
					+ "Failed to create BitInputStream: "
					+ ue.getMessage());
		} catch (BadVersionException sdve)
		{
			// BadVersionException is passed through unchanged so callers can tell it apart from
			// other failures. Its catch must stay before catch (Exception).
			throw sdve;
		} catch (Exception se)
		{
			// ParseException thrown by the packet parsers is caught here too and rethrown with
			// this message prefix.
			throw new ParseException("Failed to parse UDPMuxPacket type: "
					+ se.getMessage());
		}
	}

	private static UDPMuxPacket getUDPMuxPacketV2(int secure_bit, byte[] bytes, final int offset, final int length) throws ParseException, BadVersionException
	{

		switch (secure_bit)
		{
			case 1:
				return SecureUDPMuxPacketV2.parse(bytes, offset, length);

			case 0:
				return UDPMuxPacketV2.parse(bytes, offset, length);

		}
		// Reached only for a value other than 0 or 1, which a 1-bit read cannot produce.
		throw new ParseException("UDPMuxPacket parser found invalid secure bit ");
	}
}
