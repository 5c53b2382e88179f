/*
 * Mutable bean for one access rule; equality and hashing cover user, database and address
 * together, so a set of rules drops exact duplicates.
 */
package com.fennoza.postgres.bean.cluster;

import java.util.Objects;

/**
 * One pg_hba.conf rule: this user may reach this database from this CIDR address.
 */
public class PgUserACL {

    private String user;
    private String database;
    private String address;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public PgUserACL() {
    }

    public PgUserACL(String user, String database, String address) {
        this.user = user;
        this.database = database;
        this.address = address;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PgUserACL that = (PgUserACL) o;
        return Objects.equals(user, that.user) && Objects.equals(database, that.database) && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, database, address);
    }
}
