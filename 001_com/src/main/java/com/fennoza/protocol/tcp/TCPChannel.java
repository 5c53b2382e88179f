/*
 * Wraps a non-blocking NIO socket as a Channel that stages outgoing bytes in a write buffer and
 * incoming bytes in a read buffer, and moves them only when a selector loop calls doConnect,
 * doRead or doWrite. With no CryptoManager, bytes pass through unchanged. With one set, outgoing
 * data is framed as TCPPackets, or as TCPSecurePackets once a SecurityAssociation is active, and
 * incoming data is parsed back into payloads. Both buffers stay in write mode between calls: each
 * method that drains one flips it, consumes bytes and compacts it. Byte counts also feed
 * per-channel bandwidth estimates, an optional DataCounter and two process-wide totals.
 */
package com.fennoza.protocol.tcp;

import com.fennoza.protocol.Channel;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.Configuration;
import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.tcp.packets.TCPPacket;
import com.fennoza.protocol.tcp.packets.TCPPacketParser;
import com.fennoza.protocol.tcp.packets.TCPSecurePacket;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

public class TCPChannel implements Channel {
	
	/**
	 * Null until a connected socket is passed in or connectToServer opens one, and set back to
	 * null by close.
	 */
	protected SocketChannel 	m_socket;
	/**
	 * Decoded payload bytes waiting for readBytes; kept in write mode, so its position is the
	 * number of bytes pending.
	 */
	protected ByteBuffer 		m_read_buffer;
	/**
	 * Raw socket bytes from a single read, allocated lazily by doRead and reused.
	 */
	protected ByteBuffer 		m_tmp_read_buff;
	/**
	 * Bytes waiting for doWrite; its position is the number of bytes still to send, and
	 * bufferBytes can replace it with a larger buffer.
	 */
	protected ByteBuffer		m_write_buffer;
	protected TCPPacketParser 	m_parser;
	
	protected DataCounter		m_data_counter 	= null;
	protected long				m_total_sent 	= 0;
	protected long				m_total_rcvd 	= 0;
	/**
	 * Start time in milliseconds of the current incoming measurement window; zero means no window
	 * has started.
	 */
	protected long				m_inc_time 		= 0;
	protected int				m_inc_count 	= 0;
	/**
	 * Last incoming rate in bits per second, refreshed at most once per window.
	 */
	protected int				m_inc_bw 		= 0;
	protected long				m_out_time 		= 0;
	protected int 				m_out_count 	= 0;
	protected int				m_out_bw 		= 0;
	
	
	protected CryptoManager 	m_crypto_mgr 	= null;
	
	/**
	 * Shared by every channel in the process, unlike the per-channel totals.
	 */
	public static AtomicLong	DATA_WRITTEN 	= new AtomicLong(0);
	public static AtomicLong	DATA_READ 		= new AtomicLong(0);
	
	
	/**
	 * Creates an unconnected channel; connectToServer must be called before it can be used.
	 */
	public TCPChannel()  throws IOException {
		this(null);
	}
	
	/**
	 * The socket must already be connected and non-blocking, or an IOException is thrown. Both
	 * buffers are sized from the max_tcp_data_buffer_size property.
	 */
	public TCPChannel(SocketChannel socket) throws IOException {
		if (socket != null) {
			if (!socket.isConnected()) {
				throw new IOException("Socket is not connected");
			}
			if (socket.isBlocking()) {
				throw new IOException("Socket is blocking");
			}
			m_socket = socket;

			configureSocket();
		}

		int size = Integer.parseInt(Configuration.getProperty("max_tcp_data_buffer_size"));
		
		m_read_buffer 	= ByteBuffer.allocate(size);
		m_write_buffer 	= ByteBuffer.allocate(size);
		
		m_parser 		= new TCPPacketParser();
	}
	
	private void configureSocket() throws SocketException {
		/* Super low latency is better */
		m_socket.socket().setTcpNoDelay(true);
		m_socket.socket().setKeepAlive(true);
	}
	
	public void setDataCounter(DataCounter counter) {
		m_data_counter = counter;
	}
	
	/**
	 * Starts a non-blocking connect that can return before the handshake is done; doConnect must
	 * be called when the socket is connectable to complete it. Any earlier, unconnected socket is
	 * closed first.
	 */
	public void connectToServer(String server, int port) throws IOException {
		if (isConnected()) {
			throw new IOException("Already Connected");
		}
		
		Slf4jLoggerManager.getSystemLogger().info("Connecting to {}:{}", server, port);
		
		if (m_socket != null) {
			close();
		}
		
		m_socket = SocketChannel.open();
		m_socket.configureBlocking(false);
		
		configureSocket();

		InetSocketAddress addr = new InetSocketAddress(server, port);
		if (addr == null || addr.isUnresolved()) {
			throw new IOException("Could not resolve address: "+server+":"+port);
		}
		
		m_socket.connect(addr);
	}
	
	@Override
	public boolean isConnected() {
		return m_socket != null && m_socket.isConnected();
	}
	
	@Override
	public boolean isSecure() {
		return m_crypto_mgr != null && m_crypto_mgr.getActiveSA() != null;
	}
	
	@Override
	public boolean isUsingSecurity() {
		return m_crypto_mgr != null;
	}
	
	
	/**
	 * Only stages bytes in the write buffer; nothing reaches the socket until doWrite. Data is
	 * split so each frame stays near 2 KB: 5000 plain bytes become TCPPackets of 2048, 2048 and
	 * 904 bytes.
	 */
	@Override
	public boolean sendBytes(byte[] bytes) throws BufferOverflowException{
		if (bytes == null) { return false; }
		
		if (isUsingSecurity()) {
			if (isSecure()) {
				SecurityAssociation sa = m_crypto_mgr.getActiveSA();
				int pos 	= 0;
				
				while (pos < bytes.length) {
					int rem 		= (bytes.length - pos);
					int max 		= 2*1024;
					// If the ciphertext of everything left fits under 2048 bytes, it goes out in
					// one frame; otherwise it takes the largest plaintext whose ciphertext fits in
					// 2048.
					int len 		= (sa.getCipherTextSize(rem) < max 
								? rem 
								: sa.getPlainTextSize(max));
					
					// If encryption fails, enc is null and the channel is closed, so the peer
					// never gets a stream with a chunk missing.
					byte[] enc 	= encryptBytes(bytes, pos, len);
					if (enc == null) {
						close();
						return false;
					}
					pos 		+= len;
					
					bufferBytes(enc);
				}
			} else {
				int pos 	=  0;
				
				while (pos < bytes.length) {
					int rem 		=  bytes.length - pos;
					int max 		= 2*1024;
					int len 		= (rem < max ? rem : max);
					TCPPacket pkt 	= new TCPPacket(bytes, pos, len);
					pos				+= len;
					
					bufferBytes(pkt.getPacketBytes());
				}
			}
		} else {
			bufferBytes(bytes);
		}
		
		return false;
	}
	
	private byte[] encryptBytes(byte[] bytes, int pos, int len) {
		try {
			byte[] plain_text 			= new byte[len];
			System.arraycopy(bytes, pos, plain_text, 0, len);
			byte[] cipher_text 			= m_crypto_mgr.getActiveSA().encode(plain_text);
			TCPSecurePacket packet 		= new TCPSecurePacket(cipher_text, m_crypto_mgr.getActiveSAID());
			
			return packet.getPacketBytes();
		} catch (CryptoException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an exception while encrypting Secure TCP Packet, discarding it: "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Smallest power of two that is at least i, and never below 2: 8292 gives 16384, 1 gives 2.
	 */
	private int roundup(int i) {
		int pot = 2;
		while (i > pot) {
			pot *= 2;
		}
		return pot;
	}
	
	/**
	 * Grows the buffer rather than failing: holding 8192 pending bytes in an 8192 buffer, 100 more
	 * bytes make a 16384 buffer, into which the pending bytes are copied in order before the new
	 * ones.
	 */
	private void bufferBytes(byte[] bytes) {
		if (bytes == null || m_write_buffer == null) { return; }
		
		//Make sure we have room to copy
		if (m_write_buffer.remaining() < bytes.length) {
			ByteBuffer new_write = ByteBuffer.allocate(roundup(m_write_buffer.capacity()+bytes.length));
			// Switches the old buffer to read mode so only its pending bytes are copied.
			m_write_buffer.flip();
			new_write.put(m_write_buffer);
			m_write_buffer = new_write;
		}
		
		try {
			m_write_buffer.put(bytes);
		} catch (BufferOverflowException boe) {
			Slf4jLoggerManager.getSystemLogger().warn("sendBytes failed, pos = "+m_write_buffer.position()+", limit = "+
					m_write_buffer.limit()+", cap = "+m_write_buffer.capacity()+", bytes = "+bytes.length);
			throw boe;
		}
	}
	
	@Override
	public boolean sendPacket(Packet pkt) throws IOException {
		return sendBytes(pkt.getPacketBytes());
	}

	/**
	 * Copies at most bytes.length decoded bytes and leaves the rest for the next call. Compact
	 * moves the unread bytes to the front and restores write mode, so doRead can keep appending.
	 */
	@Override
	public int readBytes(byte[] bytes) throws IOException {
		int to_read = m_read_buffer.flip().remaining();
		if (to_read > bytes.length) {
			to_read = bytes.length;
		}
		
		if (to_read > 0) {
			//Read bytes
			m_read_buffer.get(bytes, 0, to_read);
		}
		
		m_read_buffer.compact();
		
		// Zero adds no bytes but still lets the incoming rate window close if a second has passed.
		calcIncBW(0);
		
		return to_read;
	}

	@Override
	public Packet readPacket() throws IOException {
		return null;
	}
	
	/**
	 * Reads once from the socket and returns whether any bytes arrived; end of stream raises an
	 * IOException. Decoded bytes collect in the read buffer for readBytes.
	 */
	@Override
	public boolean doRead(Object attachment) throws IOException {
		if (!isConnected()) {
			throw new IOException("Read failed, Channel is not connected");
		}
		
		// Reuse the temporary read buffer
		if (m_tmp_read_buff == null) {
			int size = Integer.parseInt(Configuration.getProperty("max_tcp_data_buffer_size"));
			
			if (size <= 0) {
				// With no usable configured size the scratch buffer falls back to 8 KB; otherwise
				// it is half the read buffer's size.
				size = 1024*8;
			} else {
				size = size/2;
			}
			
			m_tmp_read_buff = ByteBuffer.allocate(size);
		}
		
		if (m_tmp_read_buff == null) {
			throw new IOException("Allocating buffer failed");
		}
        
		if (m_socket == null) {
			throw new IOException("Socket has closed, is null");
		}
		m_tmp_read_buff.clear();
        int read = m_socket.read(m_tmp_read_buff);
		if (read < 0) {
			throw new IOException("Socket has closed");
		}
		
		if (read > 0) {
			m_tmp_read_buff.flip();
			
			//We have data, process it if we have a crypto manager
			if (isUsingSecurity()) {
				//process packets and send them to user
				try {
					m_parser.parse(m_tmp_read_buff);
					while (m_parser.hasPackets()) {
						Packet pkt 		= m_parser.getNextPacket();
						byte[] payload 	= null;
						
						if (pkt instanceof TCPSecurePacket) {
							//decrypt
							payload = decryptPacket((TCPSecurePacket)pkt);
						} else if (isSecure()) {
							//Once a SecurityAssociation is active only secure packets are accepted
							Slf4jLoggerManager.getSystemLogger().warn("Received unencrypted TCP Packet on a secure channel, discarding it");
						} else {
							payload = pkt.getPacketPayload();
						}
						
						if (payload != null) {
							// Grows the read buffer to exactly fit: with 100 bytes pending and a
							// 300-byte payload, the new buffer holds 400.
							if (payload.length > m_read_buffer.remaining()) {
								m_read_buffer.flip();
								ByteBuffer b = ByteBuffer.allocate(m_read_buffer.limit()+payload.length);
								b.put(m_read_buffer);
								m_read_buffer = b;
							}
							m_read_buffer.put(payload);
						}
					}
				} catch (PacketParseException e) {
					Slf4jLoggerManager.getSystemLogger().warn("Caught Exception trying to parse TCP packets");
				}
			} else {
				//if connected and not using crypto, send on unchanged
				try {
					// Without security the read buffer is not grown, so data beyond its free space
					// drops the connection.
					m_read_buffer.put(m_tmp_read_buff);
				} catch (BufferOverflowException e) {
					throw new IOException("Buffer overflow, dropping TCP connection");
				}
			}
		}

		// Counts raw socket bytes, including framing and encryption overhead, not decoded payload.
		calcIncBW(read);
		DATA_READ.addAndGet(read);
		return read > 0;
	}
	
	/**
	 * Picks the SecurityAssociation by the ID carried in the packet, not the active one. Returns
	 * null when none matches or decoding fails, and the packet is then skipped.
	 */
	private byte[] decryptPacket(TCPSecurePacket pkt) {
		if (pkt == null || m_crypto_mgr == null) { return null; }
		
		try {
			//Get the SA
			SecurityAssociation sa = m_crypto_mgr.getSA(pkt.getSAID());
			if (sa != null) {
				//Decode it
				byte[] bytes = sa.decode(pkt.getPacketPayload());
				
				return bytes;
			}
			
			Slf4jLoggerManager.getSystemLogger().warn("Don't have a valid SecurityAssociation for ID: "+pkt.getSAID());
		} catch (CryptoException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Got an exception while decrypting Secure TCP Packet, discarding it: "+e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Makes one socket write and returns true only when no staged bytes are left. An empty buffer
	 * also gives true. A partial write leaves the rest at the front of the buffer for the next
	 * call.
	 */
	@Override
	public boolean doWrite(Object attachment) throws IOException {
		if (!isConnected()) {
			throw new IOException("Write failed, Channel is not connected");
		}
		//we have something to send, lets send it
		boolean written_all_data = true;
		m_write_buffer.flip();
		
		if (m_write_buffer.remaining() > 0) {
			int	wrote = m_socket.write(m_write_buffer);
			
			if (wrote < 0) {
				throw new IOException("write failed");
			}
			
			calcOutBW(wrote);
			DATA_WRITTEN.addAndGet(wrote);
			
			Slf4jLoggerManager.getSystemLogger().debug("TCP Channel sent {} bytes.", wrote);
			written_all_data = !m_write_buffer.hasRemaining();
		}
	
		m_write_buffer.compact();
		
		return written_all_data;
	}

	/**
	 * Valid because the write buffer stays in write mode between calls.
	 */
	public int	getBytesToSend()
	{
		return( m_write_buffer.position());
	}
	
	public Protocol getProtocol() {
		return Protocol.TCP;
	}
	
	@Override
	public boolean doConnect(Object attachment) throws IOException {
		assert( m_socket != null );
		
		if ( m_socket == null) { return( false); }
		
		// Completes the connect started by connectToServer; returns false while it is still
		// pending.
		return m_socket.finishConnect();
	}
	
	@Override
	public boolean doAccept(Object attachment) throws IOException {
		// A TCP channel never accepts connections.
		return false;
	}
	
	@Override
	public SelectableChannel getSelectableChannel() {
		return m_socket;
	}

	@Override
	public void close() {
		if (m_socket != null) {
			Slf4jLoggerManager.getSystemLogger().debug("Closing TCP socket");
			try {
				m_socket.close();
			} catch (IOException ioe) {
				Slf4jLoggerManager.getSystemLogger().warn("IOException while closing TCP channel: "+ioe.getMessage());
			}
			m_socket = null;
		}
	}
	
	@Override
	public SocketAddress getLocalAddress() {
		if (!isConnected()) {
			return null;
		}
		
		return m_socket.socket().getLocalSocketAddress();
	}

	public int getLocalPort() {
		if (!isConnected()) {
			return -1;
		}
		return m_socket.socket().getLocalPort();
	}
	
	public InetAddress getRemoteInetAddress() {
		if (!isConnected()) {
			return null;
		}
		
		return m_socket.socket().getInetAddress();
	}
	
	public int getRemotePort() {
		if (!isConnected()) {
			return -1;
		}
		
		return m_socket.socket().getPort();
	}
	
	public SocketChannel getSocketChannel() {
		return m_socket;
	}
	
	@Override
	public void setCryptoManager(CryptoManager manager) {
		m_crypto_mgr = manager;
	}
	
	@Override
	public CryptoManager getCryptoManager() {
		return m_crypto_mgr;
	}

	/**
	 * Seeds the running totals, which calcOutBW and calcIncBW then keep adding to.
	 */
	public void setTotals(long total_sent, long total_rcvd) {
		m_total_sent = total_sent;
		m_total_rcvd = total_rcvd;
	}
	
	public long getTotalSent() {
		return m_total_sent;
	}
	public long getTotalRcvd() {
		return m_total_rcvd;
	}
	
	public int getOutgoingBW() {
		return m_out_bw;
	}
	
	public int getIncomingBW() {
		return m_inc_bw;
	}
	
	/**
	 * The rate is bits per second over the window: 250000 bytes counted over 1250 ms give
	 * 250000*8000/1250 = 1600000. The first call only starts the window, and a window closes only
	 * when a call comes more than 1000 ms after it began.
	 */
	protected void calcOutBW(int sent) {
		if (sent > 0) {
			if (m_data_counter != null) {
				m_data_counter.dataSent(sent);
			}
		
			m_total_sent += sent;
			m_out_count += sent;
		}
		
		long t = System.currentTimeMillis();
		
		if (m_out_time == 0) {
			m_out_time = t;
		}
		
		if (t - m_out_time > 1000) {
			int bw = (int)((m_out_count*8000L)/(t - m_out_time));
			
			m_out_bw 	= bw;
			m_out_count = 0;
			m_out_time 	= t;
		}
	}
	
	/**
	 * Same windowed estimate as calcOutBW, for received bytes.
	 */
	protected void calcIncBW(int rcvd) {
		if (rcvd > 0) {
			if (m_data_counter != null) {
				m_data_counter.dataReceived(rcvd);
			}
			
			m_total_rcvd += rcvd;
			m_inc_count += rcvd;
		}
		
		long t = System.currentTimeMillis();
		
		if (m_inc_time == 0) {
			m_inc_time = t;
		}
		
		if (t - m_inc_time > 1000) {
			int bw = (int)((m_inc_count*8000L)/(t - m_inc_time));
			
			m_inc_bw 	= bw;
			m_inc_count = 0;
			m_inc_time 	= t;
		}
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
		return 0;
	}
}
