/*
 * Encodes and decodes version 2 UDP mux packets as bit-packed frames. Each frame has an 8-bit flag
 * block, an optional 16-bit version, a sequence number of 8 to 32 bits, a sender id of 16 or 64
 * bits and an 8-bit timestamp, followed by an ack list and the payload. Parsing runs parse,
 * doParse, parseHeader and then parseAckData over one BitInputStream, so the ack reader depends on
 * the sequence width that parseHeader has just stored in m_seq. Writing goes the other way in
 * getPacketBytes, where getHeaderLengthBits plus getAckDataBitLength decide where the payload
 * starts. The sequence, id, timestamp, version and ack set are shared state, and Initialise resets
 * them together.
 */
package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udpmux.BadVersionException;
import com.fennoza.protocol.udpmux.SenderId;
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

public class UDPMuxPacketV2 extends SequencedPacket implements UDPMuxPacket
{
  /**
   * Type code for the first two flag bits; a 2-bit field holds 0 to 3, so 3 is the largest code it
   * can carry.
   */
  protected static final int V2_UDP_MUX_PACKET_TYPE = 3;

  /**
   * Bit widths of the fields inside the leading flag block, which is V2_FLAGS_SIZE bits in all.
   */
  public static final int V2_FLAGS_SIZE          = 8;
  public static final int V2_FLAG_TYPE_SIZE      = 2;
  public static final int V2_FLAG_SECURE_SIZE    = 1;
  public static final int V2_FLAG_VERSION_SIZE   = 1;
  public static final int V2_FLAG_SENDER_ID_SIZE = 2;   // Not all values are used
  public static final int V2_FLAG_SEQUENCE_SIZE  = 2;   // Not all values are used

  /**
   * Widths in bits of the variable header fields that follow the flag block.
   */
  public static final int V2_VERSION_SIZE        = 16;
  public static final int V2_TIMESTAMP_SIZE      = 8;
  public static final int V2_SA_ID_SIZE          = 8;
  public static final int V2_SHORT_ID_SIZE       = 16;
  public static final int V2_LONG_ID_SIZE        = 64;

  /**
   * Allowed sequence widths, listed in the same order as the 2-bit flag values 0 to 3 that
   * sequenceFlagToSize maps to them.
   */
  public enum SequenceNumberSize
  {
    BITS_8( 8), BITS_16(16), BITS_24(24), BITS_32(32);
    public final int bits;
    SequenceNumberSize( int bits_value) {bits = bits_value;}
  }

  /**
   * Allowed sender id widths, matching flag values 0 and 1 in senderIdFlagToSize.
   */
  public enum SenderIdSize
  {
    BITS_16(16), BITS_64(64);
    public int bits;
    SenderIdSize( int bits_value) {bits = bits_value;}
  }

  /**
   * Timestamp carried as an 8-bit header field; parseHeader fills it from the wire and the
   * constructors take it as delta_ts.
   */
  protected int                        m_timestamp;
  /**
   * Kept in a TreeSet, so acks come out sorted and without duplicates, which the step encoding in
   * appendAckData relies on.
   */
  protected Set<SequenceNumber>        m_packets_acked;
  protected SenderId                   m_id;
  /**
   * A value of 0 means the header carries no version field; when a version field is present,
   * parseHeader accepts only 2.
   */
  protected int                        m_version;
  protected boolean                    m_secure;

  /** Default constructor - to assist parse().  Be aware this cannot be used as is */
  UDPMuxPacketV2() { super( new SequenceNumber( 0, SequenceNumberSize.BITS_32.bits), null); }

  /**
   * Fixes the sequence width before any data is set; Initialise later replaces the whole sequence.
   */
  UDPMuxPacketV2( SequenceNumberSize sequence_size)
  {
    super( new SequenceNumber( 0, sequence_size.bits), null);
  }

  /**
   * Uses the whole payload array; a null payload gives offset 0 and length 0.
   */
  UDPMuxPacketV2( SequenceNumber seq, SenderId id, byte[] payload, int delta_ts, int version)
  {
    this( seq, id, payload, 0, (payload!=null) ? payload.length : 0, delta_ts, version);
  }

  UDPMuxPacketV2( SequenceNumber seq, SenderId id, byte[] payload, int offset, int length, int delta_ts, int version)
  {
    super( seq, payload, offset, length);
    Initialise( seq, id, delta_ts, version);
  }

  UDPMuxPacketV2( SequenceNumber seq, SenderId id, int delta_ts, int version)
  {
    this( seq, id, null, 0, 0, delta_ts, version);
  }

  /**
   * Same as the constructor that takes the payload before delta_ts; only the parameter order
   * differs.
   */
  UDPMuxPacketV2( SequenceNumber seq, SenderId id, int delta_ts, byte[] payload, int offset, int length, int version)
  {
    super( seq, payload, offset, length);
    Initialise( seq, id, delta_ts, version);
  }

  /**
   * Resets all header state in one step and starts a new, empty ack set, so acks given earlier to
   * setAckPackets are lost if this runs after them.
   */
  public void Initialise( SequenceNumber seq, SenderId id, int timestamp, int version)
  {
    m_seq  = seq;
    m_packets_acked = new TreeSet<SequenceNumber>();
    m_timestamp = timestamp;
    m_id = id;
    m_version = version;
  }

  @Override
  public int      getType()         { return V2_UDP_MUX_PACKET_TYPE; }

  @Override
  public int      getMuxVersion()   { return 2; }

  @Override
  public boolean  isSecurePacket()  { return m_secure; }

  @Override
  public long     getID()           { return m_id.getSenderId();  }

  @Override
  public int      getSequenceSize() { return m_seq.size(); }

  @Override
  public int getIdSize()
  {
    return m_id.getSize();
  }

  static UDPMuxPacket parse( byte[] bytes) throws ParseException, BadVersionException
  {
    return parse( bytes, 0, bytes.length);
  }

  /**
   * Entry point for decoding; UtilsException from the bit reader is wrapped, so callers see only
   * ParseException or BadVersionException.
   */
  static UDPMuxPacket parse( byte[] bytes, int offset, int length) throws ParseException, BadVersionException
  {
    try
    {
      UDPMuxPacketV2 packet = new UDPMuxPacketV2();

      return doParse( packet, bytes, offset, length);
    }
    catch( UtilsException e)
    {
      throw new ParseException( e);
    }
  }

  protected static UDPMuxPacket doParse( UDPMuxPacketV2 packet, byte[] bytes, int offset, int length)
    throws ParseException, UtilsException, BadVersionException
  {
    // Decode the packet header
    BitInputStream bit_stream = new BitInputStream( bytes, offset, length * 8);

    // The header must be read first, because parseAckData reads the first ack at the sequence
    // width that parseHeader stores in m_seq.
    packet.parseHeader( bit_stream);
    packet.parseAckData( bit_stream);

    long read_bits = bit_stream.getBitsRead();
    // Rounds a partial byte up, e.g. 61 bits read gives 8 bytes, so the payload starts at the next
    // byte boundary.
    int read_bytes = (int)((read_bits + 7)/8);

    // Set message payload
    packet.setPayloadBytes( bytes, offset + read_bytes, length - read_bytes);

    return packet;
  }

  protected void parseHeader( BitInputStream bit_stream) throws ParseException, BadVersionException
  {
    try
    {
      // These three bits are discarded rather than checked, so the type and secure flag are not
      // taken from the wire here.
      bit_stream.readBits( V2_FLAG_TYPE_SIZE + V2_FLAG_SECURE_SIZE);    // skip the type and secure flags
      int version_present = (int)bit_stream.readBits( V2_FLAG_VERSION_SIZE);
      int sequence_size = sequenceFlagToSize( (int) bit_stream.readBits( V2_FLAG_SEQUENCE_SIZE));
      int id_size       = senderIdFlagToSize( (int) bit_stream.readBits( V2_FLAG_SENDER_ID_SIZE));

      int version = 0;

      // Without the version flag the version stays 0, which appendPacketHeaderBits treats as
      // having no version field.
      if( version_present == 1)
      {
        version = (int) bit_stream.readBits( V2_VERSION_SIZE);

        // For now we ONLY support version 2 of the protocol!
        if( version != 2)
          throw new BadVersionException();
      }

      // Fields follow in fixed order (sequence, sender id, then the 8-bit timestamp), with widths
      // taken from the flags just read.
      int raw_seq = (int)bit_stream.readBits( sequence_size);
      SequenceNumber  new_seq = new SequenceNumber( raw_seq, sequence_size);
      long  new_id  = bit_stream.readBits( id_size);
      int  new_ts  = (int) bit_stream.readBits( 8);

      // Replaces the placeholder sequence set by the constructor and clears any acks.
      Initialise( new_seq, new SenderId(new_id, id_size), new_ts, version);
    }
    catch( Exception e)
    {
      // Any failure above, including the version check, is rethrown as a ParseException that keeps
      // only the original message.
      throw new ParseException( "Failed to parse UDPMuxPacketV2 type: " + e.getMessage());
    }
  }

  /**
   * Maps the 2-bit sequence flag to a width, e.g. flag 2 gives 24 bits; any other value gives 0.
   */
  private int sequenceFlagToSize( int flag)
  {
    switch( flag)
    {
    case 0:  return 8;
    case 1:  return 16;
    case 2:  return 24;
    case 3:  return 32;
    default: return 0;
    }
  }

  /**
   * Reverse of sequenceFlagToSize for writing; a width other than 8, 16, 24 or 32 falls back to
   * flag 0.
   */
  private int sequenceSizeToFlag( int size)
  {
    switch( size)
    {
    case 8:  return 0;
    case 16: return 1;
    case 24: return 2;
    case 32: return 3;
    default: return 0;
    }
  }

  /**
   * Flag 0 means a 16-bit id and flag 1 a 64-bit id; any other value gives width 0.
   */
  private int senderIdFlagToSize( int flag)
  {
    switch( flag)
    {
    case 0: return 16;
    case 1: return 64;
    default: return 0;
    }
  }

  /**
   * A width of 64 gives flag 1; any other width, including unlisted ones, gives 0.
   */
  private int senderIdSizeToFlag( int size)
  {
    switch( size)
    {
    case 16: return 0;
    case 64: return 1;
    default: return 0;
    }
  }

  /**
   * Decodes an 8-bit count, then the first ack at full sequence width, then each later ack as an
   * 8-bit step from the one before; with a count of 0 nothing more is read and the set stays
   * empty.
   */
  protected void parseAckData( BitInputStream bit_stream) throws ParseException
  {
    try
    {
      m_packets_acked.clear();

      int ack_count = (int)bit_stream.readBits( 8);

      if( ack_count==0)
        return;

      // Read the first as a complete frame number
      int raw_seq = (int) bit_stream.readBits( m_seq.size());
      SequenceNumber seq = new SequenceNumber( raw_seq, m_seq.size());

      m_packets_acked.add( seq);
      ack_count--;

      // Read the rest as 8 bit differences from the previous
      while( ack_count > 0)
      {
        int diff = (int)bit_stream.readBits( 8);
        // Steps add up, e.g. a first ack of 100 followed by diffs 2 and 5 gives 100, 102 and 107;
        // a diff of 0 repeats a value, and the set keeps only one copy.
        seq = seq.increment( diff);
        m_packets_acked.add( seq);
        ack_count--;
      }
    }
    catch( UtilsException ue) { throw new ParseException( "Failed to parse UDPMuxPacket ack data. readBits() failed: " + ue.getMessage()); }
  }

  @Override
  public void setPayloadBytes( byte[] payload, int start, int length)
  {
    super.setPayloadBytes( payload, start, length);
  }

  @Override
  public List<MessageSegment> getMessageSegments() throws ParseException
  {
    return parseMessageSegments( getPacketPayload());
  }

  /**
   * Splits the payload into consecutive segments whose lengths must fill it end to end; an empty
   * payload yields an empty list.
   */
  protected List<MessageSegment> parseMessageSegments( byte[] payload) throws ParseException
  {
    List<MessageSegment> res = new LinkedList<MessageSegment>();

    int offset = 0;

    // Create message headers over the payload
    while( offset < payload.length)
    {
      MessageSegment seg = MessageHeader.parse( payload, offset, 2);
      // A zero or negative length would leave the offset unchanged and loop forever, so it stops
      // with an error instead.
      if( seg == null || seg.getLength() <= 0)
        throw new ParseException( "Failed to parse UDPMuxPacket message segment at offset " + offset);

      res.add( seg);
      offset += seg.getLength();
    }

    return res;
  }

  /**
   * Writes into the buffer's backing array, which must exist and hold at least getPacketLength
   * bytes or put throws; the buffer is flipped at the end, ready to read from position 0.
   */
  @Override
  public boolean getPacketBytes( ByteBuffer buff)
  {
    buff.clear(); // Set the limit to capacity and position (write pointer) to zero.

    // Bits go straight into the array starting at bit 0, because clear has just reset the
    // position.
    BitOutputStream bos = new BitOutputStream( buff.array(), buff.position() * 8, buff.limit() * 8);

    appendPacketHeaderBits( bos);
    appendAckData( bos);

    // Rounds header plus ack bits up to whole bytes; this must match what the two append calls
    // wrote, or the payload overwrites header bits or leaves a gap after them.
    int header_offset = (getHeaderLengthBits() + getAckDataBitLength() + 7) / 8;

    // This is a bit of a hack to hold the bit written array which may be longer than the data contents
    buff.position( header_offset);
    buff.put( m_payload);

    buff.flip(); // set the limit to the write pointer and the write pointers position to zero.

    return true;
  }

  @Override
  public int getPacketLength()
  {
    // Example: version 2, a 16-bit sequence, a 16-bit id, not secure and three acks give 64 header
    // bits plus 40 ack bits, 104 bits, which rounds to 13 bytes before the payload.
    return m_payload.length + (getHeaderLengthBits() + getAckDataBitLength() + 7) / 8;
  }

  protected void writeType( BitOutputStream bos)
  {
    bos.writeBits( getType(), 2);       // field 1
  }

  /**
   * Writes the 8-bit flag block first, then the fields it describes; with no sequence set, nothing
   * is written.
   */
  protected void appendPacketHeaderBits( BitOutputStream bos)
  {
    if( m_seq == null)
      return;

    bos.writeBits( getType(), 2);       // field 1

    bos.writeBits( m_secure?1:0, 1);  // field 2

    // will be true if the version number needs to be added
    bos.writeBits( (m_version > 0) ? 1:0, 1);        // Field 3

    bos.writeBits( sequenceSizeToFlag(m_seq.size()), 2);         // Field 4
    bos.writeBits( senderIdSizeToFlag(m_id.getSize()), 1);       // Field 5
    bos.writeBits( 0, 1);               // Field 6

    // The version field appears only when m_version is positive, matching the flag bit written
    // above.
    if( m_version > 0)
      bos.writeBits( m_version, 16);    // Field 3 detailed - there was a version passed on the constructor

    bos.writeBits( m_seq.value(), m_seq.size());   // Field 4 detailed
    bos.writeBits( m_id.getSenderId(), m_id.getSize());         // Field 5 details
    bos.writeBits( m_timestamp, 8);     // Field 6
  }

  /**
   * Walks the set in sorted order and writes the count, then the first ack in full, then each
   * later ack as its distance from the previous one; each distance must fit in 8 bits for
   * parseAckData to rebuild it.
   */
  protected void appendAckData( BitOutputStream bos)
  {
    bos.writeBits( m_packets_acked.size(), 8);

    if( m_packets_acked.size() > 0)
    {
      // First ack is written in full, the rest as 8 bit differences from the previous
      SequenceNumber previous = null;

      for( SequenceNumber seq : m_packets_acked)
      {
        if( previous == null)
        {
          bos.writeBits( seq.value(), seq.size());
        }
        else
        {
          int diff = SequenceNumber.getDistance( previous, seq);
          bos.writeBits( diff, 8);
        }

        previous = seq;
      }
    }
  }

  /**
   * Counts the same bits appendAckData writes: 8 for the count, plus the first ack at sequence
   * width and 8 per further ack, e.g. three 16-bit acks give 8 + 16 + 16 = 40.
   */
  protected int getAckDataBitLength()
  {
    if( m_packets_acked.size() == 0)
      return 8;
    else
      return 8+ m_seq.size() + ((m_packets_acked.size()-1) * 8);
  }

  /**
   * Adds 8 flag bits, an optional 16-bit version, the sequence and id at their widths, the 8-bit
   * timestamp, and 8 more bits when m_secure is set.
   */
  public int getHeaderLengthBits()
  {
    return 8 +
           (m_version==0 ? 0 : 16) +
           m_seq.size() +
           m_id.getSize() +
           8 +
           (m_secure ? 8 : 0);
  }

  public int getHeaderLength()
  { return (getHeaderLengthBits() + 7) / 8;  }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#setAckPackets(java.util.List)
   */
  @Override
  public void setAckPackets(List<SequenceNumber> acks)
  {
    // Copying into a TreeSet sorts the list and drops duplicates, as appendAckData needs.
    m_packets_acked = new TreeSet<SequenceNumber>( acks);
  }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#getAckPackets()
   */
  @Override
  public List<SequenceNumber> getAckPackets() { return new LinkedList<SequenceNumber>( m_packets_acked); }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#getTimestamp()
   */
  @Override
  public int getTimestamp() { return m_timestamp; }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#isShortID()
   */
  @Override
  public boolean isShortID() { return m_id.getSize() == 16; }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#isLongID()
   */
  @Override
  public boolean isLongID() { return m_id.getSize() == 64; }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#setSA(com.fennoza.protocol.security.crypto.SecurityAssociation)
   */
  @Override
  public void setSA(SecurityAssociation sa) { /* ignore for now */ }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#validatePacket()
   */
  @Override
  public void validatePacket() throws SecureDataValidationException { /* ignore for now; */ }

  /* (non-Javadoc)
   * @see com.fennoza.protocol.udpmux.packets.UDPMuxPacket#getSAID()
   */
  @Override
  public int getSAID() { return -1; } // Not supported at the moment
}
