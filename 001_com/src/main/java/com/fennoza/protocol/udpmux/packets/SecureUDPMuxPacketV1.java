package com.fennoza.protocol.udpmux.packets;

import com.fennoza.protocol.SequenceNumber;
import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.security.crypto.SecurityAssociation;
import com.fennoza.protocol.udpmux.messages.MessageSegment;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.utils.UtilsException;
import com.fennoza.utils.input.BitInputStream;
import com.fennoza.utils.input.BitOutputStream;

import java.util.LinkedList;
import java.util.List;

/**
 * V1 implementation of SecureUDPMuxPacket
 *
 */
public class SecureUDPMuxPacketV1 extends UDPMuxPacketV1
{
    private SecurityAssociation m_sa;      // The SA used to decode the message payload
    /**
     * Set only by validatePacket; getMessageSegments refuses to decrypt until it is true.
     */
    private boolean m_validated = false;
    /**
     * Sent in 8 bits, so only the low 8 bits of the SA's ID go on the wire.
     */
    private int     m_sa_id;        // The ID of the security association used to encrypt the payload

    protected static final int SECURE_UDP_MUX_PACKET_TYPE = 1;  // Packet type value of encrypted UDP mux packets

    /**
     * Used by parse. No SA is set here, so setSA must be called before validatePacket or
     * getMessageSegments can succeed.
     */
    SecureUDPMuxPacketV1()
    {
    }

    /**
     * Constructor
     *
     * @param seq packet sequence number
     * @param sender_id ID of the packet sender
     * @param sa the SA for encrypting/signing messages passed to this packet
     */
    SecureUDPMuxPacketV1( SequenceNumber seq, long sender_id, SecurityAssociation sa, byte[] payload, int offset, int length )
    {
        super( seq, sender_id, null ); // ...for the minute we won't bother with acks for secure packets

        m_sa = sa; // Set this before anything else as it's needed when adding message blocks
        // sa must not be null, since its ID is read here.
        m_sa_id = sa.getID();
        setPayloadBytes( payload, offset, length );
    }

    SecureUDPMuxPacketV1( SequenceNumber seq, long sender_id, SecurityAssociation sa, byte[] payload )
    {
        // A null payload is passed on with length 0.
        this( seq, sender_id, sa, payload, 0, null == payload ? 0 : payload.length );
    }

    /**
     * Constructor
     *
     * @param seq packet sequence number
     * @param sender_id ID of the packet sender
     * @param sa the SA for encrypting/signing messages passed to this packet
     */
    SecureUDPMuxPacketV1( SequenceNumber seq, long sender_id, SecurityAssociation sa )
    {
        this( seq, sender_id, sa, null, 0, 0 );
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
     * Return the length in bits of the packet header
     * @return
     */
    @Override
    public int getHeaderLengthBits()
    {
        // 8 extra bits for the SA ID appended after the base header.
        return super.getHeaderLengthBits() + 8;
    }

    /**
     * Get the type of this packet
     * @return the packet type
     */
    @Override
    public int getType()
    {
        return SECURE_UDP_MUX_PACKET_TYPE;
    }

    /**
     * Parse a UDPMux packet from the supplied data
     *
     * @param bytes buffer containing packet data
     * @return
     * @throws ParseException
     */
    static UDPMuxPacket parse( byte[] bytes ) throws ParseException
    {
        // bytes must not be null; its length is read directly.
        return parse( bytes, 0, bytes.length );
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
            SecureUDPMuxPacketV1 packet = new SecureUDPMuxPacketV1();
            return SecureUDPMuxPacketV1.doParse( packet, bytes, offset, length );
        }
        catch ( Exception e )
        {
            // Every exception from parsing, runtime ones included, is wrapped as ParseException.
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
    protected void parseHeader( BitInputStream bit_stream ) throws ParseException
    {
        // Base fields are read first and the SA ID follows them, in the order
        // appendPacketHeaderBits writes them.
        super.parseHeader( bit_stream );

        try
        {
            // Read the SA ID from the header so the payload can be decoded
            m_sa_id = (int) bit_stream.readBits( 8 ) & 0xff;

        }
        catch ( UtilsException ue )
        {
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
            throw new SecureDataValidationException( "SecureUDPMuxPacket doesn't have a valid SA set, can't validate packet." );

        // The ID read from the header must match the SA's ID. This is checked before the
        // signature.
        if ( m_sa.getID() != m_sa_id )
            throw new SecureDataValidationException( "SA passed to SecureUDPMuxPacket doesn't match SA ID in packet: "
                                                     + "SA= " + m_sa_id + " Packet= " + m_sa.getID() );

        // An empty payload is not passed to validate, yet the packet is still marked validated.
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
        // Overwrites any SA ID read by parseHeader, so read getSAID first if the header value is
        // needed. A null SA sets the ID to 0.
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
        // Validation is checked before the SA, so an unvalidated packet with no SA reports the
        // validation error.
        if ( ! m_validated )
            throw new ParseException( "Can't decrypt SecureUDPMuxPacket as it hasn't been validated yet." );

        if ( null == m_sa )
            throw new ParseException( "Can't decrypt SecureUDPMuxPacket as SA hasn't been set yet." );

        // Get the encrypted payload bytes
        byte[] payload = getPacketBytes();

        // If there aren't any there are no message segments
        if ( payload.length == 0 )
            return new LinkedList<MessageSegment>();

        // Decrypt failures become ParseException with the cause kept; a ParseException from
        // parseMessageSegments passes through unchanged.
        try
        {
            // Just decrypt the data
            byte[] plain_text_payload = m_sa.decode( payload );

            // Parse into a list of message segments
            return parseMessageSegments( plain_text_payload );
        }
        catch ( CryptoException e )
        {
            throw new ParseException( "Failed to decrypt the SecureUDPMuxPacket payload.", e );
        }
    }
    
    /**
     * Yes this class is secure (through decalaring this we don't need to run the getType() to figure it out)
     *
     * @return
     */
    @Override
    public boolean isSecurePacket()
    {
        return true;
    }
}
