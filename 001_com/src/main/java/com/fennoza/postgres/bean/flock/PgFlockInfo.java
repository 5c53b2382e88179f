/*
 * Holds a flock's overall status together with a list of per-cluster status records; the accessors
 * store and return the list as given, with no checks.
 */
package com.fennoza.postgres.bean.flock;

import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockStatus;

import java.util.List;

public class PgFlockInfo {

	private PgFlockStatus status;
	private List<PgClusterStatus> clusters;

	public PgFlockStatus getStatus() {
		return status;
	}

	public void setStatus(PgFlockStatus status) {
		this.status = status;
	}

	public List<PgClusterStatus> getClusters() {
		return clusters;
	}

	public void setClusters(List<PgClusterStatus> clusters) {
		this.clusters = clusters;
	}
}
