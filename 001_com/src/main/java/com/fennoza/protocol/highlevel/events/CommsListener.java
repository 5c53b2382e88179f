package com.fennoza.protocol.highlevel.events;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;

/**
 * A listener informing about the status of a comms layer send.
 * This listener is notified about success and failure of
 * background transfers.
 */
public interface CommsListener {

	/**
	 * No error occurred.
	 */
	int FINISHED = 0;

	/**
	 * Connection established to Spectra.
	 */
	int CONNECTED = 1;

	/**
	 * Could not establish a connection to Spectra.
	 */
	int CONNECTION_FAILED = 2;

	/**
	 * We connected OK but the actual data transfer failed.
	 */
	int SEND_FAILED = 3;

	/**
	 * The send timed out before it could be completed.
	 */
	int SEND_TIMEOUT = 5;

	/**
	 * The request was cancelled.
	 */
	int CANCELLED = 6;

	/**
	 * Attempting to connect to a Spectra device.
	 */
	int CONNECTING = 7;

	/**
	 * Spectra returned an error.
	 */
	int ERROR_RESPONSE = 8;

	/**
	 * Spectra is valid but is not available to process the request.
	 */
	int NOT_AVAILABLE = 9;

	/**
	 * A response was received from Spectra, but the socket was
	 * unexpectedly dropped before the entire response was read.
	 */
	int CONNECTION_BROKEN = 10;

	/**
	 * User failed to authenticate to Spectra.
	 */
	int AUTHENTICATION_FAILED = 11;

	/**
	 * Zeta is trying to send a NOTIFY_LAYERCHANGE when the current
	 * live encoder is not authenticated.
	 */
	int ENCODER_NOT_AUTHENTICATED = 12;

	/**
	 * Rather than authenticating, the current live encoder has been
	 * disconnected.
	 */
	int ENCODER_DISCONNECTED = 13;

	/**
	 * Zeta was unable to send all of the configuration commands before
	 * authenticating when the current live encoder was unauthenticated.
	 */
	int CONFIGURE_FAILED = 14;

	/**
	 * Method callback.
	 * @param status The status of the transfer. One of the status
	 * values specified in this interface.
	 */
	void statusUpdate(int status);

	/**
	 * Method callback. This is called before statusUpdate() to return the
	 * response from Spectra when the request is completed.
	 * @param response The response.
	 */
	void responseReceived(Response response);

	/**
	 * Method callback to return the message sent to Spectra. This is called
	 * before statusUpdate() to identify the message that was sent.
	 * @param message The message that was sent to Spectra (never null).
	 */
	void messageSent(Message message);

}
