package com.fennoza.protocol.highlevel.events;

/**
 * Methods to be notified on in response to activities with the viewer channel.
 */
public interface ViewerChannelListener {
	
	/**
	 * Receives video data from the viewer channel. The method
	 * returns quickly, so the actual data copy makes use
	 * of received byte buffer. If the buffer cannot be used,
	 * the method should make use of the length and copy the
	 * existing buffer rather than allocating a new buffer.
	 * @param data
	 * @param size
	 * @return
	 */
	int handleVideoData(byte [] data, int size);
	
	/**
	 * Receives video data from the viewer channel. The method
	 * returns quickly, so the actual data copy makes use
	 * of received byte buffer. If the buffer cannot be used,
	 * the method should make use of the length and copy the
	 * existing buffer rather than allocating a new buffer.
	 * @param data
	 * @param offset
	 * @param size
	 * @return
	 */
	int handleVideoData(byte [] data, int offset, int size);

	/**
	 * Called when the incoming video channel has been
	 * successfully established.
	 */
	void videoChannelConnected();
	
	/**
	 * Called when the incoming video channel couldn't
	 * be established, or if it went down.
	 */
	void videoChannelNotConnected();
	
	
}
