package com.fennoza.server.buffer;

import com.fennoza.server.protocol.id.StreamID;

/**
 * Implementations learn only which stream has data, not which buffer or protocol.
 */
public interface NewDataListener {
	
	/**
	 * Some packet buffer has new packets for registered entity
	 * identified by streamId parameter.
	 * @param id
	 */
	public void readyForRead(StreamID id);
}
