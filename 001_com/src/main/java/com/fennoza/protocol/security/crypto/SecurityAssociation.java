/*
 * Base class for one negotiated association. It holds an ID limited to 0 through MAX_ID and a
 * ready flag that stays false until a subclass sets it. Subclasses supply the negotiate step, the
 * cipher and size operations and packet validation. The whole-array encode forwards to the offset
 * form with offset 0 and the full length.
 */
package com.fennoza.protocol.security.crypto;

import com.fennoza.protocol.xml.commands.SANegotiation;

public abstract class SecurityAssociation
{
	protected int m_id;
	protected boolean m_ready;
	
	/**
	 * 255 keeps every valid ID within 8 bits.
	 */
	public static int MAX_ID = 255;
	
	public SecurityAssociation(int id)
	{
		if((id < 0) || (id>MAX_ID))
		{
			throw new IllegalArgumentException("Security assosiation ID must be 8 bit: " + id);
		}
		
		m_id = id;
	}
	
	public int getID()
	{
		return m_id;
	}
	
	public boolean isReady()
	{
		return m_ready;
	}
	
	public abstract SANegotiation negotiate(SANegotiation msg) throws NegotiationException;
	public byte[] encode(byte clear_bytes[])  throws CryptoException
	{
		return encode(clear_bytes,0,clear_bytes.length);
	}

	public abstract byte[] encode(byte packet_bytes[], int payload_offset, int payload_size) throws CryptoException;
	
	public abstract byte[] decode(byte cipher_text[])  throws CryptoException;
	
	public abstract int getCipherTextSize(int plaintext_size);
	
	public abstract int getPlainTextSize(int ciphertext_size);

	public abstract void validate(byte packet_bytes[], int payload_offset) throws SecureDataValidationException;
	
	public abstract String getFriendlyName();

}
