/*
 * Carries a salt and a password hash from a callback handler to the login code. Each array is
 * copied when it is set and again when it is read, so neither side shares storage with the
 * callback.
 */
package com.fennoza.server.security.auth.basicauth;

import javax.security.auth.callback.Callback;

public class BasicHashCallback implements Callback {
    private byte[] m_salt;
    private byte[] m_hash;

    public byte[] getSalt() {
        // Both fields start null, so reading a value before its setter has run fails here when the
        // length is read.
        byte[] salt = new byte[m_salt.length];
        System.arraycopy(m_salt, 0, salt, 0, m_salt.length);
        return salt;
    }

    public void setSalt(byte[] salt) {
        m_salt = new byte[salt.length];
        System.arraycopy(salt, 0, m_salt, 0, salt.length);
    }

    /**
     * @param hash
     *            the hash to set
     */
    public void setHash(byte[] hash) {
        m_hash = new byte[hash.length];
        System.arraycopy(hash, 0, m_hash, 0, hash.length);
    }

    /**
     * @return the hash
     */
    public byte[] getHash() {
        byte[] hash = new byte[m_hash.length];
        System.arraycopy(m_hash, 0, hash, 0, m_hash.length);
        return hash;
    }
}
