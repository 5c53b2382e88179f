package com.fennoza.protocol.highlevel.events;

/**
 * Used to notify upon the completion of a channel
 * open or retry request.
 */
public interface ConnectionListener {

	/**
	 * Status codes passed to handleConnection; UNKNOWN is the only negative value.
	 */
	int UNKNOWN = -1;
	int SUCCESS = 0;
	int FAIL = 1;
	int BROKEN = 2;
	int CLOSED = 3;

	/**
	 * Method callback.
	 * @param status The connection status (the above values).
	 */
	void handleConnection(int status);

}
