/*
 * Moves session data over a mux link instead of its own socket, so its selector, read, write and
 * keep-alive hooks do nothing. Inbound, queueMessage stores each mux message and signals the
 * session controller. getPacket then cuts the queued messages into UDPDataPacket chunks of at most
 * 1400 bytes, numbers them in order and returns them one per call. Outbound, sendPacket passes
 * each packet's payload to the link, tagged with the channel type and stream index. Sequenced
 * packets first go through the PacketSequencer.
 */
package com.fennoza.server.mux_handler;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedPacket;
import com.fennoza.protocol.SequencedVideoPacket;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.udp.packets.UDPDataPacket;
import com.fennoza.protocol.udpmux.MuxProtocolException;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.session.DataChannel;
import com.fennoza.server.session.Session;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MuxDataChannel extends DataChannel {

    /**
     * Wrapped with synchronizedList, so each add and remove is atomic. queueMessage appends to it
     * and getPacket drains it from the head.
     */
    private List<MuxMessage> m_incoming_queue = Collections.synchronizedList(new LinkedList<MuxMessage>());
    /**
     * Holds chunks already cut from messages but not yet returned. One getPacket call can add many
     * chunks here and still return only the first.
     */
    private List<UDPDataPacket> m_packet_queue = Collections.synchronizedList(new LinkedList<UDPDataPacket>());
    /**
     * The sequence number for the next outgoing chunk; it advances once for each chunk.
     */
    private SequenceNumber m_data_seq;

    protected int m_channel_type;
    protected MuxLink m_link;
    protected PacketSequencer m_packet_sequencer = new PacketSequencer();

    public MuxDataChannel(int type, MuxLink link, ConnectionID id) {
        super(id);
        m_channel_type = type;
        m_link = link;
        setState(OK_STATE);    // initial channel state
        // The start value is random in [0, 2^SEQUENCE_NUMBER_SIZE - 1), and the int cast truncates
        // it. If the size were 16, the start would fall between 0 and 65534.
        m_data_seq = UDPDataPacket.newSeq((int) (Math.random() * ((1 << UDPDataPacket.SEQUENCE_NUMBER_SIZE) - 1)));
    }

    @Override
    public void repairSession(Session session) {
        // does nothing
    }

    @Override
    public boolean doWrite(SelectableChannel channel) {
        return false;
    }

    @Override
    public void doRead(SelectableChannel channel) {
        // does nothing...
    }

    @Override
    public void registerChannels(SelectorInterface si) {
        // does nothing
    }

    @Override
    public void removeChannels(SelectorInterface si) {
        // does nothing
    }

    @Override
    public Packet getPacket() {
        // take each of the packets, and divide into payloads that can be
        // packed into a UDPDataPacket

        MuxMessage msg;
        // The size is read once, so only messages present at entry are split. Messages queued
        // during the loop wait for the next call.
        int queue_size = m_incoming_queue.size();
        for (int i = 0; i < queue_size; i++) {
            msg = m_incoming_queue.remove(0);
            // A null entry stops the loop, and any entries behind it stay queued.
            if (msg != null) {
                try {
                    byte[] contents = msg.getContents();
                    int bytes_remaining = contents.length;
                    int position = 0;

                    // The whole message is counted as received once, before it is split; an empty
                    // message counts 0 bytes and makes no chunk.
                    m_data_counter.dataReceived(bytes_remaining);

                    while (bytes_remaining > 0) {
                        UDPDataPacket packet;
                        // A 3000-byte message becomes chunks of 1400, 1400 and 200 bytes, with
                        // three consecutive sequence numbers.
                        int bytes_to_write = Math.min(bytes_remaining, 1400);
                        packet = new UDPDataPacket(m_data_seq, contents, position, bytes_to_write);
                        m_data_seq = m_data_seq.increment();
                        bytes_remaining -= bytes_to_write;
                        position += bytes_to_write;
                        m_packet_queue.add(packet);
                    }
                } catch (MuxProtocolException se) {
                    Slf4jLoggerManager.getSystemLogger().warn("Got an exception while translating MUX data to UDP data: " + se.getMessage());
                    se.printStackTrace();
                }

            } else {
                break;
            }
        }//for

        // return a packet if there is one waiting...
        if (m_packet_queue.size() > 0) {
            return m_packet_queue.remove(0);
        } else {
            return null;
        }
    }


    @Override
    public void sendPacket(Packet packet) {
        // Sequenced packets are added to the sequencer, and only the packets getNextSegment yields
        // are sent. Other packets go to the link at once.
        if (packet instanceof SequencedPacket || packet  instanceof SequencedVideoPacket) {
            m_packet_sequencer.add(packet);

            ArrayList next_segment = m_packet_sequencer.getNextSegment();
            Iterator iter = next_segment.iterator();
            while (iter.hasNext()) {
                Packet pkt = (Packet) iter.next();
                // The data counter counts the full packet length, but only the payload is handed
                // to the link.
                m_data_counter.dataSent(pkt.getPacketLength());
                m_link.sendMessage(m_channel_type, pkt.getPacketPayload(), m_id.getStream().getStreamIndex());
            }
            // The segment is cleared only after each of its packets has been handed to the link.
            m_packet_sequencer.clearSegment();
        } else {
            m_data_counter.dataSent(packet.getPacketLength());
            m_link.sendMessage(m_channel_type, packet.getPacketPayload(), m_id.getStream().getStreamIndex());
        }
    }

    @Override
    public ConnectionData getConnectionData() {
        ConnectionData data = new ConnectionData();

        // Name and role are filled only when the connection ID has a client. Username and owner
        // also need a principal.
        ControlID client = m_id != null ? m_id.getClient() : null;
        RBACPrincipal p = getPrincipal();
        if (client != null) {
            data.name = client.getName();
            data.role = client.getRole();
            if (p != null) {
                data.username = p.getName();
                data.owner = p;
            }
        }

        data.transport = "udp";
        data.state = stateToString(getState());
        data.connected_time = getConnectedTime();
        data.connection_timestamp = m_connected_time;
        SocketAddress addr = null;
        // remote_address stays unset when there is no link or the link reports no address.
        if (m_link != null) {
            addr = m_link.getLastAddr();
        }
        if (addr != null) {
            data.remote_address = addr.toString();
        }

        return data;
    }

    /**
     * Appends the message, then signals the session controller that this channel has data, if a
     * controller is attached. Without a controller the message just waits in the queue.
     */
    public void queueMessage(MuxMessage msg) {
        m_incoming_queue.add(msg);
        if (m_session_ctrl != null) {
            m_session_ctrl.dataReady(this);
        }
    }

    @Override
    public CryptoManager getCryptoManager() {
        return null;
    }

    @Override
    public void setTimerTaskListener(EventTimerTaskListener listener) {
    }

    @Override
    public long getTimeSinceLastRead() {
        return 0;
    }

    @Override
    public boolean isUsingUDP() {
        return true;
    }

    @Override
    public void sendKeepAlive() {
        // does nothing
    }

    /**
     * This type is passed to the link with every outgoing message.
     */
    public int type() {
        return m_channel_type;
    }

    public void resetSequencer() {
        if (m_packet_sequencer != null) {
            m_packet_sequencer.reset();
        }
    }
}
