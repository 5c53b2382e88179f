/*
 * Operations on the local cluster, grouped by phase: init, join or joinWithFullSync prepare the
 * data directory from a flock config; start, stop, promote and status drive the server;
 * refreshConfig, writeRecoveryFile, writeKeys and readKeys rewrite its files. Set-up steps raise
 * PgClusterInitException and tool runs raise PgClusterProcessException, both unchecked, while
 * restore may raise either. backup and restore work on streams, and FileSystemBackupManager
 * supplies file streams for them.
 */
package com.fennoza.postgres.service;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.cluster.PgLocalClusterStatus;
import com.fennoza.postgres.bean.cluster.PgSSLKeyPair;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgClusterInitException;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The PostgreSQL cluster on this host: its data directory, its server process and its files.
 */
public interface PgCluster {

    String init(PgFlockConfig flock, PgSSLKeyPair keys) throws PgClusterInitException;

    void join(PgFlockConfig flock) throws PgClusterInitException;

    void joinWithFullSync(PgFlockConfig flock) throws PgClusterInitException;

    void start() throws PgClusterProcessException;

    PgLocalClusterStatus status() throws PgClusterProcessException;

    String stop() throws PgClusterProcessException;

    String promote() throws PgClusterProcessException;

    String refreshConfig(PgFlockConfig flock) throws PgClusterProcessException;

    PgClusterConfig getConfig();

    void writeRecoveryFile(PgFlockConfig flock) throws PgClusterProcessException;

    void backup(PgCredentials credentials, OutputStream output) throws PgClusterProcessException;

    String resetXLog() throws PgClusterProcessException;

    String restore(PgFlockConfig flock, InputStream input) throws PgClusterInitException, PgClusterProcessException;

    void writeKeys(PgSSLKeyPair keys) throws PgClusterInitException;

    PgSSLKeyPair readKeys() throws PgClusterProcessException;
}
