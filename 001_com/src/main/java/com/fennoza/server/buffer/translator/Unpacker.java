package com.fennoza.server.buffer.translator;

import com.fennoza.protocol.Packet;

/**
 * An interface for "unpacking" objects from this packet.
 * 
 * 
 */
public interface Unpacker 
{
   /**
    * Produces a byte array from the packet; getPayloadLength gives its declared length.
    */
   public byte[] unpack(Packet packet);

   /**
    * Get the declared payload length in bytes.
    * @return payload length.
    */
   public int getPayloadLength();
}
