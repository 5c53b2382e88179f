/*
 * Join request that adds the address of the cluster to join and the credentials of a user allowed
 * to add nodes. These are sent as join_ip, join_user and join_password along with the base fields.
 */
package com.fennoza.server.ServerDeployCli.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JoinRequest extends BaseRequest {

	private String clusterAddress;
	private String clusterUser;
	private String clusterPassword;

	@JsonProperty(value = "join_ip")
	public String getClusterAddress() {
		return clusterAddress;
	}

	public void setClusterAddress(String clusterAddress) {
		this.clusterAddress = clusterAddress;
	}

	@JsonProperty(value = "join_user")
	public String getClusterUser() {
		return clusterUser;
	}

	public void setClusterUser(String clusterUser) {
		this.clusterUser = clusterUser;
	}

	@JsonProperty(value = "join_password")
	public String getClusterPassword() {
		return clusterPassword;
	}

	public void setClusterPassword(String clusterPassword) {
		this.clusterPassword = clusterPassword;
	}

}
