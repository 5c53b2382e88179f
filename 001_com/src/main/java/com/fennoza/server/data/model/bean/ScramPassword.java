/*
 * Mutable holder for a stored password record: a UUID, server and client key strings, a salt and
 * an iteration count. The snake_case fields are reached through camelCase getters and setters, and
 * equals and hashCode compare all five fields.
 */
package com.fennoza.server.data.model.bean;

import java.util.UUID;

public class ScramPassword
{
    private UUID id;
    private String server_key;
    private String client_key;
    private String salt;
    private int iterations;

    /**
     * The cheap int iterations check runs first. The four object fields are then compared
     * null-safely, and getClass rules out subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScramPassword that = (ScramPassword) o;

        if (iterations != that.iterations) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (server_key != null ? !server_key.equals(that.server_key) : that.server_key != null) return false;
        if (client_key != null ? !client_key.equals(that.client_key) : that.client_key != null) return false;
        return salt != null ? salt.equals(that.salt) : that.salt == null;
    }

    /**
     * Uses the same 31-multiplier fold in field order, with iterations added last. With every
     * object field null and 4096 iterations, the hash is exactly 4096.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (server_key != null ? server_key.hashCode() : 0);
        result = 31 * result + (client_key != null ? client_key.hashCode() : 0);
        result = 31 * result + (salt != null ? salt.hashCode() : 0);
        result = 31 * result + iterations;
        return result;
    }

    /**
     * Stores the values as given, and no field is checked for null or range.
     */
    public ScramPassword(UUID id, String server_key, String client_key, String salt, int iterations) {
        this.id = id;
        this.server_key = server_key;
        this.client_key = client_key;
        this.salt = salt;
        this.iterations = iterations;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * The accessor names drop the underscore, so getter-based tools see serverKey and not the
     * field name.
     */
    public String getServerKey() {
        return server_key;
    }

    public void setServerKey(String server_key) {
        this.server_key = server_key;
    }

    public String getClientKey() {
        return client_key;
    }

    public void setClientKey(String client_key) {
        this.client_key = client_key;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }
}
