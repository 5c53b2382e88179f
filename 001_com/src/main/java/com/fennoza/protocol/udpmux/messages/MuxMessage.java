package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Instances of this class represent a message received from or about to be
 * sent to the RVP UDP protocol. Messages are split into blocks of up to 32
 * bytes.
 */
public class MuxMessage {

  /** Bits used to hold the message type. */
  public static final int TYPE_SIZE = 5;

  /** Number of bits used to store the long sequence number. */
  public static final int LONG_SEQ_SIZE = 11;

  /** Number of bits used to store the short sequence number. */
  public static final int SHORT_SEQ_SIZE = 5;

  /**
   * Maximum message size in blocks.
   */
  public static final int MAX_MESSAGE_SIZE = 256;

  /** The number of bits used to hold the sequence number for a V2 message. */
  public static final int V2_SEQ_SIZE = 15;

  /** The number of bits used to hold the stream index for a V2 message. */
  public static final int V2_STREAM_IDX_SIZE = 4;

  /** Video message identifying type value. */
  public static final int VIDEO_MESSAGE_TYPE = 0x01;

  /** PTZ message identifying type value. */
  public static final int PTZ_MESSAGE_TYPE = 0x02;

  /** Control message identifying type value. */
  public static final int CONTROL_MESSAGE_TYPE = 0x03;

  /** Hi-Res video message identifying type value. */
  public static final int HI_RES_MESSAGE_TYPE = 0x04;

  /** Update message identifying type value. */
  public static final int UPDATE_MESSAGE_TYPE = 0x05;

  /** Pass-thru message identifying type value. */
  public static final int PASS_THRU_MESSAGE_TYPE = 0x06;

  /** Archive message identifying type value. */
  public static final int ARCHIVE_MESSAGE_TYPE = 0x07;

  /** IPPassThru message identifying type value. */
  public static final int IP_PASS_THRU0_MESSAGE_TYPE = 0x08;

  /** IPPassThru message identifying type value. */
  public static final int IP_PASS_THRU1_MESSAGE_TYPE = 0x09;

  /** IPPassThru message identifying type value. */
  public static final int IP_PASS_THRU2_MESSAGE_TYPE = 0x0A;

  /** IPPassThru message identifying type value. */
  public static final int IP_PASS_THRU3_MESSAGE_TYPE = 0x0B;

  /** GOP Adpative streaming message identifying type value. */
  public static final int GOP_TRANSFER_MESSAGE_TYPE = 0x0C;

  /** Type - Core data type identifier. */
  protected int m_type;

  /**
   * Sequence - Monotonically increasing sequence number for the
   * particular type.
   */
  protected SequenceNumber m_seq;

  /** Message length, immutably set at construction time. */
  protected int m_message_size;

  /**
   * Message content - parts may show null entries until filled.
   */
  protected List<MessageBlock> m_content;

  /** Indicates the stream index that this message came from. */
  protected int m_stream_index;

  /**
   * Constructs a Message from a m_type, m_size and m_seq.
   *
   * @param  type    The core data type identifier
   * @param  seq     The monotonically increasing sequence number
   * @param  message_size   The size of the message in MessageBlocks.
   * @param stream_index The index of the stream it is received from.
   */
  public MuxMessage(final int type, final SequenceNumber seq,
      final int message_size, final int stream_index) {
    // The type must fit the 5-bit TYPE_SIZE field and be nonzero, so 1 to 31.
    if (type < 1 || type >= (1 << TYPE_SIZE)) {
      throw new IllegalArgumentException(
        "Bad type passed to Message constructor: " + type);
    }

    // The size must be 1 to MAX_MESSAGE_SIZE (256) blocks.
    if (message_size < 1 || message_size > MAX_MESSAGE_SIZE) {
      throw new IllegalArgumentException(
        "Bad message size passed to Message constructor: " + message_size);
    }
    this.m_type = type;
    this.m_message_size = message_size;
    this.m_content = new ArrayList<MessageBlock>(m_message_size);
    // Initialise the list.
    for (int i = 0; i < m_message_size; i++) {
      // Each slot starts null, meaning not yet received. isComplete and integrateSegment rely on
      // one slot per block index.
      m_content.add(i, null);
    }
    this.m_seq = seq;
    m_stream_index = stream_index;
  }

  /**
   * Constructs a new Message from a block of content.
   *
   * @param  type        The core data type identifier
   * @param  seq         The sequence number for sequence-ordered data
   * @param  content     The data held within the message
   * @param  stream_index The index of the stream it is received from.
   * @throws MuxProtocolException
   *         If the message could not be correctly constructed.
   */
  public MuxMessage(final int type, final SequenceNumber seq,
      final byte[] content, final int stream_index)
      throws MuxProtocolException {
    if (type < 1 || type >= (1 << TYPE_SIZE)) {
      throw new MuxProtocolException(
        "Bad type passed to Message constructor: " + type);
    }

    if (content == null) {
      throw new MuxProtocolException(
        "Bad null message content passed to Message constructor.");
    }

    if (content.length < 1) {
      throw new MuxProtocolException(
        "Bad length on content passed to Message constructor: "
        + content.length);
    }

    // Round up to the nearest block number using integer arithmetic.
    m_message_size = 1 + ((content.length - 1) / 32);
    // At 32 bytes per block, 70 bytes give 1 + 69 / 32 = 3 blocks. 8192 bytes give 256 blocks and
    // are the most allowed; 8193 give 257 and are rejected.
    if (m_message_size < 1 || m_message_size > MAX_MESSAGE_SIZE) {
      throw new MuxProtocolException(
        "Content length doesn't map to a valid message size: "
        + content.length + ", " + m_message_size);
    }

    m_seq = seq;
    m_type = type;
    m_content = new ArrayList<MessageBlock>(m_message_size);
    m_stream_index = stream_index;

    for (int i = 0; i < m_message_size; i++) {
      // Block i covers bytes from 32 * i for up to 32 bytes, and only the last block can be short.
      // 70 bytes give blocks of 32, 32 and 6.
      final int offset = 32 * i;
      final int len = Math.min(32, content.length
          - offset);
      // Blocks come from MessageBlockPool and are owned by this message.
      final MessageBlock block = MessageBlockPool.get();
      block.setIndex(i);
      block.setContent(content, offset, len);
      m_content.add(block);
    }
  }

  /**
   * Constructs an empty Message from a MessageHeader.
   *
   * @param m MessageHeader to take type, seq and msg size from.
   */
  public MuxMessage(final MessageHeader m) {
    // The header's message size must already be set; the constructor this calls rejects a size of
    // 0.
    this(m.getType(), m.getSequenceNumber(), m.getMessageSize(),
      m.getStreamIndex());
  }

  /**
   * @return The total number of MessageBlocks in this message. This is
   *         the same as the value of m_message_size for the whole
   *         message.
   */
  public int getTotalBlockCount() {
    return m_message_size;
  }

  /**
   * @param first_block The index of the first MessageBlock in the header
   *         being generated (index relative to all blocks in the message).
   * @param block_count The count of the number of blocks in a given
   *         header/segment.
   *
   * @return A BulkMessageHeader for a given message with values for the
   *         type and sequence number pre-initialised.
   */
  protected MessageHeader generateBulkMessageHeader(final int first_block,
      final int block_count) {
    return new BulkMessageHeader(m_type, m_seq, first_block, block_count);
  }

  /**
   * @param first_block The index of the first MessageBlock in the header
   *         being generated (index relative to all blocks in the message).
   * @param block_count The count of the number of blocks in a given
   *         header/segment.
   * @param payload_length The length of the UDP data payload in bytes.
   *
   * @return A FixedLengthMessageHeader for a given message with values
   *         for the type and sequence number pre-initialised.
   */
  protected MessageHeader generateFixedLengthMessageHeader(
    final int first_block, final int block_count,
    final int payload_length) {

    // -1 marks a segment that does not end the message.
    int last_block_length = -1;
    if (first_block + block_count + 1 == this.getTotalBlockCount()) {
      // Work out the length of the last block.
      last_block_length = m_message_size % 32;
      // A remainder of zero means a full 32 byte block.
      if (last_block_length == 0) {
        last_block_length = 32;
      }

      // Map the range 1-32 onto 0-31.
      last_block_length -= 1;
    }

    return new FixedLengthMessageHeader(m_type, m_seq, payload_length,
      first_block, block_count, last_block_length);
  }

  /**
   * @param first_block The index of the first MessageBlock in the header
   *         being generated (index relative to all blocks in the message).
   * @param block_count The count of the number of blocks in a given
   *         header/segment.
   *
   * @return A VariableLengthMessageHeader for a given message with values
   *         for the type, message size and sequence number pre-initialised.
   */
  protected MessageHeader generateVariableLengthMessageHeader(
    final int first_block, final int block_count) {

    int last_block_length = -1;
    if (first_block + block_count == this.getTotalBlockCount()) {
      // Work out the length of the last block.
      last_block_length = m_content.get(this.getTotalBlockCount() - 1).getLength() % 32;
      // A remainder of zero means a full 32 byte block.
      if (last_block_length == 0) {
        last_block_length = 32;
      }
    }

    return new VariableLengthMessageHeader(m_type, m_seq,
      this.getTotalBlockCount(), first_block, block_count,
      last_block_length);
  }

  /**
   * @param first_block The index of the first MessageBlock in the header
   *         being generated (index relative to all blocks in the message).
   * @param block_count The count of the number of blocks in a given
   *         header/segment.
   *
   * @return A MessageHeader for a given message with values for the type,
   *      message size and sequence number pre-initialised.
   * @throws MuxProtocolException When the type or block number parameters
   *         are invalid.
   */
  protected MessageHeader generateHeader(final int first_block,
      final int block_count) throws MuxProtocolException {
    if (first_block < 0 || first_block >= this.getTotalBlockCount()) {
      throw new MuxProtocolException("Bad first block index: "
        + first_block);
    }

    if (block_count < 1 || block_count > this.getTotalBlockCount()) {
      throw new MuxProtocolException("Bad block count: " + block_count);
    }

    // The segment must end at or before the message's last block: with 10 blocks, first 7 and
    // count 3 pass, and count 4 fails.
    if (first_block + block_count > this.getTotalBlockCount()) {
      throw new MuxProtocolException("Block count and first block index "
        + "put the end of the segment past the end of the message.");
    }

    // Every known type gets a variable-length header; any other type throws.
    switch (m_type) {
      case VIDEO_MESSAGE_TYPE: // Video segment type.
      case PTZ_MESSAGE_TYPE: // PTZ Message type
      case CONTROL_MESSAGE_TYPE: // Control message type
      case HI_RES_MESSAGE_TYPE:
      case UPDATE_MESSAGE_TYPE: // Update segment type.
      case PASS_THRU_MESSAGE_TYPE: // Pass-thru segment type.
      case ARCHIVE_MESSAGE_TYPE: // Archive request type.
      case IP_PASS_THRU0_MESSAGE_TYPE:
      case IP_PASS_THRU1_MESSAGE_TYPE:
      case IP_PASS_THRU2_MESSAGE_TYPE:
      case IP_PASS_THRU3_MESSAGE_TYPE:
      case GOP_TRANSFER_MESSAGE_TYPE:
        return this.generateVariableLengthMessageHeader(first_block,
          block_count);

        // Unknown segment type
      default:
        throw new MuxProtocolException("Failed to identify message type: "
          + m_type);

    }
  }

  /**
   * @return True if the Message has all of its MessageBlocks present.
   */
  public boolean isComplete() {

    // The message is complete when no slot is null; the scan runs from the end and stops at the
    // first gap.
    final ListIterator<MessageBlock> li = m_content
        .listIterator(m_content.size());
    while (li.hasPrevious()) {
      if (li.previous() == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Generates a MessageSegement that holds some or all the MessageBlocks
   * that correspond to a given start index and block count.
   *
   * @param start_idx The index (in sequence) of the first block in the list.
   * @param block_count The number of blocks to be selected.
   *
   * @return The MessageSegment that corresponds to the MessageHeader.
   * @throws MuxProtocolException If the segment could not
   *         be correctly constructed.
   */
  public MessageSegment generateSegment(final int start_idx,
      final int block_count) throws MuxProtocolException {

    // Every block in the range is copied, so all of them must be present.
    if (!this.isComplete()) {
      throw new MuxProtocolException("Tried to create a segment from a "
        + "message that isn't complete.");
    }

    if (start_idx < 0 || start_idx >= this.getTotalBlockCount()) {
      throw new MuxProtocolException("Bad start index: " + start_idx);
    }

    if (block_count < 1
        || (start_idx + block_count) > this.getTotalBlockCount()) {
      throw new MuxProtocolException("Bad block count: " + block_count);
    }

    final MessageHeader header = generateHeader(start_idx, block_count);

    final List<MessageBlock> blocks = new ArrayList<MessageBlock>(
      block_count);

    for (int i = 0; i < block_count; i++) {
      // Blocks are copied into fresh pool blocks, so clearing the segment leaves the message's own
      // blocks untouched.
      final MessageBlock block = MessageBlockPool.get();
      block.copy(m_content.get(start_idx + i));
      blocks.add(block);
    }

    return new MessageSegment(header, blocks);
  }

  /**
   * Adds the contents of a MessageSegment to a Message. Checks validity
   * of the segment passed in (see below).
   * <ul>
   * <li>Segment must have same type and sequence number as the message.</li>
   * <li>Segment must have a valid start block index and size.</li>
   * <li>Segment blocks must have consecutive indexes.</li>
   * </ul>
   * Invalid segments are logged and ignored.
   *
   * @param segment The segment to copy blocks from.
   * @throws MuxProtocolException If there is a serious problem with the
   *         Segment that could corrupt the message if integrated without
   *         some kind of logical reconciliation.
   */
  public void integrateSegment(final MessageSegment segment)
      throws MuxProtocolException {

    // A segment for an already finished message is ignored with a warning rather than an
    // exception.
    if (this.isComplete()) {
      Slf4jLoggerManager.getSystemLogger().warn(
        "Tried to integrate a segment to a message that already complete.");
      return;
    }

    final MessageHeader header = segment.getMessage();

    // Mismatched segments are logged and dropped; nothing is thrown.
    if (header.getType() != this.m_type) {
      Slf4jLoggerManager.getSystemLogger().warn(
        "Segment's message type doesn't match message. Expected: "
        + this.m_type + " Got: " + header.getType());
      return;
    }

    if (!header.getSequenceNumber().equals(this.m_seq)) {
      Slf4jLoggerManager.getSystemLogger().warn(
        "Segment's sequence number doesn't match message. "
        + "Expected: " + this.m_seq.toDebugString() + " Got: "
        + header.getSequenceNumber().toDebugString());
      return;
    }

    final List<MessageBlock> blocks = segment.getBlocks();
    // The start index is taken from the first block, so the segment must hold at least one block;
    // an empty list makes get(0) throw IndexOutOfBoundsException.
    final int segment_start = blocks.get(0).getIndex();
    final int segment_size = blocks.size();

    if (segment_start < 0 || segment_start >= this.getTotalBlockCount()) {
      Slf4jLoggerManager.getSystemLogger().warn(
        "Segment has bad start index: " + segment_start + "."
        + "Expected range:0 to " + this.getTotalBlockCount()
        + " for sequence number " + this.m_seq.toDebugString());
      return;
    }

    if (segment_size < 1
        || (segment_start + segment_size) > this.getTotalBlockCount()) {
      Slf4jLoggerManager.getSystemLogger().warn(
        "Segment has bad size: " + segment_size + "Expected greater than"
        + " 1 or less than " + this.getTotalBlockCount() + " when"
        + " added to the start segment offset of " + segment_start
        + " for sequence number " + this.m_seq.toDebugString());
      return;
    }

    int idx = segment_start;

    // The list is padded with null slots until it reaches the start index.
    while (m_content.size() < idx) {
      m_content.add(m_content.size(), null);
    }

    for (final MessageBlock b : blocks) {

      // Blocks must be consecutive from the start index. On a mismatch the loop stops, and blocks
      // already copied from this segment stay in the message.
      if (idx != b.getIndex()) {
        Slf4jLoggerManager.getSystemLogger().warn(
          "Bad block index: is= " + b.getIndex() + ", expected= " + idx);
        return;
      }

      // Only empty slots are filled, so a duplicate never replaces a block already received. The
      // copy is a pool block owned by the message, which leaves the segment free to be cleared.
      if (m_content.get(b.getIndex()) == null) {
        final MessageBlock new_block = MessageBlockPool.get();
        new_block.copy(b);
        // Removing and then inserting at the same index keeps the list size and every other
        // block's position unchanged.
        m_content.remove(b.getIndex());
        m_content.add(b.getIndex(), new_block);
      }

      idx++;
    }
  }

  /**
   * @return The length of the complete message, in bytes.
   * @throws MuxProtocolException Thrown if an attempt is made to get the
   *           length of an incomplete message.
   */
  public int getLength() throws MuxProtocolException {

    if (!this.isComplete()) {
      throw new MuxProtocolException("Attmepted to get the length from "
        + "an incomplete message.");
    }

    int len = 0;
    for (final MessageBlock b : m_content) {
      // The actual block lengths are summed, so a short last block counts at its real size: 70
      // bytes give 32 + 32 + 6.
      len += b.getLength();
    }
    return len;
  }

  /**
   * @return The current type
   */
  public int getType() {
    return m_type;
  }

  /**
   * Copy the current content into a byte array. Callers of this method should be
   * aware that a copy operation is performed here and take this into account.
   * @return A new byte array containing the current contents held by the
   *          message.
   * @throws MuxProtocolException Thrown if an attempt is made to get content
   *  from an incomplete message.
   */
  public byte[] getContents() throws MuxProtocolException {

    if (!this.isComplete()) {
      throw new MuxProtocolException("Attmepted to get content from an "
        + "incomplete message.");
    }
    final byte[] bytes = new byte[getLength()];

    int offset = 0;
    for (final MessageBlock b : m_content) {
      // Blocks are written back to back in index order.
      b.writeContent(bytes, offset);
      offset += b.getLength();
    }

    return bytes;
  }

  /**
   * @param buff The buffer to write all contents to.
   * @throws MuxProtocolException If the message is not complete.
   */
  public void writeContents(final ByteBuffer buff)
      throws MuxProtocolException {
    if (!this.isComplete()) {
      throw new MuxProtocolException("Attmepted to get content from an "
        + "incomplete message.");
    }
    for (final MessageBlock b : m_content) {
      b.writeContent(buff);
    }
  }

  /**
   * @return The sequence number value held by the Message
   */
  public SequenceNumber getSeq() {
    return m_seq;
  }

  /**
   * Reports the blocks that have been received for the message.
   * @return A string containing a list of blocks received by the message.
   */
  public String blockReport() {
    // This lists runs of received blocks. With blocks 0 to 3 and 7 to 9 present the result is
    // "0-3, 7-9", a lone block 5 shows as "5-5", and no blocks give "EMPTY".
    final StringBuffer res = new StringBuffer();

    int idx = 0;
    while (idx < m_message_size) {
      while (idx < m_message_size && m_content.get(idx) == null) {
        idx++;
      }

      if (idx == m_message_size) {
        break;
      }

      if (res.length() != 0) {
        res.append(", ");
      }

      // This prints the block's own m_index field, not its list position.
      res.append(m_content.get(idx).m_index);
      res.append("-");

      while (idx < m_message_size && m_content.get(idx) != null) {
        idx++;
      }

      // idx now points one past the run, so idx - 1 is the run's last present block.
      res.append(m_content.get(idx - 1).m_index);
    }

    if (res.length() == 0) {
      return "EMPTY";
    } else {
      return res.toString();
    }
  }

  /**
   * @return The stream index.
   */
  public int getStreamIndex() {
    return m_stream_index;
  }

}
