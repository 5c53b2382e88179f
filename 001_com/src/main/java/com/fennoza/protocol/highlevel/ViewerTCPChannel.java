package com.fennoza.protocol.highlevel;

import com.fennoza.protocol.BandwidthAdjustListener;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.highlevel.events.ViewerChannelListener;
import com.fennoza.protocol.tcp.TCPVideoReceiverChannel;

import java.io.IOException;

public class ViewerTCPChannel extends TCPVideoReceiverChannel {
	private ViewerChannelListener m_channel_listener = null;
	private boolean m_setup = false;
	
	
	/**
	 * Sets up a TCP Viewer connection.
	 * @param listener - A listener for bandwidth adjustments.
	 * @param packet_listener - The listener to which video packets will pass.
	 * @throws IOException - If a problem finishing the setup occurs. 
	 */
	
	public ViewerTCPChannel(BandwidthAdjustListener listener, ViewerChannelListener packet_listener) throws IOException {
		super(listener);
		
		m_channel_listener = packet_listener;
	

		
	}
	
 
	@Override
	public synchronized boolean isSetup() {
		return m_setup;
	}

	
	@Override
	public boolean doRead(Object attachment) throws IOException {
	
		// Setup completes lazily on the first read. Until finishSetup succeeds, each read reports
		// videoChannelNotConnected and returns false without reading data. videoChannelConnected
		// fires once.
		if (!m_setup) {
			if (!finishSetup()) {
				m_channel_listener.videoChannelNotConnected();
			
				return false;
			}
			
			m_channel_listener.videoChannelConnected();
			
			m_setup = true;
		}
		
		if (super.doRead(attachment)) {	
			VideoPacket p = super.getVideoPacket();

			// Drains every complete packet buffered by the read.
			while (p != null) {
				if (m_channel_listener != null) {
					byte[] bytes = p.getPacketPayload();
					
					int size = bytes.length;
					int written = 0;
					int offset = 0;
				
					// Keep handing the remaining bytes to the listener until it accepts them all
					while ((written = m_channel_listener.handleVideoData(bytes, size, offset)) != size) {
						// This blocks the reading thread until the whole payload is accepted,
						// retrying every 10 ms and ignoring interrupts. Example: with 1000 bytes
						// and 600 accepted, offset becomes 600 and size 400.
						offset += written;
						size -= written;
						
						try {
							Thread.sleep(10);
						}
						
						catch (InterruptedException e) {
							
						}
					}
				}
				
				p = super.getVideoPacket();
			}
			
			
			return true;
		}
		
		return false;
	}
}
