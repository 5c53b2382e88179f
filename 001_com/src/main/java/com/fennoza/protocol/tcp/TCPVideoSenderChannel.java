/*
 * Sends video packets over a data channel by staging their bytes through sendBytes, so they are
 * framed or encrypted according to the channel's crypto state, and a caller must still drive
 * doWrite to transmit them. Null packets are ignored.
 */
package com.fennoza.protocol.tcp;

import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.VideoPacket;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.channels.SocketChannel;

/**
 * Implements an EV-TCP connection for an EVS to send video to a subscriber.
 *
 */
public class TCPVideoSenderChannel extends TCPDataChannel {

	public TCPVideoSenderChannel() throws IOException {
		super();
	}
	
	public TCPVideoSenderChannel(SocketChannel channel) throws IOException {
		super(channel);
	}
	
	public TCPVideoSenderChannel(TCPChannel channel) throws IOException {
		super(channel);
	}
	
	public void sendVideoPacket(VideoPacket pkt) throws BufferOverflowException {
		if (pkt != null) {
			sendBytes(pkt.getPacketBytes());		
		}
	}
	
	@Override
	public Protocol getProtocol() {
		return Protocol.EV_TCP;
	}
	
	@Override
	public int getCurrentBandwidth() {
		return 0;
	}
}
