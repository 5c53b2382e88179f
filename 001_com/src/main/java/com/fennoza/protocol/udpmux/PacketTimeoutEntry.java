/*
 * Immutable key and value pair that holds a sent packet's sequence number together with its
 * timeout time.
 */
package com.fennoza.protocol.udpmux;

/**
 * One sent packet waiting for its acknowledgement: the key (a sequence number) and its value (the
 * time it times out).
 */
public class PacketTimeoutEntry<K, V>
{
	private final K m_key;
	private final V m_value;

	public PacketTimeoutEntry(K key, V value)
	{
		m_key = key;
		m_value = value;
	}

	public K getKey()
	{
		return m_key;
	}

	public V getValue()
	{
		return m_value;
	}
}
