/*
 * Declares four node setup operations: starting a new cluster, pointing a node at an external
 * database, pairing a node with a database node and joining an existing cluster. Each one reports
 * failure by throwing IOException.
 */
package com.fennoza.server.ServerDeployCli.service;

import java.io.IOException;

public interface DeployService {
	/**
	 * The ports are boxed Integers, so callers may pass null; DeployServiceImpl copies them onto
	 * the request unchanged.
	 */
	void initCluster(String internalIp,
			String externalAddress, String name, String roles,
			boolean standalone, Integer encViewerControlPort,
			Integer unencViewerControlPort, Integer encoderPort,
			Integer viewerPort, boolean disableLegacyEncryption)
			throws IOException;

	void configureExternalDb(String internalIp,
			String externalAddress, String name, String dbUrl, String dbUser,
			String dbPassword, boolean disableLegacyEncryption) throws IOException;

	void pairWithDb(String internalIp, String externalAddress,
			String nodeName, String dbAddress, String pairCode, String roles,
			Integer encViewerControlPort, Integer unencViewerControlPort,
			Integer encoderPort, Integer viewerPort) throws IOException;

	void joinCluster(String internalIp,
			String externalAddress, String nodeName, String joinAddress,
			String joinUser, String joinPassword, String roles,
			Integer encViewerControlPort, Integer unencViewerControlPort,
			Integer encoderPort, Integer viewerPort) throws IOException;
}
