package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udpmux.BadVersionException;
import com.fennoza.protocol.udpmux.SenderId;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

import java.util.LinkedList;
import java.util.List;

/**
 * V2 implementation of SecureUDPMuxPacket
 *
 */
public class SecureUDPMuxPacketV2 extends UDPMuxPacketV2
{
    private SecurityAssociation m_sa;      // The SA used to decode the message payload
    /**
     * Only validatePacket sets this; until then getMessageSegments will not decrypt.
     */
    private boolean m_validated = false;
    /**
     * Only the low 8 bits are carried in the header.
     */
    private int     m_sa_id;        // The ID of the security association used to encrypt the payload

    /**
     * Type value 7 marks secure V2 packets.
     */
    protected static final int V2_UDP_MUX_PACKET_TYPE_SECURE = 7;  // Packet type value of secure version 2 UDP mux packets


    SecureUDPMuxPacketV2()
    {
        // m_secure is set in every constructor, including this one used by parse.
        m_secure = true;
    }

    SecureUDPMuxPacketV2( SequenceNumberSize seq_size )
    {
        super( seq_size );
        m_secure = true;
    }

    /**
     * Constructor
     *
     * @param seq packet sequence number
     * @param sender_id ID of the packet sender
     * @param sa the SA for encrypting/signing messages passed to this packet
     * @param timestamp timestamp value to be included in the packet
     * @param version the version value for the packet
     */
    SecureUDPMuxPacketV2( SequenceNumber seq, SenderId sender_id, SecurityAssociation sa, byte[] payload, int offset, int length, int timestamp, int version )
    {
        super( seq, sender_id, null, timestamp, version ); // ...for the minute we won't bother with acks for secure packets

        m_sa = sa; // Set this before anything else as it's needed when adding message blocks
        // sa must be non-null here, since its ID is read.
        m_sa_id = sa.getID();
        m_secure = true;
        setPayloadBytes( payload, offset, length );
    }

    SecureUDPMuxPacketV2( SequenceNumber seq, SenderId sender_id, SecurityAssociation sa, byte[] payload, int timestamp, int version )
    {
        // A null payload means length 0.
        this( seq, sender_id, sa, payload, 0, null == payload ? 0 : payload.length, timestamp, version );
    }

    /**
     * Constructor
     *
     * @param seq packet sequence number
     * @param sender_id ID of the packet sender
     * @param sa the SA for encrypting/signing messages passed to this packet
     * @param timestamp timestamp value to be included in the packet
     * @param version the version value for the packet
     */
    SecureUDPMuxPacketV2( SequenceNumber seq, SenderId sender_id, SecurityAssociation sa, int timestamp, int version )
    {
        this( seq, sender_id, sa, null, 0, 0, timestamp, version );
    }

    /**
     * Append the packet header bits, including our SA id
     *
     * @param bos
     */
    @Override
    public void appendPacketHeaderBits( BitOutputStream bos )
    {
        // Call the super class to add it's bits first
        super.appendPacketHeaderBits( bos );

        // Append our SA ID into the header
        bos.writeBits( m_sa_id & 0x000000ff, 8 );   // 8 bits max securty association ID value
    }

    /**
     * Get the type of this packet
     * @return the packet type
     */
    @Override
    public int getType()
    {
        return V2_UDP_MUX_PACKET_TYPE_SECURE;
    }

    /**
     * Parse a UDPMux packet from the supplied data
     *
     * @param bytes buffer containing packet data
     * @param offset offset in the buffer of the packet data
     * @param length length of the packet data
     * @return
     * @throws ParseException
     */
    static UDPMuxPacket parse( byte[] bytes, int offset, int length ) throws ParseException
    {
        try
        {
            SecureUDPMuxPacketV2 packet = new SecureUDPMuxPacketV2();
            // Any exception from doParse, checked or runtime, is rethrown as ParseException.
            return SecureUDPMuxPacketV2.doParse( packet, bytes, offset, length );
        }
        catch ( Exception e )
        {
            throw new ParseException( e );
        }
    }

    /**
     * Parse the packet header fields of a secure packet
     *
     * @param	bit_stream Used to access the packet contents a bit at a time
     * @throws ParseException
     */
    @Override
    protected void parseHeader( BitInputStream bit_stream ) throws ParseException, BadVersionException
    {
        // The base header, which may throw BadVersionException, is read before the SA ID, matching
        // the write order in appendPacketHeaderBits.
        super.parseHeader( bit_stream );

        try
        {
            // Read the SA ID from the header so the payload can be decoded
            m_sa_id = (int) bit_stream.readBits( 8 ) & 0xff;

        }
        catch ( UtilsException ue )
        {
            // Read failures become ParseException with the message text only.
            throw new ParseException( "BitInputStream read failed: " + ue.getMessage() );
        }
    }

    /**
     * Returns the security ID used to validate and and decrypt the packet's payload
     *
     * @return
     */
    @Override
    public int getSAID()
    {
        return m_sa_id;
    }

    /**
     * Validate the packet payload is signed correctly
     */
    @Override
    public void validatePacket() throws SecureDataValidationException
    {
        if ( m_sa == null )
            throw new SecureDataValidationException( "SecureUDPMuxPacketV2 doesn't have a valid SA set, can't validate packet." );

        // The SA supplied must be the one named in the header; this is checked before the
        // signature.
        if ( m_sa.getID() != m_sa_id )
            throw new SecureDataValidationException( "SA passed to SecureUDPMuxPacketV2 doesn't match SA ID in packet: "
                                                     + "SA= " + m_sa_id + " Packet= " + m_sa.getID() );

        // An empty payload skips validate but the packet is still marked validated.
        if ( m_payload.length > 0 )
            m_sa.validate( m_payload, 0 );

        m_validated = true;
    }

    /**
     * Set the Security Association to use for message crypto if it wasn't set in the constructor
     *
     * @param sa
     */
    @Override
    public void setSA( SecurityAssociation sa )
    {
        m_sa = sa;
        // Replaces the ID parsed from the header, so read getSAID before calling this if that
        // value matters. A null SA gives 0.
        m_sa_id = (sa != null) ? sa.getID() : 0;
    }

    /**
     * Decode a UDP payload into a list of message segments
     *
     * @return list of message segments
     * @throws ParseException
     */
    @Override
    public List<MessageSegment> getMessageSegments() throws ParseException
    {
        // validatePacket must succeed first, and only then is the SA checked.
        if ( ! m_validated )
            throw new ParseException( "Can't decrypt SecureUDPMuxPacketV2 as it hasn't been validated yet." );

        if ( null == m_sa )
            throw new ParseException( "Can't decrypt SecureUDPMuxPacketV2 as SA hasn't been set yet." );

        // Get the encrypted payload bytes
        byte[] payload = getPacketBytes();

        // If there aren't any there are no message segments
        if ( payload.length == 0 )
            return new LinkedList<MessageSegment>();

        // A CryptoException is rethrown as ParseException keeping the cause; a ParseException from
        // parseMessageSegments passes through.
        try
        {
            // Just decrypt the data
            byte[] plain_text_payload = m_sa.decode( payload );

            // Parse into a list of message segments
            return parseMessageSegments( plain_text_payload );
        }
        catch ( CryptoException e )
        {
            throw new ParseException( "Failed to decrypt the SecureUDPMuxPacketV2 payload.", e );
        }
    }
    
}
