/*
 * A listener gets only the event types it names in subscribe; the management DAO is set
 * separately, and shutdown ends the monitoring.
 */
package com.fennoza.postgres.service;

import com.fennoza.postgres.bean.flock.PgFlockTopologyEvent;
import com.fennoza.postgres.constants.flock.PgFlockTopologyEventType;
import com.fennoza.postgres.dao.PgManagementDao;

import java.util.function.Consumer;

/**
 * Tells subscribers when the flock's shape (leader, members) or a member's state changes.
 */
public interface PgFlockTopologyMonitor {

    void subscribe(Consumer<PgFlockTopologyEvent> listener, PgFlockTopologyEventType... events);

    void setFlockManagementDao(PgManagementDao dao);

    void shutdown();
}
