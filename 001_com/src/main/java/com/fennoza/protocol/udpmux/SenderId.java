package com.fennoza.protocol.udpmux;

import java.util.Objects;

/**
 * Encodes a sender_id value together with its size in bits.
 *
 * For UDPMux version 2 a short sender_id is 16 bits long,
 * for other versions it is 12 bits long; a long sender_id
 * is always 64 bits long.
 */
public class SenderId {
	public enum Length {
		SHORT,
		LONG
	}

	private final long m_sender_id;

	private final int m_size;

	/**
	 * Creates a new SenderId with the appropriate length
	 * based on the given parameters.
	 *
	 * @param sender_id The sender_id that this object encodes.
	 * @param length The desired length of this sender id.
	 * @param mux_version The version of the UDPMux protocol
	 * that this sender_id is encoding information for.
	 */
	public SenderId(long sender_id, Length length, int mux_version) {
		m_sender_id = sender_id;

		if (mux_version == 2) {
			// Any length other than SHORT, including null, gives 64 bits.
			m_size = (length == Length.SHORT) ? 16 : 64;
		}
		else {
			m_size = (length == Length.SHORT) ? 12 : 64;
		}
	}

	public SenderId(long sender_id, int size) {
		m_sender_id = sender_id;
		// The size is stored as given, without checks.
		m_size = size;
	}

	public SenderId(SenderId sender_id) {
		m_sender_id = sender_id.m_sender_id;
		m_size = sender_id.m_size;
	}

	public long getSenderId() {
		return m_sender_id;
	}

	public int getSize() {
		return m_size;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SenderId senderId = (SenderId) o;
		// Both value and size must match, so the same value at 12 and at 16 bits counts as
		// different.
		return m_sender_id == senderId.m_sender_id &&
			m_size == senderId.m_size;
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_sender_id, m_size);
	}
}
