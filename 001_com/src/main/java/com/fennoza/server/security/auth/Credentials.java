/*
 * Immutable pair set once by the constructor. The password is held as a plain String, and nothing
 * checks either value for null or emptiness.
 */
package com.fennoza.server.security.auth;

/**
 * A user name with a new plaintext password, as accepted by a login module's password change.
 */
public class Credentials {
    private final String username;
    private final String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
