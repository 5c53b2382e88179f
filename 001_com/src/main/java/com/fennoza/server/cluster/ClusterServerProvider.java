package com.fennoza.server.cluster;

/**
 * Holds one process-wide ClusterServer. get returns null until set has been called.
 */
public class ClusterServerProvider {

	//-----------------------------------------------------------
	// Operational
	
	/**
	 * Local instance of the cluster server.
	 */
	private static ClusterServer INSTANCE;
	
	
	/**
	 * Get the local cluster server.
	 */
	public static ClusterServer get() {
		return INSTANCE;
	}
	

	/**
	 * Set the local cluster server.
	 */
	public static void set(ClusterServer cluster) {
		INSTANCE = cluster;
	}
}
