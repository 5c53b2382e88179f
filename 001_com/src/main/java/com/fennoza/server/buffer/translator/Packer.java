package com.fennoza.server.buffer.translator;

import com.fennoza.protocol.Packet;
import com.fennoza.protocol.PacketSequencer;

import java.util.ArrayList;

/**
 * An interface for packing objects into packets.
 * 
 * 
 */
public interface Packer 
{
	/**
	 * Given a Sequencer and an input packet, create
	 * the packets of the destination protocol.
	 */ 
    public ArrayList<Packet> pack(PacketSequencer sequencer, Packet input);

}
