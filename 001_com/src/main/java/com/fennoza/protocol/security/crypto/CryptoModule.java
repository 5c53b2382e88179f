/*
 * Factory contract that builds a SecurityAssociation for an algorithm name and ID.
 */
package com.fennoza.protocol.security.crypto;

public interface CryptoModule 
{
	SecurityAssociation createSA(String algorithm, int id, CryptoModuleCallback callback);
}
