/*
 * Mutable description of one cluster member, copied with clone and compared by id alone, so a set
 * of configs can hold it while its name, address, directories and flags are edited. Every field is
 * a String or a primitive, so the shallow clone already gives an independent copy.
 */
package com.fennoza.postgres.bean.cluster;

import java.util.Objects;

/**
 * Where and how one PostgreSQL cluster (a flock member) runs. Stored inside the JAXB flock config.
 * Identity is the id alone, because configs live in sets while their names and IPs are edited.
 */
public class PgClusterConfig implements Cloneable {

    /**
     * Sole basis of equals and hashCode; changing it while the config sits in a hash set or map
     * leaves the entry unreachable under its new value.
     */
    private String id;
    private String name;
    private String ip;
    private int port;
    private String homeDir;
    private String dataDir;
    private boolean loggingEnabled;
    /**
     * Seconds a start may take before it counts as failed.
     */
    private long startupTimeout;
    /**
     * pg_basebackup --max-rate, in kB/s.
     */
    private int maxSyncRate = 1024 * 1024;
    private boolean bindAllIps;
    private boolean fenced;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public long getStartupTimeout() {
        return startupTimeout;
    }

    public void setStartupTimeout(long startupTimeout) {
        this.startupTimeout = startupTimeout;
    }

    public int getMaxSyncRate() {
        return maxSyncRate;
    }

    public void setMaxSyncRate(int maxSyncRate) {
        this.maxSyncRate = maxSyncRate;
    }

    public boolean isBindAllIps() {
        return bindAllIps;
    }

    public void setBindAllIps(boolean bindAllIps) {
        this.bindAllIps = bindAllIps;
    }

    public boolean isFenced() {
        return fenced;
    }

    public void setFenced(boolean fenced) {
        this.fenced = fenced;
    }

    @Override
    public PgClusterConfig clone() {
        try {
            return (PgClusterConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; wrapping it unchecked lets clone
            // declare no exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Needs an exact class match, so a subclass instance never equals a plain PgClusterConfig
        // even with the same id; a null id equals only another null id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(id, ((PgClusterConfig) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
