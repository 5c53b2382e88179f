package com.fennoza.protocol.highlevel.events;

/**
 * A monitor is used to receive notifications from a channel when a
 * keep alive failure occurs. If the monitor indicates that the channel
 * should be forced closed (by returning false from the
 * <code>isChannelActive()</code> method) clients of that channel should
 * not send any more data and should try to re-establish a new connection.
 */
public interface KeepAliveMonitor {

	/**
	 * Is the channel active? If this returns false, no more data should
	 * be sent down this channel. Callers should close the channel.
	 * @return True if the channel is still considered active.
	 */
	boolean isChannelActive();

}
