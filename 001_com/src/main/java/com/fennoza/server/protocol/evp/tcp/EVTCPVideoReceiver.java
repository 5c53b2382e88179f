/*
 * Encoder-role session that reads video from a TCP connection into the stream's root buffer. On
 * each read callback the TCPVideoReceiverChannel takes in bytes, and every complete VideoPacket it
 * yields is added to the buffer, fed to a BandwidthMonitor and counted in bytesRead. The receiver
 * channel is given this object as its BandwidthAdjustListener, so its adjustments come back
 * through adjustBandwidth and leave as a BandwidthFeedbackMessage for the stream. initialiseBuffer
 * must run before the first read, because doRead writes into m_buffer. The socket is registered
 * for reads only and doWrite never writes.
 */
package com.fennoza.server.protocol.evp.tcp;

import com.fennoza.utils.selector.RegisterChannelException;
import com.fennoza.protocol.BandwidthAdjustListener;
import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.tcp.TCPChannel;
import com.fennoza.protocol.tcp.TCPVideoReceiverChannel;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.BandwidthFeedbackMessage;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.ReadException;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class EVTCPVideoReceiver extends VideoReceiver implements BandwidthAdjustListener {
    protected TCPVideoReceiverChannel m_tcp_recvr;

    /**
     * When set, this packet is added to the buffer at the start of the next doRead, ahead of any
     * newly parsed packets, and is then cleared.
     */
    protected Packet m_overflow_packet;

    private SelectorInterface m_selector;
    private Logger m_sys_log;

    /**
     * getBandwidthMonitor returns this instance, while updateStreamingParams changes the monitor
     * obtained from the receiver channel.
     */
    private BandwidthMonitor m_monitor = null;

    public EVTCPVideoReceiver(ConnectionID conn_id, FeedbackListener listener, TCPChannel channel) throws IOException {
        // Defaults come from the configuration keys max_latency and bandwidth_modifier; a
        // non-numeric value makes parseInt throw NumberFormatException.
        this(conn_id, listener, channel,
                Integer.parseInt(Configuration.getProperty("max_latency")),
                Integer.parseInt(Configuration.getProperty("bandwidth_modifier")));
    }

    public EVTCPVideoReceiver(ConnectionID conn_id, FeedbackListener listener, TCPChannel channel, int maxLatency, int bwModifier) throws IOException
    {
        super(conn_id, listener);

        // Passing this lets the channel call adjustBandwidth. The same latency and modifier values
        // also build m_monitor.
        m_tcp_recvr = new TCPVideoReceiverChannel(this, channel, maxLatency, bwModifier);

        m_sys_log = Slf4jLoggerManager.getSystemLogger();

        m_overflow_packet = null;

        m_selector = null;

        m_monitor = BandwidthMonitor.newInstance(maxLatency, bwModifier);
    }

    @Override
    public void initialiseBuffer() {
        m_buffer = BufferManager.getRootBuffer(Protocol.EV_TCP, m_id.getStream());
    }

    @Override
    public void closeSession() {
        super.closeSession();

        if (m_tcp_recvr != null)
            m_tcp_recvr.close();
    }

    @Override
    public void repairSession(Session session) {
        // The superclass repair runs first; after it, a replaced session of this class passes on
        // its byte totals.
        super.repairSession(session);

        if (session instanceof EVTCPVideoReceiver) {
            EVTCPVideoReceiver tcp_rcvr = (EVTCPVideoReceiver) session;

            this.m_tcp_recvr.setTotals(tcp_rcvr.m_tcp_recvr.getTotalSent(), tcp_rcvr.m_tcp_recvr.getTotalRcvd());
        }
    }

    @Override
    public boolean doWrite(SelectableChannel channel) {
        return false;
    }

    @Override
    @SneakyThrows
    public void doRead(SelectableChannel channel) throws ReadException {
        try {
            // The held-back packet goes in first so it keeps its place before packets read now.
            if (m_overflow_packet != null) {
                m_buffer.add(m_overflow_packet);

                m_overflow_packet = null;
            }

            // The last read time moves only when the channel's read reports true.
            if (m_tcp_recvr.doRead(channel)) {
                m_last_read_time = System.currentTimeMillis();
            }

            VideoPacket packet;
            // The loop drains every complete packet the channel holds, so one readiness event can
            // add several packets. A packet with null bytes is still buffered and monitored but
            // adds nothing to bytesRead.
            while ((packet = m_tcp_recvr.getVideoPacket()) != null)
            {
                m_buffer.add(packet);

                m_monitor.packetReceived(packet);

                byte[] packet_bytes;
                if ((packet_bytes = packet.getPacketBytes()) != null)
                    bytesRead += packet_bytes.length;
            }
        } catch (IOException e)
        {
            throw new ReadException(this, e);
        }
    }

    @Override
    public void registerChannels(SelectorInterface selector) throws RegisterChannelException {
        // Moving to a different selector removes the socket from the old one first; the same
        // selector is simply registered again, always for OP_READ.
        if (this.m_selector != null && !this.m_selector.equals(selector)) {
            //  deregister then reregister the socket on another selector
            removeChannels(this.m_selector);
        }

        this.m_selector = selector;

        selector.registerChannel(m_tcp_recvr.getSelectableChannel(), SelectionKey.OP_READ, this);
    }

    @Override
    public void removeChannels(SelectorInterface selector) {
        // Removes from whichever selector is passed, not necessarily the stored one, and
        // m_selector is left as it was.
        selector.removeChannel(m_tcp_recvr.getSelectableChannel());
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.EV_TCP;
    }

    @Override
    public BandwidthMonitor getBandwidthMonitor() {
        return m_monitor;
    }

    @Override
    public void feedbackMessageReceived(FeedbackMessageEvent msg_event) {
        // A receiver does not act on feedback, so the message is only logged.
        m_sys_log.warn("Unexpected feedback message received at EVTCP Receiver session: " + m_id + ", " + msg_event.getMessage());
    }

    // BandwidthAdjustListener interface method
    public void adjustBandwidth(int message) {
        m_sys_log.debug("bandwidthAdjust received from TCPVideoReceiver: " + message);

        // For example, a value of 500 on a stream with index 2 sends a
        // BandwidthFeedbackMessage(500, 2) addressed with this client and stream id.
        FeedbackMessageEvent fb_msg = new FeedbackMessageEvent(
                m_id.getClient(),
                m_id.getStream(),
                new BandwidthFeedbackMessage(message, m_id.getStream().getStreamIndex()));

        m_feedback_listener.sendFeedback(fb_msg);
    }

    @Override
    public ConnectionData getConnectionData() {
        ConnectionData conn_data = new ConnectionData();

        if (m_id != null && m_id.getClient() != null) {
            conn_data.name = m_id.getClient().getName();

            if (getPrincipal() != null) {
                conn_data.owner = getPrincipal();
                conn_data.username = getPrincipal().getName();
            }
        }

        // Bandwidth, totals and encryption come from the receiver channel; the encryption fields
        // are set only when the channel is secure and has an active security association.
        conn_data.role = "encoder";
        conn_data.state = stateToString(getState());

        conn_data.transport = "tcp";
        if (m_tcp_recvr != null && m_tcp_recvr.getRemoteAddress() != null) {
            conn_data.remote_address = m_tcp_recvr.getRemoteAddress().toString();
        }
        conn_data.connected_time = getConnectedTime();
        conn_data.connection_timestamp = m_connected_time;

        conn_data.inc_bw = m_tcp_recvr.getIncomingBW();
        conn_data.out_bw = m_tcp_recvr.getOutgoingBW();
        conn_data.total_sent = m_tcp_recvr.getTotalSent();
        conn_data.total_rcvd = m_tcp_recvr.getTotalRcvd();

        if (m_tcp_recvr.isSecure()) {
            if (m_tcp_recvr.getCryptoManager() != null && m_tcp_recvr.getCryptoManager().getActiveSA() != null) {
                conn_data.encryption = m_tcp_recvr.getCryptoManager().getActiveSA().toString();
                conn_data.encryption_friendly = m_tcp_recvr.getCryptoManager().getActiveSA().getFriendlyName();
            }
        }

        return conn_data;
    }

    @Override
    public void updateStreamingParams(StreamID stream_id) {
        // Both stream parameters are cast to int and applied to the receiver channel's bandwidth
        // monitor.
        int bw_modifier = (int) stream_id.getParam("bandwidth_modifier");
        int max_latency = (int) stream_id.getParam("max_latency");

        this.m_tcp_recvr.getBandwidthMonitor().setBandwidthModifier(bw_modifier);
        this.m_tcp_recvr.getBandwidthMonitor().setMaxLatency(max_latency);
    }

    @Override
    public void setTimerTaskListener(EventTimerTaskListener listener)
    {
    }

    @Override
    public void sendKeepAlive()
    {
    }

}
