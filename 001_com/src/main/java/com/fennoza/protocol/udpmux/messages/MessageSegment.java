package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.utils.input.BitOutputStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Represents some number of MessageBlocks from the same message.
 */
public class MessageSegment {

  /**
   * The header of the message that this segment belongs to.
   */
  protected MessageHeader m_message;

  /**
   * The blocks within this segment. Should be in order and not contain
   * any null array elements - but we can't guarantee that unless we perform
   * checks.
   */
  protected List<MessageBlock> m_blocks;

  /**
   * Constructs a MessageSegment with a given MessageHeader and no blocks.
   * @param message The MessageHeader to add
   */
  public MessageSegment(final MessageHeader message) {
    // A null block list gives an empty segment.
    this(message, null);
  }

  /**
   * Constructs a MessageSegment with a given MessageHeader and a list
   * of MessageBlocks.
   *
   * @param  message  The Message to enclose
   * @param  blocks   The list of blocks to add to the segment
   */
  public MessageSegment(final MessageHeader message,
    final List<MessageBlock> blocks) {
    this.m_message = message;
    // The list is copied, but the block objects themselves are shared with the caller's list.
    this.m_blocks = new ArrayList<MessageBlock>();
    if (blocks != null) {
      m_blocks.addAll(blocks);
    }
  }

  /**
   * @return The length of this serialised message segment within the UDP
   *         packet (Header + Content)
   */
  public int getLength() {
    // Add 7 so that the header length rounds up to the nearest byte.
    return ((m_message.getHeaderLengthBits() + 7) / 8) + getPayloadLength();
  }

  /**
   *
   * @param block_to_add The block to check the length for.
   * @return The length after adding the block to the message segment.
   */
  public int getLength(final MessageBlock block_to_add) {
    // For positive bit counts, 1 + (bits - 1) / 8 rounds up like (bits + 7) / 8, so 20 bits give 3
    // bytes. The block's length is added as if it were already in the segment.
    return 1 + ((m_message.getHeaderLengthBits(block_to_add) - 1) / 8)
        + getPayloadLength() + block_to_add.getLength();
  }

  /**
   * @return The cumulative length of all MessageBlocks within the segment,
   *           as it is currently composed.
   */
  public int getPayloadLength() {
    int len = 0;
    final Iterator<MessageBlock> i = m_blocks.iterator();
    while (i.hasNext()) {
      final MessageBlock block = i.next();
      len += block.getLength();
    }
    return len;
  }

  /**
   * Adds a MessageBlock to the MessageSegment.
   *
   * @param block The block to add.
   */
  public void addBlock(final MessageBlock block) {
    // The block goes into the segment's list before the header is told about it.
    m_blocks.add(block);
    m_message.addBlock(block);
  }

  /**
   * @return The serialised contents of the MessageHeader together with the
   *         blocks it contains
   * @throws MuxProtocolException When the segment is too short.
   */
  public byte[] getBytes() throws MuxProtocolException {
    final byte[] bytes = new byte[getLength()];

    final BitOutputStream bos = new BitOutputStream(bytes, 0L, bytes.length
        * 8);
    m_message.appendHeader(bos);

    // The header is padded with zero bits to a byte boundary so the blocks start on whole bytes;
    // 20 header bits need 4 pad bits.
    final int extra_bits = m_message.getHeaderLengthBits() % 8;
    if (extra_bits > 0) {
      bos.writeBits(0L, 8 - extra_bits);
    }

    // After padding, the bits written are a multiple of 8, so this is the first block's byte
    // offset.
    int offset = (int) (bos.getBitsWritten() / 8L);

    for (final MessageBlock block : m_blocks) {
      block.writeContent(bytes, offset);
      offset += block.getLength();
    }

    return bytes;
  }

  /**
   * Appends a message segment to the buffer.
   *
   * @param buff Buff to append the segment to.
   * @throws MuxProtocolException
   *           If the segment could not be encoded as there was an issue
   *           with the encoding process.
   */
  public void appendBytes(final ByteBuffer buff) throws MuxProtocolException {
    // The new array is all zero, so the pad bits after the header stay zero without an explicit
    // write.
    final byte[] header = new byte[(m_message.getHeaderLengthBits() + 7)
        / 8];
    final BitOutputStream bos = new BitOutputStream(header, 0L,
      header.length * 8);
    m_message.appendHeader(bos);

    // This advances the ByteBuffer position; a buffer without room throws BufferOverflowException.
    buff.put(header);
    for (final MessageBlock block : m_blocks) {
      block.writeContent(buff);
    }
  }

  /**
   * Appends the segment to the byte array passed in starting at the offset
   * passed in. Make sure you call getLength() to check the length is ok
   * before you call this method.
   *
   * @param buff Buffer to append the segment to.
   * @param offset The offset to start appending to the buffer at.
   * @param length The length of the byte buffer available for writing
   * segments.
   * @throws MuxProtocolException If the segment is too big for the
   * buffer.
   */
  public void appendBytes(final byte[] buff, final int offset,
    final int length) throws MuxProtocolException {
    if ((offset + length) > buff.length) {
      throw new MuxProtocolException(
        "Byte array passed in to MessageSegment appendBytes is too small "
        + "for segement.");
    }
    if (length < getLength()) {
      throw new MuxProtocolException(
        "Byte array passed in to MessageSegment appendBytes is too small "
        + "for segement.");
    }
    // The target may hold earlier data, so the header bytes are zeroed first to keep the pad bits
    // at 0.
    Arrays.fill(buff, offset,
      ((m_message.getHeaderLengthBits() + 7) / 8) + offset,
      (byte) 0);
    final BitOutputStream bos = new BitOutputStream(buff, offset * 8L, length
        * 8L);
    m_message.appendHeader(bos);

    // Header bits are rounded up to whole bytes, and blocks start at that offset.
    int written = (int) (bos.getBitsWritten() + 7L) / 8;

    for (final MessageBlock b : m_blocks) {
      b.writeContent(buff, offset + written);
      written += b.getLength();
    }
  }

  /**
   * @return The MessageHeader
   */
  public MessageHeader getMessage() {
    return m_message;
  }

  /**
   * @return The list of MessageBlocks.
   */
  public List<MessageBlock> getBlocks() {
    // This returns the internal list, so changes to it change this segment.
    return m_blocks;
  }

  /**
   * @return All bytes from all the blocks in the segment as a byte array.
   */
  public byte[] getBlockBytes() {
    int total_size = 0;
    for (final MessageBlock m : m_blocks) {
      total_size += m.getLength();
    }

    final byte[] res = new byte[total_size];

    int pos = 0;
    for (final MessageBlock m : m_blocks) {
      System.arraycopy(m.getContent(), 0, res, pos, m.getLength());
      pos += m.getLength();
    }

    return res;
  }

  /**
   * @return The index of this stream that a message segment came from.
   */
  public int getStreamIndex() {
    return m_message.getStreamIndex();
  }

  /**
   * Make sure that all MessageBlock instances associated with this segment
   * are returned to the pool and that all references to the MessageHeader
   * are cleared.
   */
  public void clear() {
    // Once the header is dropped, getLength and getStreamIndex can no longer be used. The list is
    // emptied afterwards, so a second clear puts nothing back twice.
    m_message = null;
    for (final MessageBlock b : m_blocks) {
      MessageBlockPool.put(b);
    }

    m_blocks.clear();
  }

  /**
   * Ensures clear method is called before the object is garbage collected.
   *
   * @throws Throwable Throws a throwable.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      // Blocks go back to the pool at collection if clear was not called earlier; after an earlier
      // clear there is nothing left to return.
      clear();
    } finally {
      super.finalize();
    }
  }
}
