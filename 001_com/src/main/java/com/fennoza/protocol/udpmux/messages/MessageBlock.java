package com.fennoza.protocol.udpmux.messages;

import com.fennoza.protocol.udpmux.MuxProtocolException;

import java.nio.ByteBuffer;

/**
 * A representation of one of the message blocks in a packet.
 */
public class MessageBlock {

	/**
	 * The universal block size for all MessageBlocks
	 */
	public static final int BLOCK_SIZE = 32;

	protected int m_index;
	protected byte[] m_content;
	protected int m_length;

	public MessageBlock() {
		m_index = -1;
		m_length = -1;
		// The buffer is always BLOCK_SIZE bytes; m_length says how many are valid, -1 meaning
		// unset.
		m_content = new byte[BLOCK_SIZE];
	}

	/**
	 * Constructor. Copies the array passed in.
	 */
	public MessageBlock(int index, byte[] content, int offset, int len) {
		m_index = index;
		m_content = new byte[BLOCK_SIZE];
		m_length = len;
		// len is not range-checked here; above BLOCK_SIZE, System.arraycopy throws.
		System.arraycopy(content, offset, m_content, 0, len);
	}

	public int getLength() {
		return m_length;
	}

	public byte[] getContent() {
		// Returns the internal array; only the first getLength() bytes are meaningful.
		return m_content;
	}

	/**
	 * Set the content to the whole of the passed in byte array.
	 */
	public void setContent(byte[] new_content)
			throws MuxProtocolException {
		if (new_content == null)
			throw new MuxProtocolException("Content array passed in is null.");
		setContent(new_content, 0, new_content.length);
	}

	/**
	 * Set the content of this block to the passed in array.
	 * 
	 * @throws MuxProtocolException
	 */
	public void setContent(byte[] new_content, int offset, int length)
			throws MuxProtocolException {
		if (new_content == null)
			throw new MuxProtocolException("Content array passed in is null.");
		if (length > BLOCK_SIZE)
			throw new MuxProtocolException(
					"Length passed in is too large for block: " + length);
		// Negative offset or length are not checked here, so System.arraycopy throws instead of
		// MuxProtocolException.
		if ((new_content.length - offset) < length)
			throw new MuxProtocolException(
					"Byte array passed in doesn't have enough data for length specified.");
		System.arraycopy(new_content, offset, m_content, 0, length);
		m_length = length;
	}

	/**
	 * Set the content of this block from the passed in buffer.
	 * 
	 * @throws MuxProtocolException
	 */
	public void setContent(ByteBuffer buff, int length)
			throws MuxProtocolException {
		if (buff == null)
			throw new MuxProtocolException("Content array passed in is null.");
		if (length > BLOCK_SIZE)
			throw new MuxProtocolException(
					"Length passed in is too large for block: " + length);
		if (buff.remaining() < length)
			throw new MuxProtocolException(
					"Byte buffer passed in doesn't have enough data for length specified.");
		// Advances the buffer's position by length.
		buff.get(m_content, 0, length);
		m_length = length;
	}

	/**
	 * Add the data in this MessageBlock to the end of the ByteBuffer.
	 */
	public void writeContent(ByteBuffer buff)
			throws MuxProtocolException {
		if (m_length < 0)
			throw new MuxProtocolException(
					"This message block doesn't have a valid length: "
							+ m_length);
		try {
			// Running past the buffer's limit surfaces as MuxProtocolException.
			buff.put(m_content, 0, m_length);
		} catch (Exception e) {
			throw new MuxProtocolException(
					"Caught exception while adding to ByteBuffer.", e);
		}
	}

	/**
	 * Add the data in this MessageBlock to the byte array at the offset point.
	 */
	public void writeContent(byte[] bytes, int offset)
			throws MuxProtocolException {
		if (m_length < 0)
			throw new MuxProtocolException(
					"This message block doesn't have a valid length: "
							+ m_length);
		if ((bytes.length - offset) < m_length)
			throw new MuxProtocolException(
					"Byte array passed in is too short.");
		System.arraycopy(m_content, 0, bytes, offset, m_length);
	}

	public int getIndex() throws IllegalStateException {
		if (m_index < 0)
			throw new IllegalStateException(
					"This message block doesn't have a valid index: " + m_index);
		return m_index;
	}

	/**
	 * @throws MuxProtocolException
	 */
	public void setIndex(int index) throws MuxProtocolException {
		if (index < 0)
			throw new MuxProtocolException(
					"This index passed in to the block isn't valid index: "
							+ index);
		// Accepts indexes 0 to 256.
		if (index > 256)
			throw new MuxProtocolException(
					"This index passed in to the block isn't valid index: "
							+ index);
		m_index = index;
	}

	/**
	 * Reset this block so it can be reused.
	 */
	public void clear() {
		// Content bytes stay in place; length -1 makes writeContent refuse the block and index -1
		// makes getIndex throw, until new values are set.
		m_length = -1;
		m_index = -1;
	}

	/**
	 * Copy the length, index and content of another block into this one.
	 */
	public void copy(MessageBlock source) {
		m_length = source.m_length;
		m_index = source.m_index;
		// Copies only the valid bytes; a source with length -1 makes System.arraycopy throw.
		System.arraycopy(source.m_content, 0, m_content, 0, m_length);
	}

}
