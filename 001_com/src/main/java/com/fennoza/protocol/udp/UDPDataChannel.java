/*
 * Adds a registration handshake to UDPChannel for a session whose id is supplied by the caller.
 * One side calls startConnect and then continueConnect repeatedly, sending RegistrationPacket
 * datagrams to the remote address, while the other side calls listenForConnect. On either side,
 * the first registration packet carrying the matching session id while the socket is unconnected
 * connects it to that sender. A listening side then answers every registration packet it receives,
 * reusing the packet's sequence number. All other packets pass through the parent's queues.
 */
package com.fennoza.protocol.udp;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udp.packets.RegistrationPacket;
import com.fennoza.protocol.udp.packets.UDPSecureDataPacket;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.slf4j.Logger;

// Class to handle UDP data connections
// Note that the channel uses two packet types (Registration and Data)

public class UDPDataChannel extends UDPChannel
{
  /**
   * Starts at a random value and is incremented after each registration packet this side
   * originates; replies reuse the received number instead.
   */
  protected SequenceNumber m_reg_packet_seq;
  protected long m_last_rp;  // timestamp of our last registration packet sent

  protected SocketAddress m_remote_address  = null;
  protected int m_session_id = 0;
  protected boolean m_listening = false;

  /**
   * This field is separate from the inherited protected m_sys_log of the same name.
   */
  private Logger m_sys_log = null;

  /**
   * Creates the UDPDataChannel
   */
  public UDPDataChannel() throws IOException
  {
    this(null, true);
  }


  public UDPDataChannel(DatagramChannel channel, boolean drain_socket)
      throws IOException
  {
    super(channel, drain_socket);

    m_sys_log = Slf4jLoggerManager.getSystemLogger();
    // -1 means no session is set; continueConnect and processRegPkt check for it.
    m_session_id = -1;
    m_listening = false;

    m_reg_packet_seq = new SequenceNumber(0, 8);
    m_reg_packet_seq.randomizeValue();

    if (m_socket != null && !isBound())
    {
      bind();
    }
  }

  public void bind()
      throws IOException
  {
    if (isBound())
    {
      throw new IOException("Channel is already bound.");
    }

    if (isConnected())
    {
      throw new IOException("Channel is already connected.");
    }

    String local_address = "*";
    String port_range = "*";
    bind(local_address, port_range); // any local address and port
  }

  /**
   * Tries to connect to the remote destination using UDP
   * The caller should pass the external session id
   * on which the UDP registration packet will be sent
   * @throws IOException
   */
  public void startConnect(int session_id, SocketAddress remote_address)
    throws IOException
  {
    if(session_id < 0)
       throw new IllegalArgumentException("Session ID isn't valid.");
    if(remote_address == null)
       throw new IllegalArgumentException("Remote address is null.");
    if(!isBound())
       throw new IllegalArgumentException("UDP channel isn't bound yet.");

    m_remote_address = remote_address;
    m_session_id = session_id;
    // The first packet carries 0 as its time value. The socket is not connected yet, so each
    // datagram is addressed with send.
    RegistrationPacket rp = new RegistrationPacket(m_reg_packet_seq, 0, m_session_id);
    m_reg_packet_seq = m_reg_packet_seq.increment();
    ByteBuffer buff = ByteBuffer.wrap(rp.getPacketBytes());
    int sent = m_socket.send(buff, remote_address);
    if(sent>0)
      calcOutBW(sent);

    m_last_rp = System.currentTimeMillis();
  }

  public void continueConnect()
    throws IOException
  {
    if (m_session_id == -1)
    {
      throw new IllegalArgumentException("Session ID hasn't been set.");
    }
    if (m_remote_address == null)
    {
      throw new IllegalArgumentException("Remote address hasn't been set.");
    }
    long now = System.currentTimeMillis();
    // ts is the number of ms since the previous registration packet, clamped to 0..65535; a 70000
    // ms gap gives 65535, and a clock that went backwards gives 0.
    int ts = (m_last_rp == 0) ? 0 : (int) (now - m_last_rp);
    if (ts > 65535)
    {
      ts = 65535;
    }
    if (ts < 0)
    {
      ts = 0;
    }
    RegistrationPacket rp = new RegistrationPacket(m_reg_packet_seq, ts,
        m_session_id);
    m_reg_packet_seq = m_reg_packet_seq.increment();
    m_last_rp = now;
    ByteBuffer buff = ByteBuffer.wrap(rp.getPacketBytes());
    int sent = m_socket.send(buff, m_remote_address);
    if(sent>0)
      calcOutBW(sent);
  }

  public void listenForConnect(int session_id)
  {
    if(session_id < 0)
       throw new IllegalArgumentException("Session ID isn't valid.");
    if(!isBound())
       throw new IllegalArgumentException("UDP channel isn't bound yet.");

    m_session_id = session_id;
    m_listening = true;
  }

  @Override
  protected void processInPacket(Packet p, SocketAddress addr)
    throws IOException
  {
    if (p instanceof UDPSecureDataPacket)
      processSecurePkt( (UDPSecureDataPacket) p);
    else if(p instanceof RegistrationPacket)
      processRegPkt((RegistrationPacket)p, addr);
    else
      m_in_buffer.add(new PacketInfo(p, addr));
  }

  private void processRegPkt(RegistrationPacket p, SocketAddress addr)
    throws IOException
  {
    // Connecting fixes the peer to the address of the first matching packet, and from then on the
    // socket accepts datagrams only from that address.
    if (!isConnected() && m_session_id != -1 && p.getSessionID() == m_session_id)
    {
      m_sys_log.info("Got valid registration packet from UDP channel: "
                   + m_session_id + ", " + addr);
      m_remote_address = addr;
      connect(m_remote_address);
    }
    // This also runs right after the connect above, so a listener answers the first matching
    // packet at once.
    if(m_listening && isConnected())
    {// Reply in case we got a packet after a loss on connect
      long now = System.currentTimeMillis();
      int ts = (m_last_rp==0)?0:(int)(now - m_last_rp);

      if (ts > 65535)
      {
        ts = 65535;
      }
      if (ts < 0)
      {
        ts = 0;
      }
      RegistrationPacket rp = new RegistrationPacket(p.getSequenceNum(), ts,
          m_session_id);
      m_last_rp = now;

      ByteBuffer buff = ByteBuffer.wrap(rp.getPacketBytes());
      // write depends on the connection made above; a short write throws.
      int wrote = m_socket.write(buff);
      if (wrote < rp.getPacketBytes().length)
      {
        throw new IOException("UDP Write failed, wrote " + wrote +
                              " of " + p.getPacketBytes().length + " bytes");
      }
      calcOutBW(wrote);
      m_sys_log.debug("UDPDataChannel.readRegPacket sending RegistrationPacket, size = "+p.getPacketBytes().length);
    }
  }

  public Protocol getProtocol()
  {
    return Protocol.UDP;
  }

  @Override
  public int getSessionID()
  {
    return m_session_id;
  }
}
