/*
 * Supplies a client's username, salt and Basic Authentication password hash to the login code
 * through JAAS callbacks. The constructor captures the three values, and handle copies them into
 * whichever callbacks it recognises.
 */
package com.fennoza.server.security.auth.basicauth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;

public class BasicAuthCallbackHandler implements CallbackHandler {
    /**
     * The username.
     */
    private String m_username;

    /**
     * The salt.
     */
    private byte[] m_salt;

    /**
     * The password hash.
     */
    private byte[] m_password_hash;

    /**
     * A new instance of the CallbackHandler interface for Basic Authentication.
     * 
     * @param salt
     *            The salt used for the password hash.
     * @param username
     *            The name of the user.
     * @param password_hash
     *            The password hash sent by the client.
     */
    public BasicAuthCallbackHandler(byte[] salt, String username,
            byte[] password_hash) {
        m_username = username;
        m_salt = salt;
        m_password_hash = password_hash;
    }

    @Override
    public void handle(Callback[] callbacks) {
        for (int i = 0; i < callbacks.length; i++) {
            // Only a text input callback whose prompt is exactly "username" is filled. Other
            // prompts and unrecognised callback types are skipped without raising
            // UnsupportedCallbackException.
            if (callbacks[i] instanceof TextInputCallback) {
                TextInputCallback t = (TextInputCallback) callbacks[i];
                if (t.getPrompt().equals("username")) {
                    t.setText(m_username);
                }
            }
            // Look for a callback for the Basic Authentication password hash.
            else if (callbacks[i] instanceof BasicHashCallback) {
                BasicHashCallback b = (BasicHashCallback) callbacks[i];
                // The setters copy both arrays and read their lengths, so the hash and salt given
                // to the constructor must not be null.
                b.setHash(m_password_hash);
                b.setSalt(m_salt);
            }
        }
    }
}
