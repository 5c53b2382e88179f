package com.fennoza.protocol.highlevel.events;

/**
 * Notified when a keep alive should be sent.
 */
public interface KeepAliveListener {

	/**
	 * Takes no arguments, so the implementer must already know the channel.
	 */
	void sendKeepAlive();

}
