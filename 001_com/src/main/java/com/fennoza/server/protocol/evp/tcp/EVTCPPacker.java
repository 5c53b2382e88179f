/*
 * Converts video packets into TCP video packets, each built from a source packet's timestamp and
 * payload. A SequencedVideoPacket combined with a sequencer draws the sequencer's next segment
 * instead, giving one TCP packet per entry in order; the argument itself is not converted in that
 * branch. Every other case yields a one-element list and needs the input to be a VideoPacket,
 * otherwise the cast throws ClassCastException.
 */
package com.fennoza.server.protocol.evp.tcp;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.SequencedVideoPacket;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.tcp.packets.TCPVideoPacket;
import com.fennoza.server.buffer.translator.Packer;

import java.util.ArrayList;

public class EVTCPPacker implements Packer {
    @Override
    public ArrayList<Packet> pack(PacketSequencer sequencer, Packet packet) {

        ArrayList<Packet> tcp_packets = new ArrayList<>();

        if (packet instanceof SequencedVideoPacket) {

            if (sequencer == null) {
                VideoPacket video_packet = (VideoPacket) packet;

                TCPVideoPacket tcp_vp = new TCPVideoPacket(video_packet.getTimeStamp(), video_packet.getPacketPayload());

                tcp_packets.add(tcp_vp);

                return tcp_packets;
            } else {

                // The returned list is drained from the front so segment order is kept; an empty
                // segment gives an empty result.
                ArrayList<Packet> seq_packets = sequencer.getNextSegment();

                VideoPacket video_packet;

                while (seq_packets.size() > 0) {
                    video_packet = (VideoPacket) seq_packets.remove(0);

                    TCPVideoPacket tcp_vp =
                            new TCPVideoPacket(video_packet.getTimeStamp(), video_packet.getPacketPayload());

                    tcp_packets.add(tcp_vp);
                }
            }

            return tcp_packets;
        } else {
            VideoPacket video_packet = (VideoPacket) packet;

            TCPVideoPacket tcp_vp = new TCPVideoPacket(video_packet.getTimeStamp(), video_packet.getPacketPayload());

            tcp_packets.add(tcp_vp);

            return tcp_packets;
        }
    }
}
