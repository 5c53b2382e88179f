package com.fennoza.server.firmware;

import com.fennoza.protocol.xml.commands.Command;

import java.nio.ByteBuffer;

/**
 * Implementors of this type will be responsible for sending the messages to
 * the encoder.
 *
 */
public interface FirmwareUpdateExecutorListener {

	/**
	 * send a command to the encoder
	 *
	 * @param c the command to send
	 * @param channelName the name of the encoder channel
	 */
	public void sendFirmwareCommand(Command c, String channelName);

	/**
	 * send firmware chunks to the encoder.
	 * 
	 * @param chunks chunks of the update file
	 */
	public void sendFirmwareChunks(ByteBuffer chunks);

	/**
	 * close the upload channel
	 */
	void closeUploadChannel();

    /**
     * Notification that FirmwareUpdateExecutor is complete and no longer in use
     * @param firmwareUpdateExecutor the completed executor
     */
    void updateComplete(FirmwareUpdateExecutor firmwareUpdateExecutor);

}
