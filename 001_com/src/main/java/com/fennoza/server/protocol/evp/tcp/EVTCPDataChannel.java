/*
 * Wraps an already connected TCP channel as a viewer-role data session that sends packets out and
 * reads raw bytes back in. Sending queues bytes on the wrapped TCPDataChannel and turns on
 * OP_WRITE. The selector's write callback then drains those bytes, and when the wrapped write
 * reports true the OP_WRITE bit is cleared, so the selector stops waking for writes until the next
 * send. Sequenced packets go through a PacketSequencer and are sent segment by segment. The stored
 * selector is shared state: interest changes only take effect between registerChannels and
 * removeChannels, and removal must name the same selector.
 */
package com.fennoza.server.protocol.evp.tcp;

import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.SequencedPacket;
import com.fennoza.protocol.SequencedVideoPacket;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.tcp.TCPDataChannel;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.SendException;
import com.fennoza.server.session.Session;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;

import lombok.SneakyThrows;

public class EVTCPDataChannel extends DataChannel
{
    /**
     * Set to null by closeSession; getPacket, sendPacket and getConnectionData check for null, so
     * after close they skip the channel.
     */
    protected TCPDataChannel m_data_channel;
    /**
     * Null until registerChannels and again after removeChannels; while it is null, sendPacket and
     * doWrite leave interest ops untouched.
     */
    protected SelectorInterface m_selector;
    protected PacketSequencer m_sequencer;

    /**
     * Wall-clock milliseconds of the last read that did not throw, where 0 means unset.
     */
    private long m_last_read;

    public EVTCPDataChannel(ConnectionID conn_id, TCPChannel channel) throws IOException
    {
        super(conn_id);

        m_data_channel = null;
        m_sequencer = null;

        m_last_read = 0;

        // Null or unconnected channels are rejected before anything is wrapped, so every
        // constructed instance starts with a connected channel.
        if (channel == null)
            throw new IllegalArgumentException("Channel was null");

        if (!channel.isConnected())
            throw new IllegalArgumentException("Channel was not connected");

        // channel is connected, we can now add it
        m_data_channel = new TCPDataChannel(channel);
        m_sequencer = new PacketSequencer();

        // Seeds the read time at creation, so getTimeSinceLastRead measures idle time from connect
        // instead of returning 0.
        m_last_read = System.currentTimeMillis();
    }

    @Override
    public void closeSession()
    {
        super.closeSession();

        // The channel is closed after the superclass close and then dropped, so later sends and
        // reads see null and do nothing.
        m_data_channel.close();

        m_data_channel = null;
    }

    @Override
    public void repairSession(Session session)
    {
        // Only a replaced session of this same class passes its sent and received totals on, so
        // the byte counters continue across the repair; any other session type is ignored.
        if (session instanceof EVTCPDataChannel)
        {
            EVTCPDataChannel data_channel = (EVTCPDataChannel)session;

            this.m_data_channel.setTotals(data_channel.m_data_channel.getTotalSent(), data_channel.m_data_channel.getTotalRcvd());
        }
    }

    @Override
    @SneakyThrows
    public boolean doWrite(SelectableChannel channel)
 throws SendException {
        try {
            // A true result from the wrapped write is taken as the queue being drained: OP_WRITE
            // is cleared from the current interest set while the other bits are kept.
            if (m_data_channel.doWrite(channel))
            {
                if (m_selector != null)
                    m_selector.setInterestOps(m_data_channel.getSelectableChannel(), m_selector.getInterestOps(m_data_channel.getSelectableChannel()) & ~SelectionKey.OP_WRITE);

                return true;
            }

            return false;
        } catch (IOException ioe) {
            // Socket failures are surfaced as SendException carrying this session, so the caller
            // knows which session failed.
            throw new SendException(this, ioe);
        }
    }

    @Override
    @SneakyThrows
    public void doRead(SelectableChannel channel)
 throws ReadException {
        try {
            m_data_channel.doRead(channel);

            // The timestamp moves only when the wrapped read returns without throwing.
            m_last_read = System.currentTimeMillis();
        } catch (IOException ioe)
        {
            throw new ReadException(this, ioe);
        }
    }

    @Override
    public void registerChannels(SelectorInterface selector) throws RegisterChannelException
    {
        // Registration happens once, for OP_READ only, and a second call throws
        // IllegalStateException. A null selector leaves the session unregistered and allows a
        // later call.
        if (this.m_selector == null)
        {
            this.m_selector = selector;

            if (m_selector != null)
                selector.registerChannel(m_data_channel.getSelectableChannel(), SelectionKey.OP_READ, this);
        } else {
            throw new IllegalStateException("Channel already in a selector.");
        }
    }

    @Override
    public void removeChannels(SelectorInterface selector)
    {
        // A mismatched selector is only logged, and m_selector is kept. If both are null the check
        // passes, the removal is skipped and m_selector stays null.
        if (selector != m_selector)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Tried to remove the socket from a selector that doesn't match the one it was added to: " + m_id.getStream());

            return;
        }

        if (m_selector != null)
            selector.removeChannel(m_data_channel.getSelectableChannel());

        m_selector = null;
    }

    @Override
    public Packet getPacket()
    {
        if (m_data_channel != null && m_data_channel.isConnected())
        {
            try
            {
                // Each call copies at most 2048 bytes into a fresh buffer. No data, a read error,
                // and a closed or disconnected channel all return null, so callers cannot tell
                // them apart.
                int MAX_ALLOWED_PACKET_SIZE = 2048;
                byte[] buff = new byte[MAX_ALLOWED_PACKET_SIZE];

                int bytes_rcvd = m_data_channel.readBytes(buff);

                if (bytes_rcvd <= 0) return null;

                // The packet spans only the bytes received; for example, 300 bytes gives a Packet
                // over buff[0..300).
                Packet packet = new Packet(buff, 0, bytes_rcvd);

                return packet;
            } catch (IOException ioe)
            {
                return null;
            }
        }

        return null;
    }

    public void resetSequencer()
    {
        if (m_sequencer != null)
            m_sequencer.reset();
    }

    @Override
    public void sendPacket(Packet packet)
    {
        if (m_data_channel != null && m_data_channel.isConnected())
        {
            // Sequenced packets are handed to the sequencer, and whatever segment it then has
            // ready is sent. Each segment entry sends only its payload, while the data counter
            // still adds getPacketLength for that entry.
            if ((Object) packet instanceof SequencedPacket || packet instanceof SequencedVideoPacket)
            {
                m_sequencer.add(packet);

                Packet seg_packet;
                ArrayList<Packet> packets = m_sequencer.getNextSegment();

                for (Iterator<Packet> it = packets.iterator(); it.hasNext(); )
                {
                    seg_packet = it.next();

                    m_data_counter.dataSent(seg_packet.getPacketLength());

                    m_data_channel.sendBytes(seg_packet.getPacketPayload());

                    if (m_selector != null)
                    {
                        // Setting OP_WRITE after each queued send makes the selector call doWrite,
                        // which flushes the bytes and later clears the bit.
                        m_selector.setInterestOps(m_data_channel.getSelectableChannel(), m_selector.getInterestOps(m_data_channel.getSelectableChannel()) | SelectionKey.OP_WRITE);
                    }
                }

                // Clearing the segment after sending keeps the same entries from going out again
                // on the next add.
                m_sequencer.clearSegment();
            } else {
                m_data_counter.dataSent(packet.getPacketLength());

                // Unsequenced packets send their full packet bytes rather than just the payload.
                m_data_channel.sendBytes(packet.getPacketBytes());

                if (m_selector != null)
                {
                    m_selector.setInterestOps(m_data_channel.getSelectableChannel(), m_selector.getInterestOps(m_data_channel.getSelectableChannel()) | SelectionKey.OP_WRITE);
                }
            }
        }
    }

    @Override
    public ConnectionData getConnectionData()
    {
        // Name and user are filled only when the id and client exist. Bandwidth, totals and
        // encryption are filled only while the channel is open, so a closed session still reports
        // role, state and times.
        ConnectionData conn_data = new ConnectionData();

        if (m_id != null && m_id.getClient() != null)
        {
            conn_data.name = m_id.getClient().getName();

            if (getPrincipal() != null)
            {
                conn_data.username = getPrincipal().getName();
                conn_data.owner = getPrincipal();
            }
        }

        conn_data.transport = "tcp";
        conn_data.role = "viewer";
        conn_data.state = stateToString(getState());
        if (m_data_channel != null && m_data_channel.getRemoteAddress() != null)
        {
            conn_data.remote_address = m_data_channel.getRemoteAddress().toString();
        }
        conn_data.connected_time = getConnectedTime();
        conn_data.connection_timestamp = m_connected_time;

        if (m_data_channel != null)
        {
            conn_data.inc_bw = m_data_channel.getIncomingBW();
            conn_data.out_bw = m_data_channel.getOutgoingBW();
            conn_data.total_sent = m_data_channel.getTotalSent();
            conn_data.total_rcvd = m_data_channel.getTotalRcvd();

            // Encryption fields stay at their defaults unless the channel is secure and has an
            // active security association.
            if (m_data_channel.isSecure())
            {
                if (m_data_channel.getCryptoManager() != null && m_data_channel.getCryptoManager().getActiveSA() != null)
                {
                    conn_data.encryption = m_data_channel.getCryptoManager().getActiveSA().toString();
                    conn_data.encryption_friendly = m_data_channel.getCryptoManager().getActiveSA().getFriendlyName();
                }
            }
        }

        return conn_data;
    }

    @Override
    public CryptoManager getCryptoManager()
    {
        return m_data_channel.getCryptoManager();
    }

    @Override
    public void setTimerTaskListener(EventTimerTaskListener listener)
    {
    }

    @Override
    public long getTimeSinceLastRead()
    {
        // For example, with the last read at 10000 ms and the current time 12500 ms, the result is
        // 2500; an unset time of 0 returns 0.
        if (m_last_read == 0)
            return 0;
        else
            return (System.currentTimeMillis() - m_last_read);
    }

    @Override
    public boolean isUsingUDP()
    {
        return false;
    }

	@Override
	public void sendKeepAlive() {
	}
}
