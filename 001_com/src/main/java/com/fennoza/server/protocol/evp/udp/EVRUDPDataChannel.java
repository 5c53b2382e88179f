/*
 * Adapts a reliable-UDP channel to the server's session data channel. Outgoing packets are wrapped
 * in sequenced RUDP data packets, and incoming datagrams arrive from a shared socket controller
 * through queueRead. When a session controller is attached, received buffers are queued and
 * handled later by processPendingReads; otherwise they are handled at once. After receiving or
 * sending, sendChannelPackets drains what the RUDP channel wants to transmit and hands each packet
 * to the socket controller for the peer address. setSocketController must be called before any
 * receive, keep-alive or close, since those paths use the controller without a null check.
 */
package com.fennoza.server.protocol.evp.udp;

import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.udp.RUDPChannel;
import com.fennoza.protocol.udp.RUDPListener;
import com.fennoza.protocol.udp.packets.KeepAlivePacket;
import com.fennoza.protocol.udp.packets.RUDPDataPacket;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.evp.RUDPTimeoutCheckEvent;
import com.fennoza.server.protocol.evp.SocketController;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.Session;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.events.TimerTaskManagerFactory;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EVRUDPDataChannel extends DataChannel implements RUDPListener
{
  private RUDPChannel           m_channel         = null;
  private SocketController      m_socket_ctrlr    = null;
  private List<ByteBuffer>      m_incoming_queue  = null;
  private SocketAddress         m_remote_addr     = null;
  private SequenceNumber        m_data_seq        = null;
  private EventTimerTaskListener  m_task_listener = null;
  private SelectorInterface       m_selector      = null;
  private long                  m_last_read = 0;

  public EVRUDPDataChannel(ConnectionID id, RUDPChannel channel, SocketAddress peer)
  {
    super(id);
    m_remote_addr = peer;
    m_channel = channel;
    m_channel.setRUDPListener(this);

    // Data sequence numbers start at a random value within the RUDPDataPacket sequence width.
    m_data_seq = new SequenceNumber(0, RUDPDataPacket.SEQUENCE_NUMBER_SIZE);
    m_data_seq.randomizeValue();
    // The synchronized list makes each single add or remove atomic; queueRead appends at the tail
    // and processPendingReads removes from the head.
    m_incoming_queue = Collections.synchronizedList(new LinkedList<ByteBuffer>());
    // Starting the clock here makes getTimeSinceLastRead count from creation until the first read
    // arrives.
    m_last_read = System.currentTimeMillis();
  }

  @Override
  public CryptoManager getCryptoManager()
  {
    return m_channel.getCryptoManager();
  }

  @Override
  public Packet getPacket()
  {
    try
    {
      // An IOException is swallowed and reported as null, the same result as having no packet to
      // return.
      return m_channel.readPacket();
    }
    catch (IOException ex)
    {
    }
    return null;
  }

  @Override
  public void sendPacket(Packet pkt)
  {
    if(m_channel == null || pkt == null)
      return;
    try
    {
      byte[] payload = pkt.getPacketPayload();
      // The packet is built before the increment, so it carries the current number and the next
      // send carries one more.
      RUDPDataPacket data_pkt = new RUDPDataPacket(m_data_seq, payload);
      m_data_seq = m_data_seq.increment();
      m_channel.sendPacket(data_pkt);
      // With a selector this only asks for a write event so doWrite flushes later; without one the
      // packets are sent right away.
      setWriteOps(true);
    }
    catch (IOException ex) //The packet wasn't sent... so what?
    {
      Slf4jLoggerManager.getSystemLogger().warn("IOException thrown while sending data packet: " + ex.getMessage());
    }

    return;
  }

  /**
   * This is called when we want to request a write operation just on
   * the event of our Udp Packets getting processed
   */
  private void setWriteOps(boolean on)
  {
    // Only the OP_WRITE bit of the current interest set changes; for example OP_READ (1) becomes
    // 1|4 = 5 when turning on, and 5 goes back to 1 when turning off.
    if(m_selector != null && m_channel.getSelectableChannel() != null)
    {
      int ops = m_selector.getInterestOps(m_channel.getSelectableChannel());

      if(on)
        ops |= SelectionKey.OP_WRITE;
      else
        ops &= ~SelectionKey.OP_WRITE;

      m_selector.setInterestOps(m_channel.getSelectableChannel(), ops);
    }
    else
    {
      this.sendChannelPackets();
    }
  }

  @Override
  public void doRead(SelectableChannel channel) throws ReadException
  {
    try
    {
      m_channel.doRead(m_channel);
      // The read time is refreshed only when the read does not throw.
      m_last_read = System.currentTimeMillis();
    }
    catch (IOException ex)
    {
      throw new ReadException(this, "Got IOException while handling UDP data channel read: " + ex.getMessage());
    }
  }

  @Override
  public boolean doWrite(SelectableChannel channel) throws SendException
  {
    // Write events are accepted only for the RUDP channel's own selectable channel.
    if(channel != m_channel.getSelectableChannel())
      throw new IllegalArgumentException("Got a write event for a channel that isn't ours.");

    try
    {
      // When the channel's write returns false, OP_WRITE stays set and false is returned.
      if(!m_channel.doWrite(m_channel))
        return false;
      setWriteOps(false);
      m_selector.setInterestOps(m_channel.getSelectableChannel(),
          m_selector.getInterestOps(m_channel.getSelectableChannel()) & ~SelectionKey.OP_WRITE);
      return true;
    }
    catch (IOException ex)
    {
      throw new SendException(this, "Got IOException while handling UDP data channel write: " + ex.getMessage());
    }
  }

  @Override
  public void registerChannels(SelectorInterface selector)
  {
    m_selector = selector;
  }

  @Override
  public void removeChannels(SelectorInterface selector)
  {
    // With no selector, later write requests send immediately through sendChannelPackets instead
    // of waiting for a write event.
    m_selector = null;
  }

  @Override
  public void repairSession(Session s)
  {
  }

  @Override
  public void closeSession()
  {
    // The base session closes first, then the RUDP channel, and finally the socket controller
    // drops its entry for this peer address.
    super.closeSession();
    m_channel.close();
    m_socket_ctrlr.closeSession(m_remote_addr);
  }

  @Override
  public void setTimerTaskListener(EventTimerTaskListener listener)
  {
    m_task_listener = listener;
  }

  @Override
  public ConnectionData getConnectionData()
  {
    ConnectionData data = new ConnectionData();
    // Add the data...
    if(m_id != null && m_id.getClient() != null)
    {
      ControlID id = m_id.getClient();
      data.name = id.getName();
      data.role = id.getRole();

      if(getPrincipal() != null)
      {
        data.username = getPrincipal().getName();
        data.owner = getPrincipal();
      }
    }

    data.transport = "udp";

    data.state = stateToString(getState());
    if(m_channel != null && m_channel.getRemoteAddress() != null)
      data.remote_address = m_channel.getRemoteAddress().toString();

    data.connected_time = getConnectedTime();

    data.connection_timestamp = m_connected_time;

    data.inc_bw = m_channel.getIncomingBW();
    data.out_bw = m_channel.getOutgoingBW();

    data.total_sent = m_channel.getTotalSent();
    data.total_rcvd = m_channel.getTotalRcvd();

    // Encryption details are reported only for a secure channel whose crypto manager has an active
    // security association.
    if(m_channel.isSecure() &&
       m_channel.getCryptoManager() != null &&
       m_channel.getCryptoManager().getActiveSA() != null)
    {
      data.encryption = m_channel.getCryptoManager().getActiveSA().toString();
      data.encryption_friendly = m_channel.getCryptoManager().getActiveSA().getFriendlyName();
    }

    return data;
  }

  public void schedulePktTimeoutCheck(RUDPChannel channel, int timeout, SequenceNumber seq)
  {
    // The check event for sequence number seq is scheduled on the listener given to
    // setTimerTaskListener and fires after timeout.
    TimerTaskManagerFactory.instance().scheduleEvent(m_task_listener, 
                                                     new RUDPTimeoutCheckEvent(
                                                         this, 
                                                         channel,
                                                         seq), 
                                                     timeout);
  }

  @Override
  public void sendKeepAlive()
  {
    // The keep-alive goes straight through the socket controller, bypassing the RUDP channel, so
    // it uses no data sequence number and is not added to m_data_counter.
    ByteBuffer buff = BufferPool.instance().getFromPool();
    KeepAlivePacket alive = new KeepAlivePacket(true);
    alive.getPacketBytes(buff);

    // Bytes should be present...
    m_socket_ctrlr.sendPacket(buff, m_remote_addr);
  }

  @Override
  public long getTimeSinceLastRead()
  {
    // A zero read time reports zero elapsed instead of the time since the epoch.
    if(m_last_read == 0) return 0;
    return System.currentTimeMillis() - m_last_read;
  }

  @Override
  public boolean isUsingUDP()
  {
    return true;
  }

  public void setSocketController(SocketController ctrlr)
  {
    m_socket_ctrlr = ctrlr;
  }

  /**
   * A data ready request has been called. Process all buffers that have 
   * been received so far.
   */
  public void processPendingReads() throws ReadException
  {
    // The size is captured once, so only buffers queued when the loop starts are handled; buffers
    // added meanwhile wait for the next call.
    for(int i=0, len=m_incoming_queue.size(); i < len; i++)
    {
      ByteBuffer buff = m_incoming_queue.remove(0);
      boolean ok = m_channel.processBuffer(buff, m_remote_addr);
      // Each buffer goes back to the pool before its result is checked; a failed buffer throws and
      // leaves any later buffers in the queue.
      BufferPool.instance().returnToPool(buff);
      if(!ok)
        throw new ReadException(this, "RUDP link dropped");
    }

    // The channel may have packets it needs to send due to having 
    // processed the ack packets. Send them here.
    sendChannelPackets();
  }

  /**
   * Underlying socket has received data for this session. Process them 
   * here.
   */
  public void queueRead(ByteBuffer buff)
  {
    // Every datagram refreshes the read time and the received byte count before it is processed.
    m_last_read = System.currentTimeMillis();
    m_data_counter.dataReceived(buff.remaining());
    if(m_session_ctrl != null) // Something is controlling this Session
    {
      // Once queued, the buffer belongs to the queue until processPendingReads returns it to the
      // pool.
      m_incoming_queue.add(buff);
      m_session_ctrl.dataReady(this);
    }
    else
    {
      // On this uncontrolled path the result of processBuffer is not checked, unlike in
      // processPendingReads.
      m_channel.processBuffer(buff, m_remote_addr);
      BufferPool.instance().returnToPool(buff);
      sendChannelPackets();
    }
  }


  /**
   * A close request is being processed. If a SessionCtrl controls this
   * Session, the request is handed to it; otherwise close immediately.
   */
  public void requestClose()
  {
    if(m_session_ctrl != null)
      m_session_ctrl.requestClose(this);
    else
      closeSession();
  }


  private void sendChannelPackets()
  {
    try
    {
      // The pending write is flushed first with errors ignored, then every packet the channel
      // queues is copied into a pooled buffer, counted as sent and handed to the socket
      // controller.
      m_channel.doWrite(m_channel);
    }
    catch (IOException ex)
    {
    }

    Packet toSend;
    while((toSend = m_channel.getNextToSend()) != null)
    {
      ByteBuffer buf = BufferPool.instance().getFromPool();
      toSend.getPacketBytes(buf);
      m_data_counter.dataSent(buf.remaining());
      m_socket_ctrlr.sendPacket(buf, m_remote_addr);
    }
  }
}
