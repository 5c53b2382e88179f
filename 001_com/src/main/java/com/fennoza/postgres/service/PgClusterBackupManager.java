/*
 * Works with PgCluster: the cluster writes and reads the backup data, and an implementation
 * decides where it is kept; restore takes a location string in that implementation's own terms.
 */
package com.fennoza.postgres.service;

import com.fennoza.postgres.bean.cluster.PgCredentials;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.error.cluster.PgClusterInitException;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;

/**
 * Keeps native (pg_dumpall) backups of a cluster and restores them.
 */
public interface PgClusterBackupManager {

    void backup(PgCluster cluster, PgCredentials credentials) throws PgClusterProcessException;

    String restore(PgCluster cluster, PgFlockConfig flock, String path) throws PgClusterInitException, PgClusterProcessException;
}
