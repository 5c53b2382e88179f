/*
 * Adds a session handshake on top of TCPChannel. setupChannel sends a SwitchStream message
 * carrying the session ID and tries to flush it at once. finishSetup then reads the reply from the
 * decoded read buffer and marks the channel set up only when the reply is a SwitchStream response
 * with no error. A channel built from a connected socket counts as set up from the start.
 */
package com.fennoza.protocol.tcp;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.SwitchStream;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Adds some basic handshaking to the TCPChannel so it can be used to receive data.
 * 
 *  Support a setup to negotiate over what stream this will communicate.
 *
 */
public class TCPDataChannel extends TCPChannel {
	
	protected boolean	m_is_setup 		= false;
	protected int 		m_session_id 	= 0;
	
	public TCPDataChannel() throws IOException {
		this((SocketChannel)null);
	}
	
	public TCPDataChannel(SocketChannel socket) throws IOException {
		super(socket);
		
		// The superclass rejects unconnected sockets, so any non-null socket here leaves the
		// channel set up.
		m_is_setup = (socket != null ? socket.isConnected() : false);
	}
	
	/**
	 * Takes over another channel's socket and crypto manager, but gets new, empty buffers, so
	 * bytes still staged in the old channel are not carried over.
	 */
	public TCPDataChannel(TCPChannel channel) throws IOException {
		this(channel != null 
			? channel.getSocketChannel() 
			: null);
		setCryptoManager((channel != null 
			? channel.getCryptoManager() 
			: null));
	}
	
	public boolean isSetup() {
		return m_is_setup;
	}
	
	public void isSetup(boolean setup) {
		m_is_setup = setup;
	}
	
	/**
	 * Does not mark the channel set up; finishSetup does that once the reply arrives. Returns
	 * false if the single write left bytes unsent, and those stay staged for a later doWrite.
	 */
	public boolean setupChannel(int session_id) throws IOException {
		if (!isConnected()) {
			throw new IOException("SetupChannel failed, Channel is not connected");
		}
		
		if (m_is_setup) {
			throw new IOException("Channel is already setup");
		}
		
		m_session_id = session_id;
		
		SwitchStream switch_stream = new SwitchStream();

		switch_stream.setSessionID(session_id);
		
		String msg = new Message(switch_stream).createMessage();
		
		sendBytes(msg.getBytes());
		
		return super.doWrite(null);
	}
	
	/**
	 * Meant to be called after doRead has brought in data, until it returns true. Returns false
	 * when nothing is buffered yet. Only the first protocol unit in up to 1024 bytes is inspected,
	 * and it is parsed from the bytes that readBytes has removed from the buffer.
	 */
	public boolean finishSetup() throws IOException  {
		if (!isConnected()) {
			throw new IOException("FinishSetup failed, Channel is not connected");
		}
		
		if (m_is_setup) {
			throw new IOException("Channel is already setup");
		}
		
		byte[] bytes = new byte[1024];
		int read = readBytes(bytes);
		
		if (read < 0) {
			throw new IOException("Socket has closed");
		}
		
		if (read == 0) { return false; }
	
		XMLProcessor xml_proc 	= new XMLProcessor();
		Response rsp 			= null;
		
		try {
			xml_proc.parseBytes(bytes, 0, read);
			ProtocolUnit unit = xml_proc.getNext();
			
			if (unit instanceof Response) {
				rsp = (Response)unit;
				rsp.createCommand();
			} 
		} catch (ParseException e) {
			throw new IOException("Failed to parse a response");
		}
		
		// A unit that is not a Response, or one without a command, returns the current state,
		// which is still false here.
		if (rsp == null || rsp.getCommand() == null) { 
			// No command to check, leave the setup state unchanged
		} else if (!(rsp.getCommand() instanceof SwitchStream)) {
			throw new IOException("Received unexpected response: "+rsp.getCommandName());
		} else if (rsp.getError() != null) {
			throw new IOException("Received error from switch_stream response: "+rsp.getError());
		} else {
			//Command must be in response to switch_stream
			m_is_setup = (rsp.getCommand() instanceof SwitchStream && rsp.getError() == null);
		}
		
		return m_is_setup;
	}
	
	public int getCurrentBandwidth() {
		return 0;
	}

	@Override
	public SocketAddress getRemoteAddress() {
		if (!isConnected()) {
			return null;
		}

		return m_socket.socket().getRemoteSocketAddress();
	}
	
	@Override
	public int getSessionID() {
		return m_session_id;
	}
}
