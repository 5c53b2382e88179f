/*
 * Receives video over UDP and passes it, in sequence order, to a ViewerChannelListener. Until the
 * parent reports connected, each read drives the connect handshake and tells the listener once it
 * succeeds. After that, each read drains every parsed packet into a PacketSequencer and copies the
 * next segment's payloads into a reusable buffer. It then hands those bytes to the listener and
 * waits until all are accepted. The buffer only grows, through expandBuffer, when a payload does
 * not fit.
 */
package com.fennoza.protocol.highlevel;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.highlevel.events.ViewerChannelListener;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.udp.UDPVideoReceiverChannel;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ViewerUDPChannel extends UDPVideoReceiverChannel {
	private ViewerChannelListener m_channel_listener = null;
	private static final int INITIAL_BUFFER_SIZE = 4096;
	private static final int LITTLE_EXTRA = 10;
	private PacketSequencer m_packet_sequencer = new PacketSequencer();
	/**
	 * Reused across reads: getStreamBytes clears and refills it, and doRead then reads it all out.
	 */
	private ByteBuffer m_buffer = ByteBuffer.allocate(INITIAL_BUFFER_SIZE);
	
	/**
	 * A viewer that does not specify a channel.
	 * @param packet_listener
	 * @throws IOException
	 */
	
	public ViewerUDPChannel(ViewerChannelListener packet_listener, CryptoModuleCallback crypto_callback) throws IOException {
		super();
		m_channel_listener = packet_listener;
		setCryptoManager(new CryptoManager(crypto_callback, false, false, Collections.emptySet()));
	}
	

	/**
	 * Uses the max_latency and bandwidth_modifier specified in the Configuration.
	 * @param packet_listener
	 * @param channel
	 * @throws IOException
	 */
	public ViewerUDPChannel(ViewerChannelListener packet_listener, DatagramChannel channel, CryptoModuleCallback crypto_callback) throws IOException {
		this(packet_listener, channel, Integer.parseInt(Configuration.getProperty("max_latency")), Integer.parseInt(Configuration.getProperty("bandwidth_modifier")), crypto_callback);
	}
	
	/**
	 * This viewer is used if you want customized max latencies
	 * @param packet_listener
	 * @param channel
	 * @param max_latency
	 * @param bandwidth_modifier
	 * @throws IOException
	 */
	public ViewerUDPChannel(ViewerChannelListener packet_listener, DatagramChannel channel, int max_latency,
			int bandwidth_modifier, CryptoModuleCallback crypto_callback) throws IOException {
		super(channel, max_latency, bandwidth_modifier, true);
		
		
		m_channel_listener = packet_listener;
		
		setCryptoManager(new CryptoManager(crypto_callback, false, false, Collections.emptySet()));

	}
	
	public boolean expandBuffer(byte[] new_bytes) {
		// The new capacity is the old capacity plus the payload with 10 bytes to spare; a
		// 4096-byte buffer and a 1200-byte payload give 5306. m_buffer must be in write mode, as
		// getStreamBytes leaves it, so the flip exposes exactly the bytes written so far, which
		// are copied ahead of the payload.
		ByteBuffer temp_buffer = ByteBuffer.allocate(new_bytes.length + m_buffer.capacity() + LITTLE_EXTRA);
	

		m_buffer.flip();
		
		try {
			temp_buffer.put(m_buffer);
			temp_buffer.put(new_bytes);
		}
		
		
		catch (BufferOverflowException e) {
			e.printStackTrace();
			return false;
		}
		
		// The new buffer stays in write mode, positioned after the payload, so later puts in
		// getStreamBytes continue from there.
		m_buffer = temp_buffer;
		return true;
	}
	
	
	/**
	 * Get the next set of coherent bytes from the packet sequencer
	 * @return True if data is received successfully then stored in m_buffer, false otherwise.
	 */
	public boolean getStreamBytes() {
	
		Packet packet = super.readPacket();
		
		m_buffer.clear();
		
		while (packet != null) {
			
			m_packet_sequencer.add(packet);
			packet = super.readPacket();
		}
		
		ArrayList segment = m_packet_sequencer.getNextSegment(); 
		Iterator iterator = segment.iterator();
		
		while (iterator.hasNext()) {
			Packet p = (Packet) iterator.next();
			
			try {
				m_buffer.put(p.getPacketPayload());
			}
			
			catch (BufferOverflowException e) {
				if (!expandBuffer(p.getPacketPayload()))
					return false;
			}
		}
		
		m_packet_sequencer.clearSegment();
		
		// The flip switches to read mode, so doRead sees only the bytes copied from this segment.
		// An empty segment leaves zero bytes remaining and still returns true.
		m_buffer.flip();
		
		//Our buffer is now loaded with data, so let's return true
		
		return true;
	}
	
	@Override
	public boolean doRead(Object attachment) throws IOException {
		boolean ret = false;
		
		if (!isConnected()){
			ret = super.doRead(attachment);
			
			if (!isConnected()) {

				continueConnect();

			}
			
			else {
				m_channel_listener.videoChannelConnected();
		
			}

		}

		else {
			ret = super.doRead(attachment);
			SelectionKey key = (SelectionKey) attachment;

			
			// The attachment must be the SelectionKey, and write interest is added on every
			// connected read.
			key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);

			getStreamBytes();
			
			byte[] bytes = new byte[m_buffer.remaining()];
			
			
			
			m_buffer.get(bytes);
			
			int written = 0;
			int offset = 0;
			int size = bytes.length;
		
			// Blocks the calling thread, retrying every 10 ms, until the listener has accepted
			// every byte. For example, with 1000 bytes of which 400 are accepted, the next call
			// gets offset 400 and size 600.
			while ((written = m_channel_listener.handleVideoData(bytes, size, offset)) != size) {
				offset += written;
				size -= written;
				
				try {
					Thread.sleep(10);
				}
				
				catch (InterruptedException e) {
					
				}
			}
		}
		
		// Returns the parent's read result, not whether any video was delivered.
		return ret;
	}
}
