/*
 * Receives video that arrives over a mux link instead of a socket, so its channel, selector and
 * keep-alive hooks do nothing. queueMessage stores each incoming message and signals the session
 * controller. processPendingMessages cuts each message into UDPVideoPacket chunks of at most 1196
 * bytes. Each chunk gets a sequence number and the milliseconds since the previous chunk, is
 * reported to the bandwidth monitor, and is added to the buffer that initialiseBuffer obtained.
 */
package com.fennoza.server.mux_handler;

import com.fennoza.protocol.BandwidthMonitor;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.VideoReceiver;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.nio.channels.SelectableChannel;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class for receiving video over the UDP multiplexed protocol
 */
public class MuxVideoReceiver extends VideoReceiver {

    /**
     * Wrapped with synchronizedList, so each add and remove is atomic; queueMessage appends to it
     * and processPendingMessages drains it from the head.
     */
    private List<MuxMessage>    m_incoming_queue = Collections.synchronizedList(new LinkedList<MuxMessage>());
    private SequenceNumber      m_udp_seq;

    /**
     * The time the previous chunk was built. 0 means no chunk yet, which makes the first chunk's
     * time difference 0.
     */
    private long                m_last_packet_time = 0L;

    private BandwidthMonitor    m_monitor;

    public MuxVideoReceiver(ConnectionID id) {
        super(id, null);
        // The start value is random in 0..65534, because 0xFFFF times a value below 1 is truncated
        // by the cast. It advances once for each chunk.
        m_udp_seq = UDPVideoPacket.newSeq((int) (Math.random() * 0xFFFF));
        m_monitor = BandwidthMonitor.newInstance(1000, 90);
    }

    @Override
    public ConnectionData getConnectionData() {
        ConnectionData data = new ConnectionData();

        // Name is filled only when the ID has a client. Owner and username also need a principal.
        if (m_id != null && m_id.getClient() != null) {
            data.name = m_id.getClient().getName();
            if (getPrincipal() != null) {
                data.owner = getPrincipal();
                data.username = getPrincipal().getName();
            }
        }

        data.transport = "udp";
        // The role is fixed as encoder instead of being read from the client.
        data.role = "encoder";
        data.state = stateToString(getState());
        if (m_id != null && m_id.getClient() != null) {
            data.remote_address = m_id.getClient().getRemoteAddress().toString();
            // A leading '/' is dropped, so a string such as "/x:1" becomes "x:1".
            if (data.remote_address.charAt(0) == '/') {
                data.remote_address = data.remote_address.substring(1);
            }
        }

        data.connected_time = getConnectedTime();
        data.connection_timestamp = m_connected_time;
        return data;
    }

    @Override
    public void registerChannels(SelectorInterface si) {
        // talking over the multiplexed link, so no channels to register with the selector
    }

    @Override
    public void removeChannels(SelectorInterface si) {
        // talking over the multiplexed link, so no channels to remove
    }

    public void queueMessage(MuxMessage msg) {
        m_incoming_queue.add(msg);
        if (m_session_ctrl != null) {
            m_session_ctrl.dataReady(this);
        }
    }

    @Override
    public void doRead(SelectableChannel channel) {
        // doesn't do anything, MUX links don't use channels...
    }

    @Override
    public boolean doWrite(SelectableChannel channel) {
        // doesn't do anything, MUX links don't use channels...
        return false;
    }

    public void processPendingMessages() {
        // The read time is stamped at the start of every call, even when the queue is empty.
        m_last_read_time = System.currentTimeMillis();
        MuxMessage msg;
        // The size is read once, so messages queued during this loop wait for the next call, and a
        // null entry stops the loop early.
        int queue_size = m_incoming_queue.size();
        for (int i = 0; i < queue_size; i++) {
            msg = m_incoming_queue.remove(0);
            if (msg != null) {
                try {
                    byte[] contents = msg.getContents();

                    int bytes_remaining = contents.length;
                    int position = 0;

                    while (bytes_remaining > 0) {
                        long currentTime = System.currentTimeMillis();

                        // in case the system clock has changed...
                        if (m_last_packet_time == 0L || m_last_packet_time > currentTime) {
                            m_last_packet_time = currentTime;
                        }

                        // Chunks built 40 ms apart get 40. Chunks cut from one message in this
                        // tight loop usually get 0 or close to it.
                        int time_diff = (int) (currentTime - m_last_packet_time);
                        m_last_packet_time = currentTime;

                        // in case of massive clock change...
                        if (time_diff > Short.MAX_VALUE) {
                            time_diff = 0;
                        }

                        // A 2500-byte message yields chunks of 1196, 1196 and 108 bytes.
                        int bytes_to_write = Math.min(bytes_remaining, 1196);
                        UDPVideoPacket packet = new UDPVideoPacket(m_udp_seq, time_diff, contents, position, bytes_to_write);
                        int r;
                        // A positive result is logged at debug level as a recommended bandwidth in
                        // bits per second; other results are ignored.
                        if((r = m_monitor.packetReceived(packet)) > 0){
                            Slf4jLoggerManager.getSystemLogger().debug("Receiver: recommended bandwidth = " + r + " bps");
                        }
                        m_udp_seq = m_udp_seq.increment();
                        bytes_remaining -= bytes_to_write;
                        position += bytes_to_write;
                        m_buffer.add(packet);
                        byte[] packet_bytes;
                        if ((packet_bytes = packet.getPacketBytes()) != null) {
                            // bytesRead grows by the length of the packet's bytes, when the packet
                            // has any.
                            bytesRead += packet_bytes.length;
                        }
                    }
                } catch (MuxProtocolException | RuntimeException me) {
                    Slf4jLoggerManager.getSystemLogger().warn("Got an exception while translating MUX video to UDP video: " + me.getMessage(), me);
                }
            } else {
                break;
            }
        }
    }

    @Override
    public void sendKeepAlive() {
        // does nothing
    }

    @Override
    public void feedbackMessageReceived(FeedbackMessageEvent evt) {
        // do nothing...
    }

    @Override
    public void setTimerTaskListener(EventTimerTaskListener timer) {

    }

    @Override
    public Protocol getProtocol() {
        return Protocol.EV_MUX;
    }

    @Override
    public void initialiseBuffer() {
        // The buffer is requested for EV_UDP, which matches the UDPVideoPacket chunks it will
        // hold, even though getProtocol reports EV_MUX.
        m_buffer = BufferManager.getBuffer(Protocol.EV_UDP, m_id.getStream());
    }

    @Override
    public BandwidthMonitor getBandwidthMonitor() {
        return m_monitor;
    }

    @Override
    public void updateStreamingParams(StreamID stream) {
        // do nothing
    }

}
