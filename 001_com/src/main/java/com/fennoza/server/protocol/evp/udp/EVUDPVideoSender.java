/*
 * Relays one stream's video packets to a single remote UDP viewer and handles what that viewer
 * sends back. newDataReady drains the shared stream buffer through this sender's iterator, records
 * each packet with the request tracker and hands it to the SocketController, wrapping it in a
 * secure packet when an active SA is set. Incoming datagrams are queued by queueRead and handled
 * later in processPendingReads, which answers resend requests, keep-alives and bandwidth changes,
 * and unwraps secure packets. initialiseBuffer and setSocketController must both be called before
 * packets are sent or the session is closed.
 */
package com.fennoza.server.protocol.evp.udp;

import com.codahale.metrics.Meter;
import com.fennoza.protocol.BandwidthAdjustListener;
import com.fennoza.protocol.BufferPool;
import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketParseException;
import com.fennoza.protocol.PacketRequestTracker;
import com.fennoza.protocol.PacketResendListener;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udp.packets.BandwidthAdjustPacket;
import com.fennoza.protocol.udp.packets.KeepAlivePacket;
import com.fennoza.protocol.udp.packets.PacketsRequiredPacket;
import com.fennoza.protocol.udp.packets.RegistrationPacket;
import com.fennoza.protocol.udp.packets.UDPPacketParser;
import com.fennoza.protocol.udp.packets.UDPSecureDataPacket;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.server.buffer.BufferManager;
import com.fennoza.server.buffer.NewDataListener;
import com.fennoza.server.buffer.PacketBuffer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControlSession;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.protocol.evp.SocketController;
import com.fennoza.server.protocol.id.ConnectionID;
import com.fennoza.server.session.BandwidthFeedbackMessage;
import com.fennoza.server.session.FeedbackListener;
import com.fennoza.server.session.FeedbackMessageEvent;
import com.fennoza.server.session.KeyFrameRequestMessage;
import com.fennoza.server.session.Session;
import com.fennoza.server.session.VideoSender;
import com.fennoza.utils.events.EventTimerTaskListener;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.selector.SelectorInterface;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import com.fennoza.server.session.ReadException;

public class EVUDPVideoSender extends VideoSender implements BandwidthAdjustListener, PacketResendListener {

    // buffer iter for this sender
    private PacketBuffer.PacketIterator m_buffer_iterator = null;
    /**
     * Shared per-stream buffer for this protocol, used both as the lock for draining and as the
     * cache that resends are looked up in.
     */
    private PacketBuffer m_buffer = null;

    /**
     * Every outgoing packet and the socket-controller session are keyed by this address.
     */
    private SocketAddress m_remote_addr = null;

    private final Metrics m_metrics;
    /**
     * Stays null until setCryptoManager is called, and then every outgoing packet goes out in
     * plain form and every incoming secure packet is discarded.
     */
    private CryptoManager m_crypto_mgr = null;

    private UDPPacketParser m_parser = null;
    /**
     * Datagrams waiting for processPendingReads, held in a synchronized list so that each add and
     * remove is atomic on its own.
     */
    private List<ByteBuffer> m_incoming_queue = null;

    private PacketRequestTracker m_request_tracker = null;
    /**
     * Sequence number of the last bandwidth-adjust packet that was acted on, used to ignore older
     * ones.
     */
    private SequenceNumber m_last_bwp_seq = null;

    /**
     * Zero until initialiseBuffer runs. It then records when the viewer last asked for packets,
     * and isActive uses it to time out the viewer.
     */
    private long m_last_request_ts = 0;

    private SocketController m_socket_controller = null;

    /**
     * Ensures that only the first newDataReady call asks the feedback listener for a keyframe.
     */
    private boolean m_first_keyframe_sent = false;
    protected Logger m_sys_log;

    // when true, getTimeSinceLastRequest() always reports 0, so the viewer never times out
    private boolean m_ip_radio_mode = false;

    private Meter m_video_retransmit_meter;

    /**
     * Constructor
     *
     * @param id the connection ID of this sender
     * @param listener the listener that receives feedback messages
     * @param remote_addr the address of the remote viewer
     * @param metrics the metrics registry
     */
    public EVUDPVideoSender(final ConnectionID id, final FeedbackListener listener, final SocketAddress remote_addr, final Metrics metrics) {

        super(id, listener);
        m_remote_addr = remote_addr;
        m_metrics = metrics;

        m_video_retransmit_meter = m_metrics.getMetric(Metrics.VIDEO_RETRANSMIT_RATE);

        m_parser = new UDPPacketParser();
        m_incoming_queue = Collections.synchronizedList(new LinkedList<ByteBuffer>());
        m_request_tracker = PacketRequestTracker.newInstance(16);
        m_sys_log = Slf4jLoggerManager.getSystemLogger();
    }

    @Override
    public void initialiseBuffer() {

        // Listen for and store new packets
        m_buffer = BufferManager.getBuffer(Protocol.EV_UDP, m_id.getStream());
        m_buffer_iterator = m_buffer.iterator();

        // Starts the inactivity clock when the buffer is attached, so a viewer that has not yet
        // asked for anything is not treated as timed out immediately.
        m_last_request_ts = System.currentTimeMillis();
    }

    /**
     * @param controller
     *            the socket controller to set
     */
    public void setSocketController(final SocketController controller) {

        m_socket_controller = controller;
    }

    /**
     * Nothing to write here, always reports success
     */
    @Override
    public boolean doWrite(final SelectableChannel channel) {

        return true;
    }

    @Override
    public void doRead(final SelectableChannel channel) {

    }

    @Override
    public void registerChannels(final SelectorInterface selector) {

    }

    @Override
    public void removeChannels(final SelectorInterface selector) {

    }

    @Override
    public void repairSession(final Session session) {

    }

    @Override
    public void closeSession() {

        super.closeSession();
        // Depends on setSocketController having been called first.
        m_socket_controller.closeSession(m_remote_addr);

        if (m_buffer_iterator != null) {

            // Ends this reader's iteration over the shared buffer. The iterator is then nulled so
            // setNewDataListener does nothing afterwards.
            m_buffer_iterator.finish();
            m_buffer_iterator = null;
        }
    }

    @Override
    public void newDataReady() {

        if (!m_first_keyframe_sent && m_feedback_listener != null) {

            // Immediately request a keyframe if this is the first
            // packet sent
            m_first_keyframe_sent = true;
            m_feedback_listener.sendFeedback(
                    new FeedbackMessageEvent(
                            getOwnerID(),
                            getStreamID(),
                            new KeyFrameRequestMessage(getStreamID().getStreamIndex())));
        }

        // have at least one new packets in our buffer

        m_sys_log.debug("EVUDPVideoSender, newDataReady called, setting write ops");

        // Caps one call at 10 packets. The counter is tested before it is incremented, so values 0
        // through 9 pass and ten packets at most are sent.
        int stop_loop = 0;

        if (m_buffer != null) {
            // if we don't write out every packet then
            // we set the new data listener every time,
            // causing the new packet arrivals code to fire
            synchronized (m_buffer) {

                // process a max of 10 packets at a time
                while (stop_loop++ < 10 && m_buffer_iterator.hasNext()) {

                    final UDPVideoPacket packet = (UDPVideoPacket) m_buffer_iterator.next();
                    // Each packet is removed from this sender's iterator as it is taken, so it is
                    // sent at most once through this path, and a later resend must come from the
                    // buffer's cache.
                    m_buffer_iterator.remove();

                    if (packet != null) {

                        sendPacket(packet);
                        final byte[] payload = packet.getPacketBytes();

                        if (payload != null) {

                            // Counts the unencrypted packet length, not the number of bytes
                            // actually written to the socket.
                            bytesWritten += payload.length;
                        }
                    }
                }
            }
        }

        // Re-arms the iterator to wait for data, as setNewDataListener also does. This runs
        // outside the null check, so initialiseBuffer must have run before the first call.
        m_buffer_iterator.setWaiting();
    }

    // put packet on output queue
    private void sendPacket(final Packet packet) {

        // add it to send tracker
        if (packet instanceof UDPVideoPacket) {

            // The tracker records the plain video packet before any encryption, so later resend
            // requests match its sequence numbers even when the wire form is a secure packet.
            m_request_tracker.packetSent((UDPVideoPacket) packet);
        }

        final Packet pkt = preProcessPacket(packet);

        if (pkt == null) {

            // Encryption failed. The packet is dropped, but it stays recorded as sent in the
            // tracker.
            return;
        }

        // obtain a buffer from the buffer pool
        final ByteBuffer receive_buffer = BufferPool.instance().getFromPool();

        if (pkt.getPacketBytes(receive_buffer)) {

            // On success the pooled buffer passes to the socket controller. It goes back to the
            // pool only when serialisation fails.
            m_counter.dataSent(receive_buffer.remaining());
            m_socket_controller.sendPacket(receive_buffer, m_remote_addr);
        }
        else {

            BufferPool.instance().returnToPool(receive_buffer);
        }
    }

    private Packet preProcessPacket(final Packet packet) {

        // Encrypts only when a crypto manager has an active SA whose ID is not -200.
        // getConnectionData uses the same test to decide whether to report encryption.
        if (m_crypto_mgr != null && m_crypto_mgr.getActiveSA() != null && m_crypto_mgr.getActiveSAID() != -200) {

            final SecurityAssociation sa = m_crypto_mgr.getActiveSA();
            UDPSecureDataPacket secure_packet = null;

            try {

                // Wraps the encoded bytes of the whole packet in a secure packet tagged with the
                // SA's ID, so the viewer can pick the matching SA to decode it.
                secure_packet = new UDPSecureDataPacket(sa.encode(packet.getPacketBytes()), sa.getID());
            }
            catch (final CryptoException ce) {

                m_sys_log.warn("Got an exception while encrypting secure data packet: " + ce.getMessage());
            }
            // Returns null when encryption throws, and both callers treat that as "do not send".
            return secure_packet;
        }
        else {

            return packet;
        }
    }

    @Override
    public void setNewDataListener(final NewDataListener listener) {

        if (m_buffer_iterator != null) {
            // turn on the select for write
            m_buffer_iterator.setNewDataListener(listener);
            m_buffer_iterator.setWaiting();
        }
    }

    /**
     * Send the bandwidth requested by the viewer as feedback for the stream
     *
     * @param bandwidth the requested bandwidth in bps
     */
    public void adjustBandwidth(final int bandwidth) {

        m_sys_log.debug("EVUDPVideoSender, {} @ {} adjusting bw to {} bps", m_id.getStream().getName(), m_id.getClient().getName(), bandwidth);

        m_feedback_listener.sendFeedback(
                new FeedbackMessageEvent(
                        m_id,
                        m_id.getStream(),
                        new BandwidthFeedbackMessage(bandwidth, m_id.getStream().getStreamIndex())));
    }

    /**
     * The caller's list is emptied as it is walked. Each sequence number is looked up in the
     * buffer's cache, and the tracker decides whether a resend is still allowed.
     */
    public void resendPackets(final ArrayList<SequenceNumber> needed_packets) {

        // resend any needed packets, one by one
        Packet pkt;
        SequenceNumber seq_num;

        for (final Iterator<SequenceNumber> it = needed_packets.iterator(); it.hasNext();) {

            seq_num = it.next();

            pkt = m_buffer.getCachedPacket(seq_num);
            it.remove();

            if (pkt != null && pkt instanceof UDPVideoPacket) {

                // ask tracker if we can resend it
                if (m_request_tracker.resendPacket((UDPVideoPacket) pkt)) {

                    final Packet proc_pkt = preProcessPacket(pkt);
                    final ByteBuffer buffer = BufferPool.instance().getFromPool();

                    if (proc_pkt != null && proc_pkt.getPacketBytes(buffer)) {

                        // Resends use the priority path, so they are not held behind queued live
                        // packets. They are also not added to the data-sent counter.
                        m_socket_controller.sendPriorityPacket(buffer, m_remote_addr);
                    }
                    else {

                        BufferPool.instance().returnToPool(buffer);
                    }

                    // Counts every resend the tracker approved, even when encryption or
                    // serialisation then failed and nothing was sent.
                    m_video_retransmit_meter.mark();
                }
            }
            else {

                // Reached when the cache has no packet for that sequence number or holds a
                // non-video packet. The value logged here is then null or that other packet.
                m_sys_log.warn("Could find packet for retransmission: " + pkt);
            }
        }
    }

    /**
     * Get data about the connection before we are removed.
     */
    @Override
    public ConnectionData getConnectionData(final ControlLookup lookup) {

        final ConnectionData data = new ConnectionData();

        if (m_id != null && m_id.getClient() != null) {
            // Uses an empty name when no local control session exists for the client.
            data.name = lookup.getLocalControlSession(m_id.getClient()).map(ControlSession::resolveName).orElse("");
            if (this.getPrincipal() != null) {
                data.owner = this.getPrincipal();
                data.username = this.getPrincipal().getName();
            }
        }

        data.transport = "udp";
        data.role = "viewer";
        data.state = stateToString(this.getState());
        data.remote_address = m_remote_addr.toString();
        data.connected_time = this.getConnectedTime();
        data.connection_timestamp = m_connected_time;

        if (m_crypto_mgr != null && m_crypto_mgr.getActiveSA() != null && m_crypto_mgr.getActiveSAID() != -200) {

            data.encryption = m_crypto_mgr.getActiveSA().toString();
            data.encryption_friendly = m_crypto_mgr.getActiveSA().getFriendlyName();
        }

        return data;
    }

    @Override
    public Protocol getProtocol() {

        return Protocol.EV_UDP;
    }

    @Override
    public boolean isActive() {

        if (!super.isActive()) {
            return false;
        }

        // see if the timeout period has passed
        final int timeout = Integer.parseInt(Configuration.getProperty("video_active_timeout"));
        final long inc_time = getTimeSinceLastRequest();

        if (inc_time <= timeout) {
            return true;
        }

        return false;
    }

    @Override
    public CryptoManager getCryptoManager() {

        return m_crypto_mgr;
    }

    /**
     * Do nothing, never keep track of timeouts
     */
    @Override
    public void setTimerTaskListener(final EventTimerTaskListener listener) {

    }

    @Override
    public void sendKeepAlive() {

        // Sends with the flag set to true, which the viewer treats as a message to answer, unlike
        // the false reply built in processKeepAlive.
        sendPacket(new KeepAlivePacket(true));
    }

    public void queueRead(final ByteBuffer read_from) {

        // The buffer is only queued here. Parsing happens in processPendingReads, and that method
        // returns the buffer to the pool.
        m_incoming_queue.add(read_from);

        if (m_session_ctrl != null) {

            m_session_ctrl.dataReady(this);
        }
    }

    /**
     * Request that the session handler close the session.
     */
    public void requestClose() {

        Slf4jLoggerManager.getSystemLogger().info("EVUDPVideoSender.requestClose");
        if (m_session_ctrl != null) {

            // Closing goes through the session controller when there is one; without a controller
            // the session is closed directly.
            m_session_ctrl.requestClose(this);
        }
        else {

            closeSession();
        }
    }

    public void processPendingReads() throws ReadException {

        Packet packet;
        ByteBuffer read_from;
        int size;
        ArrayList<SequenceNumber> needed_packets = new ArrayList<>();
        int bandwidth = -1;

        // Takes the size once, so datagrams queued while this loop runs wait for the next call.
        size = m_incoming_queue.size();

        for (int i = 0; i < size; i++) {

            read_from = m_incoming_queue.remove(0);
            // Received bytes are counted before parsing, so datagrams that fail to parse still
            // count.
            m_counter.dataReceived(read_from.remaining());

            // here we parse the packet and handle it
            try {
                // One datagram may hold several packets. processSecure feeds decrypted bytes back
                // into this same parser, so the inner packets come out of these same loops.
                m_parser.parse(read_from);

                while (m_parser.hasPackets()) {

                    while ((packet = m_parser.getNextPacket()) != null) {

                        if (packet instanceof UDPSecureDataPacket) {

                            processSecure((UDPSecureDataPacket) packet);
                        }
                        else if (packet instanceof PacketsRequiredPacket) {

                            final PacketsRequiredPacket needed = (PacketsRequiredPacket) packet;

                            // Requests are merged across the whole batch and resent once after the
                            // loop. Example: requests for [5,6] then [6,7] give [5,6], then
                            // removeAll leaves [5], then addAll makes [5,6,7].
                            final ArrayList<SequenceNumber> requested = m_request_tracker.packetRequestReceived(needed);
                            // A packet listed by several requests is resent once.
                            needed_packets.removeAll(requested);
                            needed_packets.addAll(requested);

                            if (requested.size() <= 0) {

                                if (needed.getOffsets().length > 0) {

                                }
                            }
                            // Any resend request refreshes the activity timestamp, even one that
                            // asks for nothing resendable, and this is what keeps isActive true.
                            m_last_request_ts = System.currentTimeMillis();
                        }
                        else if (packet instanceof BandwidthAdjustPacket) {

                            final SequenceNumber seq = ((BandwidthAdjustPacket) packet).getSequenceNum();

                            // The first adjust packet is always accepted. After that, one counts
                            // only when its distance from the last accepted sequence is positive,
                            // so packets that arrive out of order cannot undo a newer setting.
                            if (m_last_bwp_seq == null || SequenceNumber.getDistance(m_last_bwp_seq, seq) > 0) {

                                // Only the newest accepted bandwidth in a batch is kept, so
                                // adjustBandwidth runs at most once per call.
                                bandwidth = ((BandwidthAdjustPacket) packet).getBandwidth();
                                m_last_bwp_seq = seq;
                            }
                        }
                        else if (packet instanceof KeepAlivePacket) {

                            processKeepAlive((KeepAlivePacket) packet);
                        }
                        else if (packet instanceof RegistrationPacket) {

                            // ignore
                        }
                        else {

                            m_sys_log.warn("Sender got unexpected packet: " + packet.getClass().getSimpleName());
                        }
                    }
                }
            }
            catch (final PacketParseException pe) {

                // parse errors are only logged
                m_sys_log.debug("UDPVideoReceiver got PacketParseException from ");
            }

            // Each queued buffer goes back to the pool once processed, whether parsing succeeded
            // or threw.
            BufferPool.instance().returnToPool(read_from);
        }

        if (needed_packets != null && needed_packets.size() > 0) {

            resendPackets(needed_packets);
        }

        if (bandwidth != -1) {
            adjustBandwidth(bandwidth);
        }
    }

    private void processSecure(final UDPSecureDataPacket packet) {

        SecurityAssociation sa;

        if (m_crypto_mgr != null) {

            // Looks the SA up by the packet's own security ID rather than taking the active SA, so
            // packets encoded under any SA the manager still holds can be decoded.
            if ((sa = m_crypto_mgr.getSA(packet.getSecID())) != null) {

                // We got an SA matching the packet's security ID,
                // let's decrypt it.
                try {

                    // parse the decrypted payload
                    m_parser.parse(sa.decode(packet.getPacketPayload()));
                }
                catch (final PacketParseException pe) {

                    m_sys_log.warn("Exception thrown while parsing contents of a Secure UDP packet: " + pe.getMessage());
                }
                catch (final CryptoException ce) {

                    m_sys_log.warn("Exception thrown while decrypting contents of a Secure UDP packet: " + ce.getMessage());
                }
            }
            else {

                // The CryptoManager didn't have an SA that matches the
                // SAId in the packet.
                m_sys_log.warn("Secure packet discarded. CryptoManager doesn't have an SA matching id: " + packet.getSecID());
            }
        }
        else {

            m_sys_log.warn("Secure packet discarded. Channel doesn't have a CryptoManager.");
        }
    }

    private void processKeepAlive(final KeepAlivePacket ping) {

        if (ping.isMessage()) {

            // Only packets marked as messages get a reply, and the reply is not marked, so two
            // ends answering each other cannot loop.
            sendPacket(new KeepAlivePacket(false));
        }
    }

    /**
     * Gets the time in milli-seconds since we last received a packet request from the viewer.
     *
     * @return The time in milli-seconds since we last received a packet request from the viewer,
     *         or 0 if none was recorded yet or IP radio mode is on.
     */
    public long getTimeSinceLastRequest() {

        if (m_last_request_ts == 0) {

            // Before initialiseBuffer sets a timestamp, the elapsed time is reported as 0, so
            // isActive cannot time the viewer out yet.
            return 0;
        }
        else if (m_ip_radio_mode) {

            // in IP radio mode the viewer never times out
            return 0;
        }
        else {

            // otherwise, return the time since the last request.
            return System.currentTimeMillis() - m_last_request_ts;
        }
    }

    public void setCryptoManager(final CryptoManager cMgr) {

        // Takes effect for both directions at once: outgoing packets are encrypted from the next
        // send, and incoming secure packets can be decoded.
        m_crypto_mgr = cMgr;
    }

    public void setIPRadioMode(final boolean mode) {

        // While set, getTimeSinceLastRequest returns 0, so isActive never times the viewer out
        // through the request timestamp.
        m_ip_radio_mode = mode;
    }
}
