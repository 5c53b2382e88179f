package com.fennoza.protocol.highlevel.events;

import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.commands.Command;

/**
 * Receives Spectra events, remote messages and the closing notice from a channel, which makes
 * every call.
 */
public interface ChannelEventListener {

	/**
	 * Called by the channel when an event is received from Spectra.
	 * @param evt
	 */
	void eventReceived(EventWrapper evt);
	
	/**
	 * Called by the channel when a message is received from remote Spectra.
	 * @param cmd
	 */
	void messageReceived(Command cmd);
	
	/**
	 * Called by the channel when it is closed.
	 */
	void channelClosed();
	
}
