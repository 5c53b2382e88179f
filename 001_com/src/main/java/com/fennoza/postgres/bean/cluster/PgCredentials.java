/*
 * Mutable bean; the no-argument constructor leaves both fields null until the setters fill them,
 * while the other constructor sets both at once.
 */
package com.fennoza.postgres.bean.cluster;

import java.util.Objects;

/**
 * A PostgreSQL role name and password.
 */
public class PgCredentials {

    private String username;
    private String password;

    public PgCredentials() {
    }

    public PgCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PgCredentials that = (PgCredentials) o;
        // Equal only when role and password both match, with nulls matching nulls through
        // Objects.equals; hashCode hashes the same pair, so the two stay consistent in sets and
        // maps.
        return Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
