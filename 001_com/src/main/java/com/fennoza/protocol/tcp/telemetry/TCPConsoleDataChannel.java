/*
 * Runs a selector thread that watches one TCP data channel for readable data and logs whatever
 * text arrives to the debug logger. init must be called once after construction: it sets up the
 * selector, registers the channel for OP_READ and starts the thread, after which each read event
 * reaches readFromChannel.
 */
package com.fennoza.protocol.tcp.telemetry;

import com.fennoza.protocol.tcp.TCPDataChannel;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.utils.selector.SelectorThread;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class TCPConsoleDataChannel extends SelectorThread{

	private TCPDataChannel m_channel;
	
	private byte[] m_buffer;
	
	public TCPConsoleDataChannel(TCPDataChannel channel) throws IOException{
		super("TCPConsoleDataChannel");
		
		if (channel == null){
			throw new IllegalArgumentException("TCP Data Channel provided is null.");
		}
		
		m_channel = channel;
		// One 4 KB array is reused for every read event.
		m_buffer = new byte[4*1024];
	}
	
	public void init() throws IOException, RegisterChannelException{
		initSelector();
		registerChannel(m_channel.getSelectableChannel(), SelectionKey.OP_READ, null);
		start();
	}
	
	protected void readFromChannel(SelectionKey key) {
		try{
			if (key.channel() == m_channel.getSelectableChannel()){
				// doRead runs before readBytes copies into m_buffer; only the first read bytes
				// become text, decoded with the platform default charset.
				m_channel.doRead(null);	
					
				int read = m_channel.readBytes(m_buffer);
				
				Slf4jLoggerManager.getDebugLogger().info("Got the following from telemetry:\n" + new String(m_buffer, 0, read));
			}	
			else{
				Slf4jLoggerManager.getSystemLogger().warn("Got an read event for unknown channel: " + key.channel());
				// Cancelling the key stops the selector from reporting this channel again.
				key.cancel();
			}
		}catch (IOException ioe){
			Slf4jLoggerManager.getSystemLogger().warn("Got an IOException processing read: " + key.channel() + ", " + ioe.getMessage(), ioe);
			key.cancel();
		}
	}
}
