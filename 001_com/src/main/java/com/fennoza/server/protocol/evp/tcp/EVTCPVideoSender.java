/*
 * Viewer-role session that streams video packets from the stream's EV_TCP buffer to a TCP client.
 * A PacketIterator over that buffer supplies the packets. When new data arrives, newDataReady
 * turns on write interest, and each write callback flushes pending bytes and, if the flush
 * completes, sends at most one more packet. Once a flush completes with the iterator empty, the
 * iterator is set waiting again. The first newDataReady also asks the feedback listener for a key
 * frame on the stream. initialiseBuffer must run before doWrite and setNewDataListener, and
 * registerChannels before doWrite and newDataReady, because these use the iterator and selector.
 */
package com.fennoza.server.protocol.evp.tcp;

import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.tcp.TCPVideoSenderChannel;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.buffer.NewDataListener;
import com.fennoza.server.buffer.PacketBuffer.PacketIterator;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.KeyFrameRequestMessage;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.VideoSender;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

import lombok.SneakyThrows;

public class EVTCPVideoSender extends VideoSender
{
    protected TCPVideoSenderChannel m_tcp_sender;

    /**
     * Null until initialiseBuffer and again after closeSession.
     */
    private PacketIterator m_iterator;
    private SelectorInterface m_selector;

    /**
     * Makes sure only the first newDataReady of the session sends a key-frame request.
     */
    private boolean m_first_keyframe_sent = false;

    public EVTCPVideoSender(ConnectionID conn_id, FeedbackListener listener, TCPChannel channel) throws IOException
    {
        super(conn_id, listener);

        m_tcp_sender = new TCPVideoSenderChannel(channel);
        m_iterator = null;

        m_selector = null;
    }

    @Override
    public void initialiseBuffer()
    {
        m_iterator = BufferManager.getBuffer(Protocol.EV_TCP, m_id.getStream()).iterator();

        // Tags the iterator with this connection's id as its owner.
        m_iterator.setOwner(m_id);
    }

    @Override
    public void closeSession()
    {
    	super.closeSession();
        m_tcp_sender.close();

        // The iterator is finished and dropped after the channel closes; the null check lets close
        // run even if initialiseBuffer never did.
        if (m_iterator != null)
        {
            m_iterator.finish();
            m_iterator = null;
        }
    }

    @Override
    public void repairSession(Session session)
    {
        if (session instanceof EVTCPVideoSender)
        {
            EVTCPVideoSender tcp_sender = (EVTCPVideoSender)session;

            this.m_tcp_sender.setTotals(tcp_sender.m_tcp_sender.getTotalSent(), tcp_sender.m_tcp_sender.getTotalRcvd());
        }
    }

    @Override
    @SneakyThrows
    public boolean doWrite(SelectableChannel channel)
 throws SendException {
        // Both checks throw IllegalArgumentException, so a doWrite before registerChannels fails
        // here.
        if (m_tcp_sender == null)
        {
            throw new IllegalArgumentException("EVTCPSender is null");
        }

        if (m_selector == null)
        {
            throw new IllegalArgumentException("Selector is null");
        }

        try {
            boolean write_finished = m_tcp_sender.doWrite(channel);

            // A new packet is taken only after the previous bytes are fully flushed, so at most
            // one packet is sent per callback. For example, a completed flush with three packets
            // queued sends one of them and returns false, because two remain.
            if (write_finished && m_iterator.hasNext())
            {
                VideoPacket video_packet = (VideoPacket) m_iterator.next();

                m_tcp_sender.sendVideoPacket(video_packet);

                write_finished = m_tcp_sender.doWrite(channel);

                // The packet is removed after it has been handed to the sender, so the iterator
                // moves past it.
                m_iterator.remove();

                byte[] packet_bytes;
                // bytesWritten adds the packet's full byte length even when the flush of those
                // bytes is still partial.
                if (video_packet != null && (packet_bytes = video_packet.getPacketBytes()) != null)
                    bytesWritten += packet_bytes.length;
            }

            // Returns true only when the flush is complete and nothing is queued; the iterator is
            // set waiting before the method returns.
            if (write_finished && !m_iterator.hasNext())
            {
                m_iterator.setWaiting();

                return true;
            }

            return false;

        } catch (IOException ioe)
        {
            throw new SendException(this, ioe);
        }
    }

    @Override
    @SneakyThrows
    public void doRead(SelectableChannel channel)
 throws ReadException {
        try {
            // read bytes if there are any available
            m_tcp_sender.doRead(channel);

            // Up to 1024 incoming bytes are read into a local buffer and then discarded.
            byte[] buff = new byte[1024];

            m_tcp_sender.readBytes(buff);

            // do nothing with whatever is read for now

        } catch (IOException ioe)
        {
            throw new ReadException(this, ioe);
        }
    }

    @Override
    public void registerChannels(SelectorInterface selector) throws RegisterChannelException
    {
        // Moving to a different selector removes the socket from the old one before registering it
        // on the new one.
        if (this.m_selector != null && !this.m_selector.equals(selector))
        {
            // deregister then reregister the socket on another selector
            removeChannels(this.m_selector);
        }

        this.m_selector = selector;

        // Registers for reads only; write interest is added later by newDataReady.
        this.m_selector.registerChannel(m_tcp_sender.getSelectableChannel(), SelectionKey.OP_READ, this);
    }

    @Override
    public void removeChannels(SelectorInterface selector)
    {
        // Removes from whichever selector is passed, and m_selector is left as it was.
        selector.removeChannel(m_tcp_sender.getSelectableChannel());
    }

    @Override
    public void newDataReady()
    {
        // On the first call a KeyFrameRequestMessage for this stream's index is sent, addressed
        // with the owner and stream ids.
        if (!m_first_keyframe_sent)
        {
            m_first_keyframe_sent = true;

            FeedbackMessageEvent keyframe_msg_event = new FeedbackMessageEvent(
                    getOwnerID(),
                    getStreamID(),
                    new KeyFrameRequestMessage(getStreamID().getStreamIndex()));

            m_feedback_listener.sendFeedback(keyframe_msg_event);
        }

        // OP_WRITE is added only when it is missing, and the other interest bits are kept.
        if ((m_selector.getInterestOps(m_tcp_sender.getSelectableChannel()) & SelectionKey.OP_WRITE) == 0)
        {
            m_selector.setInterestOps(m_tcp_sender.getSelectableChannel(),
                    m_selector.getInterestOps(m_tcp_sender.getSelectableChannel()) | SelectionKey.OP_WRITE);
        }
    }

    @Override
    public void setNewDataListener(NewDataListener listener)
    {
        // Without an iterator the listener is silently dropped; otherwise the iterator is set
        // waiting right after the listener is attached.
        if (m_iterator != null)
        {
            m_iterator.setNewDataListener(listener);

            m_iterator.setWaiting();
        }
    }

    @Override
    public ConnectionData getConnectionData(ControlLookup controlLookup) {
        ConnectionData conn_data = new ConnectionData();

        if (m_id != null && m_id.getClient() != null)
        {
        	// The name comes from the local control session of the client, or an empty string when
        	// there is none.
        	conn_data.name = controlLookup.getLocalControlSession(m_id.getClient())
        			.map(ControlSession::resolveName)
        			.orElse("");

            if (getPrincipal() != null)
            {
            	conn_data.owner = getPrincipal();
            	conn_data.username = getPrincipal().getName();
            }
        }

        conn_data.transport = "tcp";
        conn_data.role = "viewer";
        conn_data.state = stateToString(getState());
        if (m_tcp_sender != null && m_tcp_sender.getRemoteAddress() != null)
        {
            conn_data.remote_address = m_tcp_sender.getRemoteAddress().toString();
        }

        conn_data.connected_time = getConnectedTime();
        conn_data.connection_timestamp = m_connected_time;

        conn_data.inc_bw = m_tcp_sender.getIncomingBW();
        conn_data.out_bw = m_tcp_sender.getOutgoingBW();
        conn_data.total_sent = m_tcp_sender.getTotalSent();
        conn_data.total_rcvd = m_tcp_sender.getTotalRcvd();

        if (m_tcp_sender.isSecure())
        {
        	if (m_tcp_sender.getCryptoManager() != null && m_tcp_sender.getCryptoManager().getActiveSA() != null) {
                conn_data.encryption = m_tcp_sender.getCryptoManager().getActiveSA().toString();
                conn_data.encryption_friendly = m_tcp_sender.getCryptoManager().getActiveSA().getFriendlyName();
            }
        }

        return conn_data;
    }

    @Override
    public Protocol getProtocol()
    {
        return Protocol.EV_TCP;
    }

    @Override
    public boolean isActive()
    {
        // Active means the sender channel exists and the state is OK_STATE; the superclass result
        // does not change the answer.
        super.isActive();

        if (m_tcp_sender != null && getState() == OK_STATE)
            return true;

        return false;
    }

    @Override
    public CryptoManager getCryptoManager()
    {
        return m_tcp_sender.getCryptoManager();
    }

    @Override
    public void setTimerTaskListener(EventTimerTaskListener listener) {
    }

	@Override
	public void sendKeepAlive() {
	}

}
