/*
 * Host-side hooks used by the crypto code: the local entity ID, lookup and approval of new or
 * changed server keys, a key store addressed by EVKeyName, cancellation, and signing of byte data
 * into a string.
 */
package com.fennoza.protocol.security.crypto;

import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;

public interface CryptoModuleCallback 
{
	/**
	 * Wraps an underlying failure so callers receive a single checked type.
	 */
	public static class CallbackException extends Exception
	{
		public CallbackException(Throwable cause)
		{
			super(cause);
		}
	}
	
	String getEntityID();
	
	// Server key verification
	String getServerKey(String id);
	boolean verifyNewServerKey(String id, String key, String fingerprint, String entity_id);
	boolean verifyServerKeyChange(String id, String key, String fingerprint, String entity_id);
	
	// Key store
	String getKey(EVKeyName key_name) throws CallbackException;
	void storeKey(EVKeyName key_name, String key);
	void cancel();
	
	String sign(byte[] data);
}
