/*
 * Carries a pairing request as a plain mutable holder of three values: the requesting node's
 * address, a code, and optionally that node's own database configuration. Nothing is checked here,
 * so any field may still be null when it is read.
 */
package com.fennoza.server.webservices.rest.standalone.database;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;

/**
 * Sent by an application node asking to pair with this database node; localDatabase is set when
 * that node holds a database to join as a standby.
 */
public class PairingRequest
{
    private String address;
    private String code;
    private PgClusterConfig localDatabase;

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public PgClusterConfig getLocalDatabase()
    {
        return localDatabase;
    }

    public void setLocalDatabase(PgClusterConfig localDatabase)
    {
        this.localDatabase = localDatabase;
    }
}
