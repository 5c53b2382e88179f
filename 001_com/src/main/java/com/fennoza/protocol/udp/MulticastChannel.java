package com.fennoza.protocol.udp;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.udp.packets.UDPPacketParser;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A UDP multicast channel encapsulates a <code>java.net.MulticastSocket</code>
 * and creates two threads to capture packets received, and to send packets
 * queued in an outgoing buffer.
 */
public class MulticastChannel
{
	/** Maximum number of packets to queue for sending. */
	public static final int MAX_SEND_PKTS = 50;

	protected MulticastSocket m_multi_socket = null;
	protected InetAddress m_multi_group = null;
	protected int m_multi_port = -1;
	protected MulticastReadThread m_reader = null;
	protected MulticastWriteThread m_writer = null;
	protected List<Packet> m_out_buffer = null;
	protected List<Packet> m_in_buffer = null;
	private volatile IOException m_read_exception = null;
	private volatile IOException m_write_exception = null;


	/**
	 * Inner class that encloses the logic to wait for a packet, parse it and
	 * add it to the inbound packet queue.
	 */
	public class MulticastReadThread implements Runnable
	{
		protected volatile Thread m_thread = null;
		protected UDPPacketParser m_parser = null;

		public MulticastReadThread()
		{
			m_parser = new UDPPacketParser();
		}

		public void start()
		{
			if (m_thread == null)
			{
				m_thread = new Thread(this, "MulticastReadThread");
				m_thread.start();
			}
		}

		public void stop()
		{
			if (m_thread == null)
			{
				return;
			}

			Thread thread = m_thread;
			// Clearing the field first ends the run loop, which exits only once the running thread
			// next checks it.
			m_thread = null;
			try
			{
				thread.join();
			}
			catch (InterruptedException ex)
			{
				// do nothing
			}
		}

		public void run()
		{
			Thread this_thread = Thread.currentThread();
			// One 1500-byte buffer is reused for every datagram; longer datagrams are truncated to
			// 1500 bytes.
			DatagramPacket pkt = new DatagramPacket(new byte[1500], 1500);

			try
			{
				// The loop runs only while this thread is still the registered one; stop() or an
				// IOException clears it.
				while (m_thread == this_thread)
				{
					// receive() shrinks the packet length to the size of the last datagram, so it
					// is reset to the full 1500 bytes each round; otherwise later datagrams would
					// be cut to that size.
					pkt.setLength(1500);
					m_multi_socket.receive(pkt);
					try
					{
						// A datagram that fails to parse is dropped and reading continues.
						m_parser.parse(pkt.getData(), 0, pkt.getLength());
					}
					catch (PacketParseException pe)
					{
						// ignore
					}
					while (m_parser.hasPackets())
					{
						Packet p = m_parser.getNextPacket();
						m_in_buffer.add(p);
					}
				}
			}
			catch (IOException ex)
			{
				Slf4jLoggerManager.getSystemLogger().warn("MulticastChannel:ReadThread caught IOException '"
					+ ex.getMessage() + "'", ex);
				// Clearing the thread first and then recording the error makes later sendPacket
				// and readPacket calls rethrow it until close() resets it.
				m_thread = null;
				readSocketException(ex);
			}
		}
	}


	/**
	 * Inner class that encloses the logic to wait for a packet, serialize it,
	 * and write it to the network.
	 */
	public class MulticastWriteThread implements Runnable
	{
		protected volatile Thread m_thread = null;

		public void start()
		{
			if (m_thread == null)
			{
				m_thread = new Thread(this, "MulticastWriteThread");
				m_thread.start();
			}
		}

		public void stop()
		{
			if (m_thread == null)
			{
				return;
			}

			Thread thread = m_thread;
			m_thread = null;
			// make sure any 'wait's are woken up
			synchronized (this)
			{
				notify();
			}
			try
			{
				thread.join();
			}
			catch (InterruptedException ex)
			{
				// do nothing
			}
		}

		public void run()
		{
			Thread this_thread = Thread.currentThread();

			try
			{
				while (m_thread == this_thread)
				{
					if (m_out_buffer.size() > 0)
					{
						// Packets are sent in the order they were queued.
						Packet pkt = m_out_buffer.remove(0);
						byte[] bytes = pkt.getPacketBytes();
						DatagramPacket dp = new DatagramPacket(
							bytes, bytes.length, m_multi_group, m_multi_port);
						m_multi_socket.send(dp);
					}
					else
					{
						synchronized (this)
						{
							try
							{
								if (m_out_buffer.size() == 0)
								{
									wait();
								}
							}
							catch (InterruptedException ex)
							{
								// do nothing
							}
						}
					}
				}
			}
			catch (IOException ex)
			{
				Slf4jLoggerManager.getSystemLogger().warn("MulticastChannel:WriteThread caught IOException", ex);
				m_thread = null;
				writeSocketException(ex);
			}
		}
	}


	/**
	 * Construct a multicast channel with its reader and writer threads and
	 * packet queues; the socket is created when bound.
	 */
	public MulticastChannel()
	{
		m_reader = new MulticastReadThread();
		m_writer = new MulticastWriteThread();
		m_out_buffer = Collections.synchronizedList(new LinkedList<Packet>());
		m_in_buffer = Collections.synchronizedList(new LinkedList<Packet>());
	}

	/**
	 * Bind the multicast socket to a random local port.
	 */
	public boolean bind() throws IOException
	{
		if (m_multi_socket != null)
		{
			throw new IOException("MulticastSocket is already bound");
		}

		m_multi_socket = new MulticastSocket();
		// The threads start here only if a group and port were already set; otherwise joinGroup
		// starts them.
		if (m_multi_port != -1 && m_multi_group != null)
		{
			m_reader.start();
			m_writer.start();
		}
		return true;
	}

	/**
	 * Bind the multicast socket to a specified local port.
	 */
	public boolean bind(int port) throws IOException
	{
		if (m_multi_socket != null)
		{
			throw new IOException("MulticastSocket is already bound");
		}

		m_multi_socket = new MulticastSocket(port);
		if (m_multi_port != -1 && m_multi_group != null)
		{
			m_reader.start();
			m_writer.start();
		}
		return true;
	}

	/**
	 * @return True if the local socket has been bound.
	 */
	public boolean isBound()
	{
		return m_multi_socket != null && m_multi_socket.isBound();
	}

	/**
	 * Configure the interface that the socket should communicate through.
	 */
	public void setInterface(InetAddress interfaceAddr) throws IOException
	{
		if (m_multi_socket != null)
		{
			NetworkInterface nic = NetworkInterface.getByInetAddress(interfaceAddr);
			m_multi_socket.setNetworkInterface(nic);
		}
	}

	/**
	 * Set the Time To Live (TTL) for this <code>MulticastSocket</code>, clamped
	 * to the range 0..255. Has no effect if the socket is not bound.
	 */
	public void setTimeToLive(int ttl) throws IOException
	{
		if (m_multi_socket != null)
		{
			if (ttl < 0)
			{
				ttl = 0;
			}
			else if (ttl > 255)
			{
				ttl = 255;
			}
			m_multi_socket.setTimeToLive(ttl);
		}
	}

	/**
	 * Join a multicast group.
	 */
	public boolean joinGroup(String group, int port) throws IOException
	{
		if (!isBound())
		{
			// Binding to the group port lets this socket receive what is sent to the group on that
			// port.
			bind(port);
		}

		m_multi_port = port;
		m_multi_group = InetAddress.getByName(group);
		m_multi_socket.joinGroup(m_multi_group);

		// start() does nothing if a thread is already running, so joining again creates no extra
		// threads.
		m_reader.start();
		m_writer.start();
		return true;
	}

	/**
	 * Leave a multicast group.
	 */
	public void leaveGroup(String group)
	{
		if (m_multi_socket != null)
		{
			try
			{
				InetAddress addr = InetAddress.getByName(group);
				m_multi_socket.leaveGroup(addr);
				// The group is cleared only if leaving succeeded; errors are ignored.
				m_multi_group = null;
			}
			catch (IOException ex)
			{
				// nothing
			}
		}
	}

	/**
	 * Configure the sending port and group for this socket.
	 */
	public boolean sendToGroup(String group, int port) throws IOException
	{
		return joinGroup(group, port);
	}

	/**
	 * Queue a packet to the ready buffer for sending to the multicast group.
	 */
	public boolean sendPacket(Packet pkt) throws IOException
	{
		if (m_multi_socket == null)
		{
			throw new IOException("MulticastSocket is not bound");
		}
		// An error from either thread fails both sending and reading.
		if (m_read_exception != null)
		{
			throw m_read_exception;
		}
		if (m_write_exception != null)
		{
			throw m_write_exception;
		}

		// With 50 packets queued, sendPacket fails rather than blocking.
		if (m_out_buffer.size() >= MAX_SEND_PKTS)
		{
			throw new IOException("Multicast send buffer is too full");
		}
		m_out_buffer.add(pkt);
		synchronized (m_writer)
		{
			// make sure the 'wait' is woken up
			m_writer.notify();
		}
		return true;
	}

	/**
	 * Read the next packet from the inbound queue, or null if none has arrived.
	 */
	public Packet readPacket() throws IOException
	{
		if (m_multi_socket == null)
		{
			throw new IOException("MulticastSocket is not bound");
		}
		if (m_read_exception != null)
		{
			throw m_read_exception;
		}
		if (m_write_exception != null)
		{
			throw m_write_exception;
		}

		// Checked and removed under the list's lock so no other caller can empty it in between.
		synchronized (m_in_buffer)
		{
			return m_in_buffer.isEmpty() ? null : m_in_buffer.remove(0);
		}
	}

	/**
	 * Close the socket and reader/writer threads.
	 */
	public void close()
	{
		if (m_multi_socket != null)
		{
			// The socket is closed before the threads are stopped because the reader may be
			// blocked in receive(); closing it makes receive() throw, so the reader's loop ends
			// and stop() can return from join().
			m_multi_socket.close();
		}
		if (m_reader != null)
		{
			m_reader.stop();
			m_reader = null;
		}
		if (m_writer != null)
		{
			m_writer.stop();
			m_writer = null;
		}

		m_out_buffer.clear();
		m_in_buffer.clear();
		m_multi_socket = null;
		m_read_exception = null;
		m_write_exception = null;
	}

	private void readSocketException(IOException ioe)
	{
		m_read_exception = ioe;
	}

	private void writeSocketException(IOException ioe)
	{
		m_write_exception = ioe;
	}
}
