/*
 * Keeps a process-wide pool of reusable MessageBlock objects. Once initialised, get hands out a
 * pooled block after clearing its length and index, or allocates a new one when the pool is empty,
 * and put returns blocks to the pool. Before initialisation, get always allocates and put discards
 * the block.
 */
package com.fennoza.protocol.udpmux.messages;

import java.util.LinkedList;
import java.util.List;

/**
 * A generator/pool for MessageBlocks since they'll be regularly allocated and
 * deallocated in large numbers.
 */
public class MessageBlockPool {

	private static MessageBlockPool s_instance = null;

	protected List<MessageBlock> m_pool;
	protected int m_current_size;
	protected int m_maximum_size;

	private MessageBlockPool(int initial_size, int maximum_size) {
		if (maximum_size > 0 && initial_size > maximum_size) {
			throw new IllegalArgumentException(
					"Invalid sizes passed to MessageBlockPool: " + initial_size
							+ ", " + maximum_size);
		}

		m_maximum_size = maximum_size;
		m_pool = new LinkedList<MessageBlock>();

		for (int i = 0; i < initial_size; ++i) {
			m_pool.add(new MessageBlock());
		}
	}

	/**
	 * This is a sort-of-singleton; it may only be initialised once. Without
	 * initialisation blocks are simply allocated on demand.
	 */
	public static void initialised(int initial_size) {
		// A maximum of -1 leaves the pool unbounded.
		initialised(initial_size, -1);
	}

	public static void initialised(int initial_size, int maximum_size) {
		if (s_instance != null) {
			throw new IllegalStateException("Pool already initialised.");
		}
		s_instance = new MessageBlockPool(initial_size, maximum_size);
	}
			
	public static MessageBlock get() {
		if (s_instance == null) {
			return new MessageBlock();
		} else {
			synchronized (s_instance.m_pool) {
				if (s_instance.m_pool.size() > 0) {
					MessageBlock b = s_instance.m_pool.remove(0);
					// clear resets the length and index to -1 but keeps the old bytes, so callers
					// must set both before using the block.
					b.clear();
					return b;
				} else {
					return new MessageBlock();
				}
			}	
		}
	}

	public static void put(MessageBlock block) {
		if (s_instance == null) {
			return;
		}
		
		synchronized (s_instance.m_pool) {
			// A block is kept while the pool holds at most the maximum, so with a maximum of 2 a
			// third block is still accepted.
			if (s_instance.m_maximum_size < 0
					|| s_instance.m_pool.size() <= s_instance.m_maximum_size) {
				s_instance.m_pool.add(block);
			}
		}
	}

	public static Object size() {
		if (s_instance == null) {
			return 0;
		}
		return s_instance.m_pool.size();
	}

}
