package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * MessageHeader represents the header for a message passed in the RVP UDP
 * MUX protocol. It handles parsing and serialisation of specific variants
 * of the message header.
 */
public abstract class MessageHeader {

  /** Number of bits to encode the message size in (makes max 255). */
  protected static final int MESSAGE_SIZE_SIZE = 8;

  /** Number of bits used to encode the length of the last block.
   */
  protected static final int LAST_BLOCK_LENGTH_SIZE = 5;

  /**
   * Number of bits used to encode the number of blocks contained in a
   * message fragment.
   */
  protected static final int MAX_BLOCK_COUNT_SIZE = 6;

  /**
   * Number of bits used to encode the index of the first message block
   * in a message when it is fragmented.
   */
  protected static final int MAX_FIRST_BLOCK_INDEX_SIZE = 8;

  /** Type - Core data type identifier. */
  protected int m_type;

  /**
   * Sequence - Monotonically increasing sequence number for the
   * particular type.
   */
  protected SequenceNumber m_seq;

  /**
   * Sequence length - can be same as m_seq.size() but doesn't have to
   * be if the sequence number passed around is shorter.
   */
  protected int m_seq_length;

  /**
   * Message length.
   */
  protected int m_message_size;

  /** Index of the first block covered by this header. */
  protected int m_first_block_index;

  /** Number of blocks covered by this header. */
  protected int m_block_count;

  /** The size of the last block in the message. */
  protected int m_last_block_length;

  /**
   * Number of bits required to store the index of the first block in
   * this message. This value can be 1-8 inclusive and is dependent on
   * the length of the message.
   */
  protected int m_first_index_size;

  /**
   * Number of bits required to store the length of the block - from the
   * field indicating the index of the first block to the end of the
   * message. This value can be 1-6 inclusive and is dependent on the
   * length of the message.
   */
  protected int m_block_count_size;

  /** Indicates the stream that a request came from. */
  protected int m_stream_idx;

  /**
   * Constructs an empty MessageHeader.
   *
   * @param type Message type code.
   * @param seq_length Length in bits of the sequence number.
   */
  protected MessageHeader(final int type, final int seq_length) {
    // appendHeader writes the type in 5 bits, so only 1 to 31 fit, and 0 is rejected.
    if (type < 1 || type > 31) {
      throw new IllegalArgumentException(
        "Invalid type passed to message header constructor: " + type);
    }

    // The sequence number field must be between 1 and 64 bits wide.
    if (seq_length < 1 || seq_length > 64) {
      throw new IllegalArgumentException(
        "Invalid sequence length seq_length passed to message header "
        + "constructor: " + seq_length);
    }

    // This constructor leaves m_seq null. parseHeader or setSequenceNumber must set it before
    // appendHeader, getHeaderLengthBits, equals or hashCode are used, because each of them
    // dereferences it.
    m_type = type;
    m_seq_length = seq_length;
  }

  /**
   * Constructs an empty MessageHeader.
   *
   * @param type Message type code.
   * @param seq Sequence number of message, length taken from this.
   */
  protected MessageHeader(final int type, final SequenceNumber seq) {
    if (type < 1 || type > 31) {
      throw new IllegalArgumentException(
        "Invalid type passed to message header constructor: " + type);
    }

    // A null seq throws NullPointerException here, before the range check runs.
    if (seq.size() < 1 || seq.size() > 64) {
      throw new IllegalArgumentException(
        "Invalid sequence number passed to message header "
        + "constructor: " + seq.size());
    }

    m_type = type;
    // Later calls to setSequenceNumber build numbers of this same width.
    m_seq_length = seq.size();
    m_seq = seq;
  }

  /**
   * Contains common code from the constructors of subclasses.
   *
   * @param first_block_index Index of the first block
   *        in the message body that this header refers to.
   * @param block_count The number of blocks below this header.
   * @param last_block_length the length of the last block - only required
   *        when refering to the last block.
   */
  protected void Initialise(final int first_block_index,
    final int block_count, final int last_block_length) {
    // The block count must be 1 to 64.
    if (block_count < 1 || block_count > 64) {
      throw new IllegalArgumentException(
        "Passed invalid block count to MessageHeader: " + block_count);
    }

    // setMessageSize must already have set m_message_size; while it is still 0, every index is
    // rejected. A segment may end exactly at the message end: with 10 blocks, first index 7 and
    // count 3 pass, and count 4 fails.
    if ((first_block_index < 0)
        || ((first_block_index + block_count) > m_message_size)) {
      throw new IllegalArgumentException(
        "Passed invalid 1st block index to FixedLengthMessageHeader: "
        + first_block_index);
    }

    m_first_block_index = first_block_index;
    m_block_count = block_count;
    // A one-block message carries no index or count fields (width 0), so its only possible first
    // index is 0.
    if (m_message_size > 1) {
      calculateFieldSizes();
    } else {
      if (m_first_block_index != 0) {
        throw new IllegalArgumentException(
          "First block index must be 0 for single block messages.");
      }
      m_first_index_size = 0;
      m_block_count_size = 0;
    }

    // -1 means no last block length. A length of 1 to 32 bytes is required exactly when the
    // segment reaches the end of the message, and refused otherwise. With 10 blocks, first 7 and
    // count 3 must supply one, and first 5 and count 3 must pass -1.
    if (last_block_length != -1) {
      if ((last_block_length < 1) || (last_block_length > 32)) {
        throw new IllegalArgumentException(
          "Passed invalid last block length to FixedLengthMessageHeader: "
          + last_block_length);
      }
      if (first_block_index + block_count != m_message_size) {
        throw new IllegalArgumentException(
          "FixedLengthMessageHeader supplied a last block length "
          + "when not required.");
      }
    } else {
      if (first_block_index + block_count == m_message_size) {
        throw new IllegalArgumentException(
          "FixedLengthMessageHeader requires a last block length.");
      }
    }

    m_last_block_length = last_block_length;
  }

  /**
   * Calculates the bit length of the first block number and block count
   * fields based on the total block count and the current first block
   * index and block count.
   */
  private void calculateFieldSizes() {
    // The index field width is the position of the highest set bit of (message size - 1), and at
    // least 1. For 10 blocks, 9 is binary 1001, so both fields are 4 bits. For 256 blocks, 255
    // gives 8 bits and the count field is capped at 6. For 2 blocks, the width is 1 bit.
    if (m_message_size > 1) {
      // Find the MSB of message size - 1.
      int i = MAX_FIRST_BLOCK_INDEX_SIZE;
      // Subtraction binds tighter than &, so this tests (m_message_size - 1) against the mask.
      // Only bits 0 to 7 are examined, counting down from MAX_FIRST_BLOCK_INDEX_SIZE.
      while (((m_message_size - 1 & ((1 << (i - 1)))) == 0) && (i > 1)) {
        i--;
      }

      if (i == 0) {
        throw new IllegalArgumentException(
          "Message size appears to have no bits set.");
      }

      this.m_first_index_size = i;
      this.m_block_count_size = Math.min(m_first_index_size,
        MAX_BLOCK_COUNT_SIZE);
    } else {
      // A size of 0 (the unset default) or 1 has no index or count fields.
      this.m_block_count_size = 0;
      this.m_first_index_size = 0;
    }
  }

  /**
   * @param bos BitOutputStream to append the header to.
   */
  public void appendHeader(final BitOutputStream bos) {
    // Write the type, then the sequence number.
    bos.writeBits(m_type, 5);
    // Only the 5-bit type and the sequence number are written here, with no padding; callers pad
    // up to the next byte.
    bos.writeBits(m_seq.value(), m_seq.size());
  }

  /**
   * @return The length of the header in bytes, rounding up to the nearest
   *         byte.
   */
  public int getHeaderLength() {
    // Bits are rounded up to whole bytes: 5 + 11 = 16 bits is 2 bytes, and 5 + 15 = 20 bits is 3.
    return ((getHeaderLengthBits() + 7) / 8);
  }

  /**
   * @return The length of the header in bits, in the absence of padding.
   */
  public int getHeaderLengthBits() {
    return (5 + m_seq.size());
  }

  /**
   *
   * @param block_to_add the MessageBlock to get the header len for.
   * @return The length of the header in bits, in the absence of padding, with
   * the length of block_to_add taken into account.
   */
  public int getHeaderLengthBits(final MessageBlock block_to_add) {
    return (5 + m_seq.size());
  }

  /**
   * Indicates whether this header represents a message that has all of
   * its blocks present.
   *
   * @return True if the header has its first block index set to 0 and
   *         covers the entire message.
   */
  public boolean isComplete() {
    // For a 10-block message this needs first index 0 and count 10.
    return m_first_block_index == 0 && m_block_count == m_message_size;
  }

  /**
   * Template method for subclasses to implement subclass-specific parsing
   * logic.
   *
   * @param bis BitInputStream to read the header from.
   * @throws ParseException If the header could not be parsed correctly.
   */
  protected void parseHeader(final BitInputStream bis) throws ParseException {
    // The static parser has already read the 5-bit type, so the stream must sit just after it.
    // Only the m_seq_length-bit sequence number is read here.
    try {
      final int raw_seq = (int) bis.readBits(m_seq_length);
      m_seq = new SequenceNumber(raw_seq, m_seq_length);
    } catch (final UtilsException ue) {
      // Read failures, such as a buffer ending mid-field, are reported as ParseException.
      throw new ParseException("BitInputStream read failed: " + ue.getMessage());
    }
  }

  /**
   * Constructs a new, empty MessageHeader of a specific type.
   *
   * @param  type             The type of MessageHeader to create
   * @param mux_version The version of the MUX protocol.
   *
   * @return A new, empty MessageHeader with the type set.
   * @throws IllegalArgumentException If the type is not recognised.
   */
  public static MessageHeader generateEmptyHeader(final int type,
      final int mux_version) {

    // Types 1 to 12 are accepted, and the header kind depends only on mux_version. Types 0 and 13
    // to 31 throw, and the static parseHeader turns that into ParseException.
    switch (type) {
      case 0x01: // Video segment type.
        return MessageHeader.getMessageHeader(type, mux_version);

      case 0x02: // PTZ Message type
      case 0x03: // Control message type
      case 0x04: // Hi-Res
      case 0x05: // Update segment type.
      case 0x06: // Pass-thru segment type.
      case 0x07: // Archive Message type
      case 0x08: // IP Pass-thru0 Message Type
      case 0x09: // IP Pass-thru1 Message Type
      case 0x0A: // IP Pass-thru2 Message Type
      case 0x0B: // IP Pass-thru3 Message Type
      case 0x0C:
        return MessageHeader.getMessageHeader(type, mux_version);

        // Unknown segment type
      default:
        throw new IllegalArgumentException(
          "Failed to identify message type: " + type);

    }
  }

  private static MessageHeader getMessageHeader(final int type,
      final int mux_version) {
    // Version 2 uses a 15-bit sequence number; every other version value gets the 11-bit
    // variable-length form.
    if (mux_version == 2) {
      return new V2MessageHeader(type, MuxMessage.V2_SEQ_SIZE);
    } else {
      return new VariableLengthMessageHeader(type,
        MuxMessage.LONG_SEQ_SIZE);
    }
  }

  /**
   * Parses and returns a message header from a byte buffer.
   *
   * @param  buffer            Buffer holding the serialised data
   * @param  offset            Offset in the buffer where the message header
   *                           begins
   * @param mux_version The version of the MUX protocol.
   *
   * @return The parsed message header.
   * @throws ParseException If the buffer could not be parsed properly.
   */
  private static MessageHeader parseHeader(final byte[] buffer, final int offset,
      final int mux_version) throws ParseException {
    int type = 0;
    BitInputStream bis = null;

    try {
      // Start and length are given in bits: offset 4 in a 100-byte buffer starts at bit 32 with
      // 768 bits available.
      bis = new BitInputStream(buffer, offset * 8,
        (buffer.length - offset) * 8);

      // Get the type first and then allocate the correct type of header.
      type = (int) bis.readBits(5);
    } catch (final UtilsException ue) {
      throw new ParseException("BitInputStream failed: " + ue.getMessage());
    }

    MessageHeader msg;

    try {
      msg = generateEmptyHeader(type, mux_version);
    } catch (final IllegalArgumentException iae) {
      throw new ParseException(iae.getMessage());
    }

    // The subclass continues reading from the same stream, right after the type bits.
    msg.parseHeader(bis);

    return msg;
  }

  /**
   * Parses and returns a MessageSegment from a byte buffer.
   *
   * @param buffer Buffer holding the serialised data
   * @param offset Offset in the buffer where the
   *               message header begins
   * @param mux_version The version of the MUX protocol.
   *
   * @return The MessageSegment parsed.
   * @throws ParseException If the segment could not be
   * parsed properly.
   */
  public static MessageSegment parse(final byte[] buffer, final int offset,
      final int mux_version) throws ParseException {

    // An offset equal to the buffer length passes this check and leaves zero bits to read.
    if (offset > buffer.length) {
      throw new ParseException("Buffer is too short for the offset supplied.");
    }

    final MessageHeader msg = parseHeader(buffer, offset, mux_version);
    if (msg == null) {
      return null;
    }
    // The segment body begins at the first byte after the header, rounded up to a whole byte.
    return msg.parseMessageSegment(buffer, offset + msg.getHeaderLength());
  }

  /**
   * Parses and returns a MessageSegment from a byte buffer.
   *
   * @param  buffer  Buffer holding the serialised data
   * @param mux_version The version of the MUX protocol.
   *
   * @return         The MessageSegment parsed.
   * @throws ParseException If the data in the buffer couldn't
   * be parsed properly.
   */
  public static MessageSegment parse(final byte[] buffer,
      final int mux_version) throws ParseException {
    return parse(buffer, 0, mux_version);
  }

  /**
   * @return The type of the data contained in the MessageHeader's body
   */
  public int getType() {
    return m_type;
  }

  /**
   * @return The monotonically increasing sequence number for messages
   *         with this header
   */
  public SequenceNumber getSequenceNumber() {
    return m_seq;
  }

  /**
   * @param val Sequence number
   */
  public void setSequenceNumber(final int val) {
    m_seq = new SequenceNumber(val, m_seq_length);
  }

  @Override
  public boolean equals(final Object obj) {
    // Classes must match exactly, so headers of different subclasses never compare equal. Only
    // type and sequence number are compared, so headers for different segments of one message are
    // equal; hashCode uses the same two fields.
    if (obj != null && obj.getClass() == this.getClass()) {
      final MessageHeader other = (MessageHeader) obj;
      return other.m_type == m_type && m_seq.equals(other.m_seq);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return m_type ^ m_seq.hashCode();
  }

  /**
   * @return the total number of MessageBlocks in this message.
   */
  public int getMessageSize() {
    return m_message_size;
  }

  /**
   * @param message_size The new message size
   */
  public void setMessageSize(final int message_size) {
    // Field widths are recomputed on every change. Initialise checks its indexes against this
    // size, so it must be set first.
    m_message_size = message_size;
    calculateFieldSizes();
  }

  // Logic for parsing message data.

  /**
   * True if this header must be the last part of a given message.
   * @return True if this must be the last header part in a message.
   */
  abstract boolean mustBeLast();

  /**
   * Adds a MessageBlock to a MessageHeader.
   * @param block The MessageBlock to add.
   */
  public abstract void addBlock(final MessageBlock block);

  /**
   * Parses the content of the buffer after the message header into a
   * MessageSegment.
   *
   * @param bytes Buffer holding the serialised data
   * @param offset Offset in the buffer where the
   *      message content begins.
   *
   * @return A new MessageSegment consisting of contents, corresponding
   *         to the MessageHeader and a list of MessageBlocks.
   * @throws ParseException If the buffer could not be parsed properly.
   */
  public MessageSegment parseMessageSegment(final byte[] bytes,
    int offset) throws ParseException {

    try {

      // At least one byte must follow the header.
      if (offset >= bytes.length) {
        throw new ParseException("No bytes available in buffer.");
      }

      // Do a check of the buffer validity.
      final int blocks_in_whole_packet = 1 + ((bytes.length - offset - 1)
          / 32);
      // Remaining bytes are rounded up to blocks, so 70 bytes give 1 + 69 / 32 = 3. This only
      // counts blocks; the short last block is checked separately below.
      if (blocks_in_whole_packet < m_block_count) {
        throw new ParseException(
          "The data remaining in the buffer is not enough "
          + "to satisfy the message header.");
      }

      // Read the message body.
      final List<MessageBlock> blocks = new ArrayList<MessageBlock>();

      // Every block except the segment's last is read as a full 32 bytes. With first index 4 and
      // count 3, blocks 4 and 5 are read here and block 6 below.
      int block_index = m_first_block_index;
      final int last_block_in_packet = m_first_block_index + (m_block_count
          - 1);
      while (block_index < last_block_in_packet) {

        // Blocks come from MessageBlockPool and belong to the returned segment;
        // MessageSegment.clear hands them back.
        final MessageBlock block = MessageBlockPool.get();
        block.setIndex(block_index++);

        block.setContent(bytes, offset, 32);
        blocks.add(block);
        offset += 32;

      }

      // Only the final block of the whole message uses m_last_block_length; a segment that ends
      // earlier closes with a full 32-byte block.
      if (last_block_in_packet == (m_message_size - 1)) {
        // Last block in the packet is the last block of the message.
        if ((bytes.length - offset) < m_last_block_length) {
          throw new ParseException("Last part of the buffer is not long enough"
            + " to satisfy the last message block.");
        }
        final MessageBlock block = MessageBlockPool.get();
        block.setIndex(block_index);

        // Read the last block.
        block.setContent(bytes, offset, m_last_block_length);
        blocks.add(block);
      } else {
        // Last block in the packet is a full-size block.
        final MessageBlock block = MessageBlockPool.get();
        block.setIndex(block_index);

        // Read the last block.
        block.setContent(bytes, offset, 32);
        blocks.add(block);
      }

      return new MessageSegment(this, blocks);
    } catch (final MuxProtocolException e) {
      // Any MuxProtocolException raised while filling blocks is rethrown as ParseException, with
      // the cause kept.
      throw new ParseException("Caught exception while trying to parse"
        + " message segment.", e);
    }
  }

  /**
   * @return The index of this stream that a message segment came from.
   */
  public int getStreamIndex() {
    return m_stream_idx;
  }

  /**
   * @param index The index of the stream that this segment came from.
   *
   * @return The stream index passed in.
   */
  public int setStreamIndex(final int index) {
    m_stream_idx = index;
    return index;
  }
}
