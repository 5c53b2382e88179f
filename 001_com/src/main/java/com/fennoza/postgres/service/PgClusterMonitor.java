/*
 * Callers can ask whether monitoring is on, hand it the management DAO, reach its messaging
 * service and check canShutdown before gracefulShutdown; rejoinFlock takes flags to skip the fence
 * check and to fetch the flock config.
 */
package com.fennoza.postgres.service;

import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;

/**
 * Watches the local cluster on behalf of the flock: reports its status, handles its messages and
 * takes part in leader election.
 */
public interface PgClusterMonitor {

    PgClusterStatus status();

    void gracefulShutdown() throws PgClusterProcessException, PgFlockConfigException;

    void setFlockManagementDao(PgManagementDao dao);

    boolean isMonitoring();

    PgMessagingService getMessagingService();

    boolean canShutdown();

    void rejoinFlock(boolean skipFenceCheck, boolean fetchFlockConfig);

    void scheduleRestart();
}
