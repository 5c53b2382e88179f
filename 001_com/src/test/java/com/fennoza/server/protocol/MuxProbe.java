package com.fennoza.server.protocol;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.udpmux.UDPMuxReceiveBuffer;
import com.fennoza.protocol.udpmux.UDPMuxSendBuffer;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.udpmux.messages.MuxMessage;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacket;
import com.fennoza.protocol.udpmux.packets.UDPMuxPacketFactory;
import com.fennoza.protocol.xml.compression.Deflate4XMLCompress;
import com.fennoza.protocol.xml.compression.Deflate4XMLDecompress;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/** A mux link from the encoder side, built from the tree's udpmux packet classes: one control message out, one back. */
final class MuxProbe {
    private MuxProbe() {
    }

    /** Sends xml as a control message on a new link (long ID 0) and returns the first control message answered. */
    static String control(String xml) throws Exception {
        try (DatagramChannel channel = DatagramChannel.open()) {
            channel.connect(new InetSocketAddress("127.0.0.1", 9300));
            UDPMuxSendBuffer out = new UDPMuxSendBuffer();
            byte[] compressed = new Deflate4XMLCompress(true).compressXML(xml);
            out.addData(MuxMessage.CONTROL_MESSAGE_TYPE, compressed, 0, compressed.length, 0, 1);
            UDPMuxPacket packet = UDPMuxPacketFactory.build(new SequenceNumber(0, 10), new SenderId(0, SenderId.Length.LONG, 1), 0, 1, false);
            ByteBuffer buff = ByteBuffer.allocate(1400);
            packet.getPacketBytes(buff);
            buff.position(buff.limit());
            buff.limit(buff.capacity());
            for (MessageSegment seg; (seg = out.getNextSegment(buff.remaining(), 1)) != null; ) {
                seg.appendBytes(buff.array(), buff.position(), buff.remaining());
                buff.position(buff.position() + seg.getLength());
            }
            buff.flip();
            channel.write(buff);

            UDPMuxReceiveBuffer in = new UDPMuxReceiveBuffer();
            channel.socket().setSoTimeout(10000);
            byte[] bytes = new byte[2048];
            for (MuxMessage msg; ; ) {
                java.net.DatagramPacket datagram = new java.net.DatagramPacket(bytes, bytes.length);
                channel.socket().receive(datagram);
                in.packetReceived(UDPMuxPacketFactory.parse(bytes, 0, datagram.getLength()).getMessageSegments());
                while ((msg = in.getNextCompleteMessage()) != null) {
                    if (msg.getType() == MuxMessage.CONTROL_MESSAGE_TYPE) {
                        byte[] c = msg.getContents();
                        return new Deflate4XMLDecompress(true).decompressXML(c, 0, c.length);
                    }
                }
            }
        }
    }
}
