package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.xml.ParseException;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Interface implemented by all UDPMux packet types
 *
 */
public interface UDPMuxPacket
{

    /**
     * Secure implementations decrypt the array returned here in getMessageSegments and treat a
     * zero-length result as having no segments.
     */
    public byte[] getPacketBytes();

    /**
     * Get the bytes for this UDP packet to the supplied byte buffer
     *
     * @param buffer The buffer to put this packet bytes into
     * @return true if all bytes were added (if not, then try adding into another buffer)
     */
    public boolean getPacketBytes( ByteBuffer buffer );

    /**
     * Returns the sender ID for this packet
     *
     * @return
     */
    public long getID();

    /**
     * Returns true if the packet has a long ID
     *
     */
    public boolean isLongID();

    /**
     * Returns true if the packet has a short ID
     */
    public boolean isShortID();

    /**
     * Get the size of the sequence number used in this packet
     * @return
     */
    public int getSequenceSize();

    /**
     * Get the size of the ID used in this packet
     * @return
     */
    public int getIdSize();

    /**
     * Its bit width is reported by getSequenceSize; link test packets use 14.
     */
    public SequenceNumber getSequenceNum();

    /**
     * Link test packets carry only 16 bits of this value.
     */
    public int getTimestamp();

    /**
     * Secure packets pass null for acks when constructed, and link test packets write no acks.
     */
    public List<SequenceNumber> getAckPackets();

    public void setAckPackets( List<SequenceNumber> packets );
    
    /**
     * Generate the message segments for this packet
     *
     * @return
     * @throws com.fennoza.protocol.xml.ParseException
     */
    public List<MessageSegment> getMessageSegments() throws ParseException;

    /**
     * Values used by implementations: 1 for secure V1, 2 for link test, 7 for secure V2.
     */
    public int getType();

    public int getMuxVersion();
    
    /**
     * Return the packet payload bytes
     *
     * @return The payload of the UDP Mux packet
     */
    public byte[] getPacketPayload();

    /**
     * Set the payload bytes for this packet
     * @param payload
     * @param offset
     * @param length
     */
    public void setPayloadBytes( byte[] payload, int offset, int length );

    /**
     * Returns true if this is a secure packet
     *
     * @return
     */
    public boolean isSecurePacket();

    /**
     * Set the security association object used to validating and decrypting the packet payload
     *
     * @param sa
     */
    public void setSA( SecurityAssociation sa );

    /**
     * Validate the packet payload is signed correctly
     */
    public void validatePacket() throws SecureDataValidationException;

    /**
     * Returns the security ID used to validate and and decrypt the packet's payload
     *
     * @return
     */
    public int getSAID();
    
}
