/*
 * Holds one stored password record: its id, time, password value, salt and storage version. The id
 * and time are fixed at construction, while the other fields can change. The extra getters expose
 * the salt and version again under the column names used by the table mapping.
 */
package com.fennoza.server.data.model.bean;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * One earlier password of a user. The USERNAME column holds the password's salt and HASH_VERSION
 * how it was stored. The username and hash_version properties carry the column names so that
 * QueryDSL's populate() can write a bean straight into EV_AUTHDB.PASSWORDHISTORY.
 */
public class PasswordHistory {
    private UUID id;
    private Timestamp datetime;
    private String password;
    private String salt;
    private Integer version;

    public PasswordHistory(UUID id, Timestamp datetime, String password, String salt, Integer version) {
        this.id = id;
        this.datetime = datetime;
        this.password = password;
        this.salt = salt;
        this.version = version;
    }

    public UUID getId() {
        return id;
    }

    public Timestamp getDatetime() {
        return datetime;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * A null version reads as 0 here, so a record built with a null version reports version 0 from
     * this getter while getHash_version still returns null.
     */
    public int getVersion() {
        return version == null ? 0 : version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUsername() {
        return salt;
    }

    /**
     * Unlike getVersion, this passes null through unchanged, so the column receives null rather
     * than 0.
     */
    public Integer getHash_version() {
        return version;
    }
}
