/*
 * Immutable map key that pairs a message type with a stream index and compares by both.
 */
package com.fennoza.protocol.udpmux;

/**
 * Key for one stream of a mux link: the message type and the stream index.
 */
public class TypeAndIndex
{
	public final int type;
	public final int index;

	public TypeAndIndex(int type, int index)
	{
		this.type = type;
		this.index = index;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TypeAndIndex))
			return false;
		TypeAndIndex other = (TypeAndIndex) o;
		return type == other.type && index == other.index;
	}

	@Override
	public int hashCode()
	{
		// E.g. type 2 and index 5 hash to 67; (0, 67) shares that hash, but equals still tells the
		// two apart.
		return 31 * type + index;
	}

	@Override
	public String toString()
	{
		return type + ":" + index;
	}
}
