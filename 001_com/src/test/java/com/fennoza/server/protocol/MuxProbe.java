package com.fennoza.server.protocol;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.udpmux.UDPMuxReceiveBuffer;
import com.fennoza.protocol.udpmux.UDPMuxSendBuffer;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacket;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacketFactory;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.protocol.xml.compression.Deflate4XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate4XMLDecompress;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * A mux link from the encoder side, built from the tree's udpmux packet classes: control messages out
 * under the link's current sender id (0, then the ids hello and authenticate hand out), responses back,
 * every received packet acked.
 */
final class MuxProbe implements AutoCloseable {
    private final DatagramChannel channel = DatagramChannel.open();
    private final UDPMuxSendBuffer out = new UDPMuxSendBuffer();
    private final UDPMuxReceiveBuffer in = new UDPMuxReceiveBuffer();
    private final Deflate4XMLCompress compress = new Deflate4XMLCompress(true);
    private final Deflate4XMLDecompress decompress = new Deflate4XMLDecompress(true);
    private final List<SequenceNumber> acks = new ArrayList<>();
    private SequenceNumber seq = new SequenceNumber(0, 10);
    private long id;

    MuxProbe() throws Exception {
        channel.connect(new InetSocketAddress("127.0.0.1", 9300));
        channel.socket().setSoTimeout(10000);
    }

    /** Sends xml as a control message and returns the first response answered. */
    Response request(String xml) throws Exception {
        byte[] compressed = compress.compressXML(xml);
        out.addData(MuxMessage.CONTROL_MESSAGE_TYPE, compressed, 0, compressed.length, 0, 1);
        UDPMuxPacket packet = UDPMuxPacketFactory.build(seq, new SenderId(id, id == 0 || id > 0xFFF ? SenderId.Length.LONG : SenderId.Length.SHORT, 1), 0, 1, false);
        packet.setAckPackets(new ArrayList<>(acks));
        acks.clear();
        ByteBuffer buff = ByteBuffer.allocate(1400);
        packet.getPacketBytes(buff);
        buff.position(buff.limit());
        buff.limit(buff.capacity());
        for (MessageSegment seg; (seg = out.getNextSegment(buff.remaining(), 1)) != null; ) {
            seg.appendBytes(buff.array(), buff.position(), buff.remaining());
            buff.position(buff.position() + seg.getLength());
        }
        out.pendingDataSent(seq);
        seq = seq.increment();
        buff.flip();
        channel.write(buff);

        byte[] bytes = new byte[2048];
        for (MuxMessage msg; ; ) {
            while ((msg = in.getNextCompleteMessage()) != null) {
                if (msg.getType() != MuxMessage.CONTROL_MESSAGE_TYPE) continue;
                byte[] c = msg.getContents();
                XMLProcessor parser = new XMLProcessor();
                parser.parseString(decompress.decompressXML(c, 0, c.length));
                for (ProtocolUnit unit; (unit = parser.getNext()) != null; ) {
                    if (unit instanceof Response) {
                        Response rsp = (Response) unit;
                        // The link's sender id: long and pending after hello, short and active after authenticate.
                        if (rsp.getError() == null && rsp.createCommand() instanceof Hello) id = ((Hello) rsp.createCommand()).getSenderID();
                        String sid = rsp.getError() == null && rsp.createCommand() instanceof Authenticate ? ((Authenticate) rsp.createCommand()).getAuthenticationData().get("sender_id") : null;
                        if (sid != null) id = Long.parseLong(sid);
                        return rsp;
                    }
                }
            }
            DatagramPacket datagram = new DatagramPacket(bytes, bytes.length);
            channel.socket().receive(datagram);
            UDPMuxPacket got = UDPMuxPacketFactory.parse(bytes, 0, datagram.getLength());
            acks.add(got.getSequenceNum());
            in.packetReceived(got.getMessageSegments());
        }
    }

    @Override
    public void close() throws Exception {
        channel.close();
    }
}
