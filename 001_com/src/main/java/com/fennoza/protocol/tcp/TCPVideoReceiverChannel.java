/*
 * Receives video over a set-up data channel. doRead fills the inherited decoded buffer, then, once
 * the session is set up, drains it in 2 KB pieces into a video packet parser. Before setup the
 * bytes stay buffered so finishSetup can read the handshake reply. Each packet taken through
 * getVideoPacket is reported to a BandwidthMonitor, and a requested rate change is passed to the
 * BandwidthAdjustListener.
 */
package com.fennoza.protocol.tcp;

import com.fennoza.protocol.BandwidthAdjustListener;
import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.tcp.packets.TCPVideoPacketParser;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;

/**
 * Implements an EV-TCP connection for a Client/Subscriber to use to receive streaming video.
 *
 */
public class TCPVideoReceiverChannel extends TCPDataChannel {

	/**
	 * A 2 KB scratch array for copying out of the inherited read buffer; it hides the superclass
	 * field of the same name, which still holds the decoded bytes.
	 */
	private byte[] 						m_read_buffer;
	/**
	 * Hides the superclass parser, which still unframes TCP packets in the inherited doRead.
	 */
	private TCPVideoPacketParser 		m_parser;
	private BandwidthMonitor 			m_monitor;
	private BandwidthAdjustListener 	m_bw_adjust;
	
	public TCPVideoReceiverChannel(BandwidthAdjustListener listener) throws IOException {
		this(listener, null);
	}
	
	/**
	 * Takes max_latency and bandwidth_modifier from configuration.
	 */
	public TCPVideoReceiverChannel(BandwidthAdjustListener listener, TCPChannel channel) throws IOException {
		this(listener, channel, 
		Integer.parseInt(Configuration.getProperty("max_latency")), 
		Integer.parseInt(Configuration.getProperty("bandwidth_modifier")));
	}
	
	public TCPVideoReceiverChannel(BandwidthAdjustListener listener, TCPChannel channel, int max_latency, int bandwidth_modifier) throws IOException {
		super(channel);
		m_bw_adjust 	= listener;
		m_parser 		= new TCPVideoPacketParser();
		m_monitor 		= BandwidthMonitor.newInstance(max_latency, bandwidth_modifier);
		m_read_buffer 	= new byte[1024*2];
	}
	
	/**
	 * Returns null when no complete packet has been parsed. A monitor result of -1 means no
	 * change; any other value is the new rate in bits per second, and changeRequested is called
	 * after it whether or not a listener exists.
	 */
	public VideoPacket getVideoPacket() {
		VideoPacket p = (VideoPacket)m_parser.getNextPacket();
		
		if (p != null) {
			int bw = m_monitor.packetReceived(p);
			
			if (bw != -1) {
				if (m_bw_adjust != null) {
					Slf4jLoggerManager.getSystemLogger().debug("Changing bandwidth to "+bw+" bits/sec");
					m_bw_adjust.adjustBandwidth(bw);
				} else {
					Slf4jLoggerManager.getSystemLogger().warn("Need to change bandwidth but bandwidth listener is null.");
				}
				m_monitor.changeRequested();
			}
		} 
		
		return p;
	}
	
	@Override
	public Packet readPacket() throws IOException {
		return getVideoPacket();
	}
	
	@Override
	public boolean doRead(Object attachment) throws IOException {
		if (super.doRead(attachment)) {
			if (isSetup()) {
				try {
					int read = 0;
					
					// Loops until readBytes returns 0, so all decoded data is handed to the parser
					// in one call.
					while ((read = readBytes(m_read_buffer)) > 0) {
						m_parser.parse(m_read_buffer, 0, read);
					}	
					
				} catch(PacketParseException pe) {
					throw new IOException("Failed to parse buffer");
				}
			}
			
			return true;
		}
		
		return false;
		
	}
	
	@Override
	public Protocol getProtocol() {
		return Protocol.EV_TCP;
	}
	
	public BandwidthMonitor getBandwidthMonitor() {
		return m_monitor;
	}
	
	@Override
	public int getCurrentBandwidth() {
		return m_monitor.getStreamBandwidth();
	}
	
	public int getStreamBW() {
		return (m_monitor != null ? m_monitor.getStreamBandwidth() : 0);
	}
	
	public int getClientBW(){
		return (m_monitor != null ? m_monitor.getClientBandwidth() : 0);
	}
	
}
