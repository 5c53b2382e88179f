package com.fennoza.server.cluster.ignite.service;

/**
 * Change detection for pgFlock status, per cluster and overall.
 */
public interface PgFlockEventService {
	
	/**
	 * Runs a check of pgFlock status, and if it has changed,
	 * trigger the system event.
	 */
	void runCheck();
	
}
