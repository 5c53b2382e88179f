/*
 * Converts video packets into UDP video packets while keeping a running sequence number. Sequenced
 * input keeps its own number and moves the counter just past it, while plain video packets take
 * the counter and advance it. Any other packet type yields an empty list.
 */
package com.fennoza.server.protocol.evp.udp;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;
import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.SequencedVideoPacket;
import com.fennoza.protocol.VideoPacket;
import com.fennoza.protocol.udp.packets.UDPVideoPacket;
import com.fennoza.server.buffer.translator.Packer;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;

public class EVUDPPacker implements Packer
{
  private SequenceNumber m_seq;
  public EVUDPPacker()
  {
    //Grab a random start
    m_seq = UDPVideoPacket.newSeq((int)(Math.random() * 65535.0));
  }

  @Override
  public ArrayList<Packet> pack(PacketSequencer seq, Packet toPack)
  {
    ArrayList<Packet> packed_list = new ArrayList<Packet>();

    // A sequenced packet keeps its own number and m_seq is set to the number after it.
    if(toPack instanceof SequencedVideoPacket)
    {
      SequencedVideoPacket seqed = (SequencedVideoPacket)toPack;
      UDPVideoPacket out = new UDPVideoPacket(seqed.getSequenceNum(), seqed.getTimeStamp(), seqed.getPacketPayload());
      m_seq = seqed.getSequenceNum().increment();
      packed_list.add(out);
    }
    else if(toPack instanceof VideoPacket)
    {
      VideoPacket pkt = (VideoPacket)toPack;
      try
      {
        UDPVideoPacket out = new UDPVideoPacket(m_seq, pkt.getTimeStamp(), pkt.getPacketPayload());
        m_seq = m_seq.increment();
        packed_list.add(out);
      }
      catch(RuntimeException e)
      {
        // The failed packet is dropped without advancing m_seq, and an empty list is returned.
        Slf4jLoggerManager.getSystemLogger().warn("Got an exception while translating to UDP: " + e.getMessage(), e);
      }
    }
    return packed_list;
  }
}
