/*
 * Declares the single no-argument, no-result check that ClusterStatusEventServiceImpl implements.
 */
package com.fennoza.server.cluster.ignite.service;

public interface ClusterStatusEventService {
	void runCheck();
}
