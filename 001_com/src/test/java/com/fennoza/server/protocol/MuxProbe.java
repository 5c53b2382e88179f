/*
 * Acts as an encoder on the server's UDP mux port. request compresses an XML message, and send
 * wraps it in one mux packet that also acks every packet received since the last send. receive
 * reads datagrams until a whole message reassembles, turning control messages into protocol units.
 * The sender id starts at 0 and is replaced from the hello and then the authenticate responses,
 * which is why admit calls them in that order before publishing. All state sits in plain fields
 * and lists with no locking, so one thread must drive send and receive in turn.
 */
package com.fennoza.server.protocol;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.udpmux.UDPMuxReceiveBuffer;
import com.fennoza.protocol.udpmux.UDPMuxSendBuffer;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacket;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacketFactory;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.XMLUtils;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.commands.Publish;
import com.fennoza.protocol.xml.compression.Deflate4XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate4XMLDecompress;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.number.Base64Decoder;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mux link from the encoder side, built from the tree's udpmux packet classes: control messages out
 * under the link's current sender id (0, then the ids hello and authenticate hand out), responses back,
 * every received packet acked.
 */
final class MuxProbe implements AutoCloseable {
    /**
     * The channel is connected at construction.
     */
    private final DatagramChannel channel = DatagramChannel.open();
    private final UDPMuxSendBuffer out = new UDPMuxSendBuffer();
    private final UDPMuxReceiveBuffer in = new UDPMuxReceiveBuffer();
    /**
     * One compressor and one decompressor serve every control message sent and received over this
     * probe's life.
     */
    private final Deflate4XMLCompress compress = new Deflate4XMLCompress(true);
    private final Deflate4XMLDecompress decompress = new Deflate4XMLDecompress(true);
    /**
     * Holds the sequence numbers of packets received since the last send; send copies them into
     * the next packet and then clears the list.
     */
    private final List<SequenceNumber> acks = new ArrayList<>();
    /**
     * Advanced once per send, after the packet's data is recorded under it.
     */
    private SequenceNumber seq = new SequenceNumber(0, 10);
    /**
     * Stays 0 until hello answers.
     */
    private long id;
    /**
     * Holds units parsed from one control message that receive has not yet handed out, oldest
     * first.
     */
    private final List<Object> units = new ArrayList<>();
    /** What request() passed over, in order: control units (Message, EventWrapper) and other mux messages. */
    final List<Object> held = new ArrayList<>();

    MuxProbe() throws Exception {
        // A connected DatagramChannel only exchanges datagrams with this address, so packets from
        // any other sender are discarded.
        channel.connect(new InetSocketAddress("127.0.0.1", 9300));
        // The timeout applies to the socket adaptor's receive used in receive(), so a silent
        // server raises SocketTimeoutException after 10 s instead of blocking forever.
        channel.socket().setSoTimeout(10000);
    }

    /** Sends xml as a control message and returns the first response answered; other units are kept in held. */
    Response request(String xml) throws Exception {
        send(MuxMessage.CONTROL_MESSAGE_TYPE, compress.compressXML(xml));
        // Loops until a Response arrives; if the server never answers, the socket timeout ends the
        // loop.
        while (true) {
            Object unit = receive();
            if (unit instanceof Response) {
                Response rsp = (Response) unit;
                // The link's sender id: long and pending after hello, short and active after authenticate.
                if (rsp.getError() == null && rsp.createCommand() instanceof Hello) id = ((Hello) rsp.createCommand()).getSenderID();
                // sender_id arrives as a string in the authentication data. A missing value, an
                // error, or any other command leaves id unchanged.
                String sid = rsp.getError() == null && rsp.createCommand() instanceof Authenticate ? ((Authenticate) rsp.createCommand()).getAuthenticationData().get("sender_id") : null;
                // Long.parseLong throws NumberFormatException if sender_id is not a decimal
                // number.
                if (sid != null) id = Long.parseLong(sid);
                return rsp;
            }
            // Anything else is kept in arrival order; held is never cleared, so it grows for the
            // probe's whole life.
            held.add(unit);
        }
    }

    /** Sends data as one message of the given mux type, acking every packet received so far. */
    private void send(int type, byte[] data) throws Exception {
        // Queues the whole payload in the send buffer; the loop below draws segments from it into
        // the packet.
        out.addData(type, data, 0, data.length, 0, 1);
        // The long id form is used when the id is 0 or above 0xFFF, the short form otherwise. For
        // example, an id of 70000 is sent long and an id of 5 short.
        UDPMuxPacket packet = UDPMuxPacketFactory.build(seq, new SenderId(id, id == 0 || id > 0xFFF ? SenderId.Length.LONG : SenderId.Length.SHORT, 1), 0, 1, false);
        // This is a copy, because acks is cleared on the next line while the packet still needs
        // its list.
        packet.setAckPackets(new ArrayList<>(acks));
        acks.clear();
        // The 1400-byte buffer bounds the datagram; segments are only taken while they fit in the
        // space left after the header.
        ByteBuffer buff = ByteBuffer.allocate(1400);
        packet.getPacketBytes(buff);
        // getPacketBytes leaves the header between position 0 and the limit. Moving position to
        // the limit and opening the limit to capacity lets segments be appended after the header.
        buff.position(buff.limit());
        buff.limit(buff.capacity());
        for (MessageSegment seg; (seg = out.getNextSegment(buff.remaining(), 1)) != null; ) {
            // appendBytes writes into the backing array directly, so the buffer's position is
            // advanced by hand.
            seg.appendBytes(buff.array(), buff.position(), buff.remaining());
            buff.position(buff.position() + seg.getLength());
        }
        // The data is recorded under this seq before it is incremented.
        out.pendingDataSent(seq);
        seq = seq.increment();
        // flip sets the limit to the end of the last segment and the position to 0, so write sends
        // the header plus all segments.
        buff.flip();
        channel.write(buff);
    }

    private Object receive() throws Exception {
        // One 2048-byte array is reused for every datagram; a longer datagram would be cut to that
        // length by DatagramPacket.
        byte[] bytes = new byte[2048];
        for (MuxMessage msg; ; ) {
            // Complete messages are only drained when no units are left over, so parsed units come
            // out in order before a newer message is opened.
            while (units.isEmpty() && (msg = in.getNextCompleteMessage()) != null) {
                // A non-control message is returned as it is; request puts it in held.
                if (msg.getType() != MuxMessage.CONTROL_MESSAGE_TYPE) return msg;
                byte[] c = msg.getContents();
                XMLProcessor parser = new XMLProcessor();
                parser.parseString(decompress.decompressXML(c, 0, c.length));
                // One control message can carry several units; all of them are queued and handed
                // out one per call.
                for (ProtocolUnit unit; (unit = parser.getNext()) != null; ) units.add(unit);
            }
            if (!units.isEmpty()) return units.remove(0);
            DatagramPacket datagram = new DatagramPacket(bytes, bytes.length);
            channel.socket().receive(datagram);
            UDPMuxPacket got = UDPMuxPacketFactory.parse(bytes, 0, datagram.getLength());
            // Every parsed packet is recorded for acking on the next send, even one that brings no
            // complete message.
            acks.add(got.getSequenceNum());
            in.packetReceived(got.getMessageSegments());
        }
    }

    /** hello, BASIC authenticate and publish of a video stream under the encoder's name. */
    void admit(String encoder, String password) throws Exception {
        // Fails with IllegalStateException carrying the server's text at the first step that goes
        // wrong. Order matters: hello sets the long id, and authenticate sets the short id that
        // publish goes out under.
        Response hello = request("<message version='200'><hello><role>encoder</role><name>" + encoder
                + "</name><version>7.1.0</version><handshake_version>1</handshake_version></hello></message>");
        if (hello.getError() != null || !hello.getOriginalText().contains("<session>")) throw new IllegalStateException(hello.getOriginalText());
        // authenticate: a BASIC challenge, then the salted hash; success carries the principal's uuid.
        Authenticate challenge = (Authenticate) request(new Message(new Authenticate(), "server", encoder).createMessage()).createCommand();
        // The salt arrives base64-encoded in the challenge and is decoded to bytes for hashing.
        byte[] salt = new Base64Decoder().decode(challenge.getAuthenticationData().get("salt"));
        Authenticate login = new Authenticate();
        login.setAuthenticationData(new HashMap<>(Map.of("username", encoder,
                "hash", XMLUtils.bytesToXML(PasswordUtils.generateHash(password.getBytes("UTF8"), salt)))));
        Response authenticated = request(new Message(login, "server", encoder).createMessage());
        // This step checks only for a uuid element in the reply, not for getError.
        if (!authenticated.getOriginalText().contains("<uuid>")) throw new IllegalStateException(authenticated.getOriginalText());
        Publish publish = new Publish();
        publish.setStreamName(encoder);
        publish.setStreamType("video");
        Response published = request(new Message(publish, "server", encoder).createMessage());
        if (published.getError() != null) throw new IllegalStateException(published.getOriginalText());
    }

    @Override
    public void close() throws Exception {
        // Closing the channel drops anything still queued in the send or receive buffers.
        channel.close();
    }
}
