/*
 * Supplies one lazily created SHA1PRNG SecureRandom: the first call to instance() builds the
 * holder, and later calls return the same generator.
 */
package com.fennoza.protocol.security.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class EVSecureRandom 
{
	private static EVSecureRandom s_this   = null;
	private SecureRandom          m_sec_random = null;
	
	private EVSecureRandom()
	{
		try
		{
			// SHA1PRNG seeds itself from the system entropy source on first use
			m_sec_random = SecureRandom.getInstance("SHA1PRNG");
		}
		catch(NoSuchAlgorithmException e)
		{
			
		}
	}
	
	public static SecureRandom instance()
	{		
		if(s_this == null)
		{
			s_this = new EVSecureRandom();
		}
		
		return s_this.m_sec_random;
	}
}
