/*
 * Wraps a non-blocking NIO DatagramChannel as a Channel. It binds the channel to a local address
 * and port range, parses incoming datagrams into packets queued with their sender addresses, and
 * holds outgoing packets until a write pass sends them. Only doRead and doWrite move data through
 * the socket; readPacket, readBytes and sendPacket only add or remove PacketInfo entries on two
 * synchronized lists, so a selector loop must keep calling doRead and doWrite. When a
 * CryptoManager is set, outgoing packets are wrapped as UDPSecureDataPacket and incoming secure
 * packets are decoded and parsed again. Every byte read or sent feeds the running totals, a
 * per-second bandwidth estimate and an optional DataCounter.
 */
package com.fennoza.protocol.udp;

import com.fennoza.protocol.Channel;
import com.fennoza.protocol.DataCounter;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udp.packets.UDPPacketParser;
import com.fennoza.protocol.udp.packets.UDPSecureDataPacket;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * UDPChannel - A UDP channel along with it's attended buffers.
 * Note that on connectionless protocols the remote host/port
 * has to be set externally on the data objects.
 */
public class UDPChannel implements Channel
{
  /**
   * Null until bindSocket opens a channel or the constructor receives one, and set back to null by
   * close, so isBound, isConnected and the getters test it before use.
   */
  protected DatagramChannel m_socket;

  /**
   * Pairs a packet with an address: on receive it is the sender, and on send a null address means
   * write to the connected peer instead of sending to a given address.
   */
  public class PacketInfo
  {
    public Packet pkt = null;
    public SocketAddress addr = null;
  
    public PacketInfo(Packet p, SocketAddress a)
    {
      pkt = p;
      addr = a;
    }
  }

  /**
   * doWrite drains the outgoing list from the front and sendPriorityPacket inserts at index 0;
   * processInPacket appends to the incoming list and the read methods take from index 0, so both
   * behave as FIFO queues.
   */
  protected List<PacketInfo> m_out_buffer = null;
  protected List<PacketInfo> m_in_buffer = null;
  protected UDPPacketParser m_parser = null;
  protected CryptoManager m_crypto_mgr = null;
  /**
   * Set at construction, so idle time is measured from creation until the first datagram arrives.
   */
  protected long m_last_read = 0;
  protected DataCounter m_data_counter = null;

  protected long m_total_sent = 0; // total # of bytes sent on this connection
  protected long m_total_rcvd = 0; // total # of bytes received on this connection

  /**
   * For each direction, the *_time field is the window start in ms (0 until the first call),
   * *_count holds the bytes in the current window, and *_bw holds the last computed rate in bits
   * per second.
   */
  protected long m_inc_time = 0;
  protected int m_inc_count = 0;
  protected int m_inc_bw = 0; // incoming bandwidth
  protected long m_out_time = 0;
  protected int m_out_count = 0;
  protected int m_out_bw = 0; // outgoing bandwidth

  protected Logger m_sys_log=null;

  /**
   * doRead allocates this lazily and reuses it for every datagram.
   */
  protected ByteBuffer m_read_buff = null;
  
  /**
   * When true, doRead keeps reading until the socket has nothing left; when false, it handles at
   * most one datagram per call.
   */
  protected boolean m_drain_socket;
  /**
   * Creates an unbound UDPChannel that drains the socket on each read.
   */
  public UDPChannel()
  {
    this(null, true);
  }
  public UDPChannel(DatagramChannel socket, boolean drain_socket)
  {
    // A supplied channel must already be connected and non-blocking, because doRead and doWrite
    // then use read and write against the fixed peer and must return when no data is ready.
    if(socket!=null)
    {
      if(!socket.isConnected())
        throw new IllegalArgumentException("Channel is not connected");
      if(socket.isBlocking())
        throw new IllegalArgumentException("Channel is blocking");
      m_socket = socket;
    }
    m_drain_socket = drain_socket;
    m_out_buffer = Collections.synchronizedList(new LinkedList<>());
    m_in_buffer = Collections.synchronizedList(new LinkedList<>());
    m_parser = new UDPPacketParser();
    m_last_read = System.currentTimeMillis();
    m_sys_log = Slf4jLoggerManager.getSystemLogger();
  }

  /**
   * Sets the data counter.
   *
   * @param counter the <code>DataCounter</code> to receive the read/write
   * event data notifications
   */
  public void setDataCounter(DataCounter counter)
  {
     m_data_counter = counter;
  }

  /**
   * bind
   *
   * @param port_range String
   * @throws IOException
   */
  public void bind(String host, String port_range)
      throws IOException
  {
    // A null host or range means "*" (any). The range must be "*" or digits, a dash and digits,
    // with either side allowed to be empty, e.g. "5000-6000", "-6000" or "5000-"; anything else
    // logs a warning and falls back to any port.
    if (port_range == null) port_range = "*";
    if (host == null) host = "*";
    if(!port_range.equalsIgnoreCase("*")
       && !port_range.matches("\\d*\\s*-\\s*\\d*"))
    {
      m_sys_log.warn(
          "The configuration contains an invalid UDP port range, "
          + "using any local port: " + port_range);
      port_range = "*";
    }
    // A host that fails to resolve is replaced by "*" without an error, so binding goes ahead on
    // all interfaces; the four branches below choose a bind overload by which of host and range is
    // "*".
    if (!host.equalsIgnoreCase("*"))
    {
      try { InetAddress.getByName(host); }
      catch (UnknownHostException e){ host = "*"; }
    }

    if (port_range.equalsIgnoreCase("*") && host.equalsIgnoreCase("*"))
    {
      bindAny();
      m_sys_log.debug("Bound UDP Port: " + m_socket.socket().getLocalPort());
    }
    else if (port_range.equalsIgnoreCase("*"))
    {
      bind(host);
      m_sys_log.debug("Bound UDP Port: " + m_socket.socket().getLocalPort());
    }
    else if (host.equalsIgnoreCase("*"))
    {
      // Example: "5000 - 6000" splits at the dash into "5000 " and " 6000", and parsePort trims
      // these to 5000 and 6000; "-6000" yields 0 and 6000, and bind(host, low, high) later raises
      // the 0 to 1024.
      int low_port = parsePort(port_range.substring(0,
          port_range.indexOf("-")));
      int high_port = parsePort(port_range.substring(port_range.indexOf("-") + 1));
      bind(low_port, high_port);
      m_sys_log.debug("Bound UDP Port: " + m_socket.socket().getLocalPort());
    }
    else {
      int low_port = parsePort(port_range.substring(0,
          port_range.indexOf("-")));
      int high_port = parsePort(port_range.substring(port_range.
          indexOf("-") + 1));
      bind(host, low_port, high_port);
      m_sys_log.debug("Bound UDP Port: " + m_socket.socket().getLocalPort());
    }
  }

  private static int parsePort(String s)
  {
    // An empty side parses as 0, so a range of "-" gives 0 and 0, which bind(host, low, high)
    // treats as letting the kernel pick the port.
    s = s.trim();
    return s.isEmpty() ? 0 : Integer.parseInt(s);
  }

  /**
   * Bind to any port available on the local host.
   * @throws IOException
   */
  public void bindAny()
    throws IOException
  {
    bind(null, 0, 0);
  }

  /**
   * Bind to any port available on the supplied local host.
   * @param host The local inet address to bind to.
   * @throws IOException
   */
  public void bind(String host)
    throws IOException
  {
    bind(host, 0, 0);
  }

  /**
   * Bind to a certain port number on any local interface
   *
   * @param port int the exact port number to bind to
   * @throws IOException if binding failed
   */
  public void bind(int port)
      throws IOException
  {
    // Equal low and high ports give a range of 0, so exactly one attempt is made at that port.
    bind(null, port, port);
  }

  /**
   * Bind to a port within a range on any local interface.
   * The method starts from a random position in the range and keeps
   * incrementing until a port could be bound.
   *
   * @param low_port int the low port limit
   * @param high_port int the high port limit
   * @throws IOException thrown if all ports from low to high failed or if the
   * given address is invalid.
   */
  protected void bind(int low_port, int high_port)
      throws IOException
  {
    bind(null, low_port, high_port);
  }

  /**
   * The method starts from a random position in the range and keeps
   * incrementing until a port could be bound.
   *
   * @param host The address to bind to. Pass null to bind to all local interfaces.
   * @param low_port int the low port limit
   * @param high_port int the high port limit
   * @throws IOException If all ports from low to high failed or if the
   * given address is invalid.
   */
  protected void bind(String host, int low_port, int high_port)
      throws IOException
  {
    int port;
    InetAddress local_addr = null;
    // A null host leaves local_addr null, and InetSocketAddress treats that as the wildcard
    // address.
    if (host != null)
    {
      try { local_addr = InetAddress.getByName(host); }
      catch (UnknownHostException e)
      { throw new IOException("Failed to resolve address: " + host); }
    }

    int range;
    if (low_port == 0 && high_port == 0) // allow kernel to assign any port.
    {
      range = 0;
      port = 0;
    }
    else
    {
      /** Set lowest port to 1024 since unprivileged processes can't start on
       * ports less than 1024 on UNIXes
       */
      low_port = Math.max(1024, low_port);
      low_port = Math.min(65535, low_port);
      high_port = Math.max(1024, high_port);
      high_port = Math.min(65535, high_port);

      // Clamping comes before the swap, so low 70000 and high 2000 become 65535 and 2000 and then
      // swap to 2000-65535; a single 0 bound is raised to 1024 instead of meaning "any".
      if (low_port > high_port)
      {
        int tmp = low_port;
        low_port = high_port;
        high_port = tmp;
      }
      // range is the port count minus one, and the start is drawn from [low, low+range); for
      // 5000-5010, range is 10 and the first try is one of 5000..5009.
      range = Math.abs(low_port - high_port);
      port = (int)(Math.random()*range+low_port);
    }

    // Try each port of the range once
    for (int i=0;i<=range;i++)
    {
      // The loop runs range+1 times and wraps past the top, so every port is tried once; a start
      // of 5008 in 5000-5010 tries 5008, 5009, 5010, then 5000 through 5007. Only a
      // SocketException, which includes BindException, moves on to the next port; other
      // IOExceptions propagate.
      try { bindSocket(new InetSocketAddress(local_addr, port)); }
      catch (SocketException e)
      {
        // close sets m_socket to null, so the next bindSocket opens a fresh channel with the
        // buffer options reapplied.
        close();
        // if port is already in use, connection fails to get socket; try again.
        port++;
        if (port > low_port + range)
        {
          // wrap around to the minimum port
          port = low_port;
        }
        continue;
      }
      break;
    }
    // The loop ends either through break after a successful bind or after all attempts fail;
    // isBound tells the two apart.
    if (!isBound())
    {
      throw new SocketException("Failed to bind a UDP channel in range: " +
          low_port + "-" + (low_port + range) + " addr = " + host);
    }
  }

  /**
   * bindSocket
   *
   * @param bind_address SocketAddress
   * @throws IOException
   */
  protected void bindSocket(SocketAddress bind_address)
      throws IOException
  {
    // The channel is opened lazily on the first bind, made non-blocking, and given 524288-byte
    // (512 KiB) receive and send buffers before it is bound.
    if (m_socket == null)
    {
      m_socket = DatagramChannel.open();
      m_socket.configureBlocking(false);
      m_socket.socket().setReceiveBufferSize(524288);

      // Send buffer is as large as the receive buffer.
      m_socket.socket().setSendBufferSize(524288);
    }
    // A connected datagram channel is already bound, so binding it again is refused.
    if(m_socket.isConnected())
      throw new IllegalArgumentException("Can't bind a connected socket.");
    m_socket.socket().bind(bind_address);
  }

  /**
   * setSocketSendBufferSize
   *
   * @param size int
   */
  public void setSocketSendBufferSize(int size)
  {
    if (m_socket != null && m_socket.socket() != null)
    {
      // A failure to set the size is ignored and the previous size stays in effect.
      try { m_socket.socket().setSendBufferSize(size); }
      catch (SocketException e) { }
    }
  }

  /**
   * getSocketSendBufferSize
   *
   * @return int
   */
  public int getSocketSendBufferSize()
  {
    if (m_socket != null && m_socket.socket() != null)
    {
      // Returns 0 when there is no socket or the option cannot be read.
      try { return m_socket.socket().getSendBufferSize(); }
      catch (SocketException e) { }
    }
    return 0;
  }

  /**
   * isBound
   *
   * @return boolean
   */
  public boolean isBound()
  {
    return (m_socket != null && m_socket.socket().isBound());
  }

  /**
   * Connects a bound channel to the specified remote address.
   * @param remote_address  SocketAddress  Destination address
   * @throws IOException
   */
  protected void connect(SocketAddress remote_address)
      throws IOException
  {
    // The channel must be bound and not yet connected. Once DatagramChannel.connect succeeds, the
    // channel exchanges datagrams only with that address, which lets doRead and doWrite use the
    // read and write calls.
    if (remote_address == null)
    {
      throw new IllegalArgumentException("Remote address is null.");
    }
    if(m_socket==null||!m_socket.socket().isBound())
      throw new IllegalArgumentException("Channel not bound yet.");
    if(m_socket.socket().isConnected())
      throw new IllegalArgumentException("Channel is already connected.");
    // Don't need to set the blocking mode since we're already non-blocking
    m_socket.connect(remote_address);
  }

  @Override
  public boolean isConnected()
  {
    return m_socket != null && m_socket.isConnected();
  }

  /**
   * Read data from the current channel, parse it into packets and queue
   * them together with their source address.
   * @param attachment Object
   * @return boolean true if any data was read
   * @throws IOException
   */
  @Override
  public synchronized boolean doRead(Object attachment)
      throws IOException
  {
    // The method is synchronized because every iteration shares m_read_buff and the parser.
    if (m_socket == null)
    {
      throw new IOException("Socket is null");
    }
    // With a 2048-byte buffer, a longer datagram keeps only its first 2048 bytes, because the
    // socket discards whatever does not fit.
    if (m_read_buff == null)
    {
      m_read_buff = ByteBuffer.allocate(2048);
    }
    boolean got_reads = false;
    // Starting at 1 makes the loop run at least once.
    int read = 1;
    while (read > 0)
    {
      m_read_buff.clear();
      SocketAddress addr = null;
      // A connected socket uses read, which accepts only the peer's datagrams and returns 0 when
      // none is waiting, so the address comes from the socket. An unconnected socket uses receive,
      // which returns null when nothing is waiting; that becomes read = 0 and ends the loop.
      if (m_socket.isConnected())
      {
        addr = m_socket.socket().getRemoteSocketAddress();
        m_socket.read(m_read_buff);
        m_read_buff.flip();
        read = m_read_buff.remaining();
      }
      else
      {
        addr = m_socket.receive(m_read_buff);
        m_read_buff.flip();
        read = (addr != null) ? m_read_buff.remaining() : 0;
      }
      if (read > 0)
      {
        // Bytes are counted before parsing, so datagrams that fail to parse still count toward the
        // totals and the bandwidth.
        calcIncBW(read);
        got_reads = true;
        m_last_read = System.currentTimeMillis();
        try
        {
          // One datagram can produce several packets, and each is routed with the same sender
          // address.
          m_parser.parse(m_read_buff);
          Packet p = null;
          while ((p = m_parser.getNextPacket())!=null)
          {
            processInPacket(p, addr);
          }
        }
        catch (PacketParseException ppe)
        {
          // A parse failure ends the call with false even if earlier datagrams in this call were
          // already queued; any datagrams still waiting stay in the socket for the next call.
          m_sys_log.warn("Failed to parse UDP Packets " + ppe.getMessage());
          return false;
        }
      }

      if(!m_drain_socket)
        break;
    }

    return got_reads;
  }

  /**
   * UDP packet processor
   * @param p Packet
   * @throws IOException
   */
  protected void processInPacket(Packet p, SocketAddress addr)
    throws IOException
  {
    // A secure packet is never queued itself; only what processSecurePkt recovers from it can be.
    if (p instanceof UDPSecureDataPacket)
      processSecurePkt( (UDPSecureDataPacket) p);
    else
      m_in_buffer.add(new PacketInfo(p, addr));
  }

  /**
   * Processes a <code>UDPSecureDataPacket</code>. This implementation
   * only takes care of decrypting the inner packet and parsing it into
   * a stand-alone packet for processing by a sub-class.
   * Subclasses can override this method to perform other operations
   * such as checking their internal session state.
   * @param sp UDPSecureDataPacket
   */
  protected void processSecurePkt(UDPSecureDataPacket sp)
  {
    // Decoded bytes go into m_parser, the same parser whose getNextPacket loop in doRead is
    // running. A missing manager, an unknown SA id, or a decode or parse error drops the packet
    // with a warning, and no exception reaches doRead.
    if (m_crypto_mgr != null)
    {
      SecurityAssociation sa = m_crypto_mgr.getSA(sp.getSecID());
      if (sa != null)
      {
        try { m_parser.parse(sa.decode(sp.getPacketPayload())); }
        catch (PacketParseException e)
        {
          m_sys_log.warn(
              "Exception thrown while parsing contents of a Secure UDP " +
              "packet: " + e.getMessage());
        }
        catch (CryptoException e)
        {
          m_sys_log.warn(
              "Exception thrown while decrypting contents of a Secure UDP " +
              "packet: " + e.getMessage());
        }
      }
      else
      {
        m_sys_log.warn("Secure packet discarded. CryptoManager " +
            "doesn't have an SA matching id: " + sp.getSecID());
      }
    }
    else
    {
      m_sys_log.warn(
          "Secure packet discarded. Channel doesn't have a " +
          "CryptoManager.");
    }
  }

  /**
   * doWrite
   *
   * @throws IOException
   */
  @Override
  public synchronized boolean doWrite(Object attachment)
      throws IOException
  {
    if (m_socket == null)
    {
      throw new IOException("Socket is null");
    }

    // The list is locked for the whole pass because iterating a synchronizedList requires manual
    // locking, and this also keeps sendPacket callers from changing it mid-iteration.
    synchronized (m_out_buffer)
    {
      Iterator<PacketInfo> it = m_out_buffer.iterator();
      while (it.hasNext())
      {
        PacketInfo pi = it.next();
        // An entry without an address needs a connected socket; the exception leaves this entry
        // and all later ones queued.
        if (pi.addr == null && !isConnected())
        {
          throw new IOException("Socket is not connected");
        }
        // Encryption happens at send time, so a packet queued before an SA became active is
        // encrypted if one is active when it is written.
        Packet out_pkt = processOutPacket(pi.pkt);
        ByteBuffer buff = ByteBuffer.wrap(out_pkt.getPacketBytes());
        int sent=0;
        if (pi.addr == null)
        {
          sent = m_socket.write(buff);
        } else
        {
          sent = m_socket.send(buff, pi.addr);
        }

        // A return of 0 means the send buffer has no room. The packet stays at the head and the
        // method returns false so the caller can retry later with order preserved.
        if (sent == 0)
        {
          return false; // send failed; no buffer space left.
        }
        if (sent > 0)
        {
          calcOutBW(sent);
        }
        // An entry is removed only after a non-zero send.
        it.remove();
      }
    }
    // true means the outgoing queue was fully drained.
    return true;
  }

  /**
   * This method was meant to be run before the packet is sent.
   * Identify the channel's encryption state and modify/wrap the packet
   * if required.
   * @throws IOException
   */
  protected Packet processOutPacket(Packet p) throws IOException
  {
    // isSecure looks only at the active SA id; encryptPacket checks getActiveSA again and returns
    // the packet unchanged if it is null.
    if (isSecure())
    {
      return encryptPacket(p);
    }
    return p;
  }

  /**
   * Encrypts a packet for sending to the remote peer
   * @return Packet The encrypted packet
   * @throws IOException
   */
  protected Packet encryptPacket(Packet p) throws IOException
  {
    if (m_crypto_mgr != null && m_crypto_mgr.getActiveSA() != null)
    {
      SecurityAssociation sa = m_crypto_mgr.getActiveSA();
      UDPSecureDataPacket sdp = null;
      try
      {
        // The whole packet, header included, is encoded and tagged with the SA id, which the
        // receiver's processSecurePkt passes to getSA.
        sdp = new UDPSecureDataPacket(sa.encode(p.getPacketBytes()), sa.getID());
        return sdp;
      }
      catch (CryptoException e)
      {
        throw new IOException(
              "Got an exception while encrypting secure data packet: " +
              e.getMessage());
      }
    }
    return p;
  }

  /**
   * Reads the payload of the next queued packet
   * @param bytes byte[]
   * @return int payload length, 0 if nothing is queued, -1 if bytes is too small
   * @throws IOException
   */
  @Override
  public int readBytes(byte[] bytes)
      throws IOException
  { // use readPacket ONLY.
    if(m_in_buffer.isEmpty())
      return 0;

    // The entry is removed before the size check, so a -1 result means that packet is discarded.
    // The sender address is not returned; readPacketInfo keeps it.
    PacketInfo pi = m_in_buffer.remove(0);
    byte[] payload = pi.pkt.getPacketPayload();
    if(payload.length > bytes.length)
      return -1;
    System.arraycopy(payload, 0, bytes, 0, payload.length);
    return payload.length;
  }

  /**
   * Returns the next queued packet, or null if none is queued.
   * @throws IOException
   */
  @Override
  public Packet readPacket() throws IOException
  {
    if(m_in_buffer.isEmpty())
      return null;

    // The sender address is dropped here; use readPacketInfo to keep it.
    PacketInfo pi = m_in_buffer.remove(0);
    return pi.pkt;
  }

  public PacketInfo readPacketInfo() throws IOException
  {
    if(m_in_buffer.isEmpty())
      return null;

    return m_in_buffer.remove(0);
  }

  /**
   *
   * @param bytes byte[]
   * @return boolean
   * @throws IOException
   */
  @Override
  public boolean sendBytes(byte[] bytes) throws IOException
  { // Wrap into a Packet without Packet headers - This keeps the same Data.
    return sendPacket(new Packet(bytes));
  }

  @Override
  public boolean sendPacket(Packet pkt)
  throws IOException
  {
    return sendPacket(pkt, null);
  }

  public boolean sendPacket(Packet pkt, SocketAddress addr)
  throws IOException
  {
    // This only queues the packet and always returns false; doWrite does the sending. A null
    // address means the connected peer.
    m_out_buffer.add(new PacketInfo(pkt, addr));
    return false;
  }

  public boolean sendPriorityPacket(Packet pkt)
  throws IOException
  {
    return sendPriorityPacket(pkt, null);
  }

  public boolean sendPriorityPacket(Packet pkt, SocketAddress addr)
  throws IOException
  {
    // Inserting at the front makes the next doWrite send this packet before the others.
    m_out_buffer.add(0, new PacketInfo(pkt, addr));
    return false;
  }

  /**
   * doConnect
   *
   * @throws IOException
   */
  @Override
  public final synchronized boolean doConnect(Object attachment)
      throws IOException
  {
    // UDP has no connect or accept step, so both methods always return false and are final.
    return false;
  }

  /**
   * doAccept
   *
   * @throws IOException
   */
  @Override
  public final synchronized boolean doAccept(Object attachment)
      throws IOException
  {
    return false;
  }

  /**
   * getSelectableChannel
   *
   * @return SelectableChannel
   */
  @Override
  public final SelectableChannel getSelectableChannel()
  {
    return m_socket;
  }

  /**
   * close
   */
  @Override
  public synchronized void close()
  {
    // After close, m_socket is null and isBound is false, so a later bind opens a new channel.
    if (m_socket!=null)
    {
      try
      {
        Slf4jLoggerManager.getSystemLogger().debug("Closing UDP channel.");
        m_socket.close();
      }
      catch (IOException e)
      {
        Slf4jLoggerManager.getSystemLogger().
            warn("Got IOException while closing datagram channel: " + e.getMessage());
      }

      m_socket = null;
    }
  }

  /**
   * getLocalHostAddress INETAddress
   *
   * @return InetAddress
   */
  public InetAddress getLocalHostAddress()
  {
    if (!isBound())
      return null;
    return m_socket.socket().getLocalAddress();
  }

  /**
   * getRemoteHostAddress INETAddress
   *
   * @return InetAddress
   */
  public InetAddress getRemoteHostAddress()
  {
    if (!isConnected())
      return null;
    return m_socket.socket().getInetAddress();
  }

  public int getLocalPort()
  {
    if(!isBound())
      return -1;
    return m_socket.socket().getLocalPort();
  }
  /**
   * getRemotePort
   *
   * @return int
   */
  public int getRemotePort()
  {
    if (!isConnected())
      return -1;
    return m_socket.socket().getPort();
  }

  public int getNumOutgoingPackets()
  {
    return m_out_buffer.size();
  }

  /**
   * getLocalAddress
   *
   * @return SocketAddress
   */
  @Override
  public SocketAddress getLocalAddress()
  {
    // This needs a connected socket, while getLocalHostAddress and getLocalPort need only a bound
    // one.
    if (!isConnected())
      return null;
    return m_socket.socket().getLocalSocketAddress();
  }

  /**
   * getRemoteAddress
   *
   * @return SocketAddress
   */
  @Override
  public SocketAddress getRemoteAddress()
  {
    if (!isConnected())
      return null;
    return m_socket.socket().getRemoteSocketAddress();
  }

  /**
   * setTotals
   *
   * @param total_sent long
   * @param total_rcvd long
   */
  public void setTotals(long total_sent, long total_rcvd)
  {
    // Overwrites both totals; the bandwidth windows and the DataCounter are left untouched.
    m_total_sent = total_sent;
    m_total_rcvd = total_rcvd;
  }

  /**
   * getTotalSent
   *
   * @return long
   */
  public long getTotalSent()
  {
    return m_total_sent;
  }

  /**
   * getTotalRcvd
   *
   * @return long
   */
  public long getTotalRcvd()
  {
    return m_total_rcvd;
  }

  /**
   * getOutgoingBW
   *
   * @return int
   */
  public int getOutgoingBW()
  {
    return m_out_bw;
  }

  /**
   * getIncomingBW
   *
   * @return int
   */
  public int getIncomingBW()
  {
    return m_inc_bw;
  }

  /**
   * calcOutBW
   *
   * @param sent int
   */
  protected void calcOutBW(int sent)
  {
    // A non-positive count is not added, but the window is still checked and may be closed.
    if (sent > 0)
    {
      if (m_data_counter != null)
      {
        m_data_counter.dataSent(sent);
      }
      m_total_sent += sent;
      m_out_count += sent;
    }
    long t = System.currentTimeMillis();
    if (m_out_time == 0)
    {
      m_out_time = t;
    }

    // The rate is recomputed only after more than 1000 ms since the window start: bytes*8000/ms
    // gives bits per second, e.g. 250000 bytes over 2000 ms gives 1000000. The long cast stops
    // count*8000 overflowing an int once count passes about 268435 bytes. The rate changes only
    // when a call arrives, so it keeps its old value while the channel is idle.
    if ( (t - m_out_time) > 1000)
    {
      int bw = (int) ( ((long) m_out_count * 8000) / (t - m_out_time));
      m_out_bw = bw;
      m_out_count = 0;
      m_out_time = t;
    }
  }

  /**
   * calcIncBW
   *
   * @param rcvd int
   */
  protected void calcIncBW(int rcvd)
  {
    // Mirrors calcOutBW for received bytes, using the same window rule and formula.
    if (rcvd > 0)
    {
      if (m_data_counter != null)
      {
        m_data_counter.dataReceived(rcvd);
      }
      m_total_rcvd += rcvd;
      m_inc_count += rcvd;
    }
    long t = System.currentTimeMillis();
    if ( m_inc_time == 0)
    {
      m_inc_time = t;
    }

    if ( (t - m_inc_time) > 1000)
    {
      int bw = (int) ( ((long) m_inc_count * 8000) / (t - m_inc_time));
      m_inc_bw = bw;
      m_inc_count = 0;
      m_inc_time = t;
    }
  }

  /**
   * getLastRead
   *
   * @return long
   */
  public long getLastRead()
  {
    return m_last_read;
  }


  // For Crypto
  /**
   * Returns true if the channel's crypto-manager has an active SA.
   * @return boolean
   */
  @Override
  public boolean isSecure()
  {
    // The channel is secure only when a manager exists and its active SA id is not -200, while
    // isUsingSecurity asks only whether a manager is set.
    return (m_crypto_mgr != null &&
            m_crypto_mgr.getActiveSAID() != -200);
  }

  @Override
  public boolean isUsingSecurity()
  {
    return (m_crypto_mgr != null?true:false);
  }

  /**
   * Associates a crypto-manager with this channel
   * @param mgr CryptoManager
   */
  @Override
  public void setCryptoManager(CryptoManager mgr)
  {
    m_crypto_mgr = mgr;
  }

  /**
   * Returns the crypto-manager of the channel
   * @return CryptoManager
   */
  @Override
  public CryptoManager getCryptoManager()
  {
    return m_crypto_mgr;
  }

  /**
   * this method returns 0.
   *
   * @return int session id.
   */
  @Override
  public int getSessionID() { return 0; }

}
