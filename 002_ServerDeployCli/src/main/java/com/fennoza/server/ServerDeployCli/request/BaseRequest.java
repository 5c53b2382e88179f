/*
 * Carries the fields shared by every deploy request and maps them to snake_case JSON names through
 * @JsonProperty on the getters. Null fields are left out of the JSON because of NON_NULL, so unset
 * ports and roles are omitted. The boolean fields are primitives and are therefore always written.
 * externalIp is sent as "remote_ip" and name as "cluster_node_name". Subclasses add the fields for
 * their action.
 */
package com.fennoza.server.ServerDeployCli.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseRequest {

	private String internalIp;
	private String externalIp;
	private String name;
	/**
	 * Unless a setter changes them, secure TCP and RSA key generation are sent as true and the
	 * database choice as "POSTGRESQL".
	 */
	private boolean secureTcp = true;
	private boolean genRsaKey = true;
	private String dbChoice = "POSTGRESQL";
	private String roles;
	/**
	 * Both cluster flags are sent as false unless set.
	 */
	private boolean clusterCapable = false;
	private boolean clusterCapableLocked = false;
	/**
	 * The ports are Integer so that a port that is not given stays null and is left out of the
	 * JSON.
	 */
	private Integer encViewerControlPort;
	private Integer unencViewerControlPort;
	private Integer encoderPort;
	private Integer viewerPort;
	/**
	 * A primitive, so it is always written and defaults to false.
	 */
	private boolean disableLegacyEncryption;

	@JsonProperty(value = "internal_ip")
	public String getInternalIp() {
		return internalIp;
	}

	public void setInternalIp(String internalIp) {
		this.internalIp = internalIp;
	}

	@JsonProperty(value = "remote_ip")
	public String getExternalIp() {
		return externalIp;
	}

	public void setExternalIp(String externalIp) {
		this.externalIp = externalIp;
	}

	@JsonProperty(value = "cluster_node_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty(value = "allow_secure_tcp")
	public boolean isSecureTcp() {
		return secureTcp;
	}

	public void setSecureTcp(boolean secureTcp) {
		this.secureTcp = secureTcp;
	}

	@JsonProperty(value = "gen_rsa_keys")
	public boolean isGenRsaKey() {
		return genRsaKey;
	}

	public void setGenRsaKey(boolean genRsaKey) {
		this.genRsaKey = genRsaKey;
	}

	@JsonProperty(value = "db_choice")
	public String getDbChoice() {
		return dbChoice;
	}

	public void setDbChoice(String dbChoice) {
		this.dbChoice = dbChoice;
	}

	@JsonProperty(value = "cluster_node_roles")
	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	@JsonProperty(value = "cluster_capable")
	public boolean isClusterCapable() {
		return clusterCapable;
	}

	public void setClusterCapable(boolean clusterCapable) {
		this.clusterCapable = clusterCapable;
	}

	@JsonProperty(value = "cluster_capable_locked")
	public boolean isClusterCapableLocked() {
		return clusterCapableLocked;
	}

	public void setClusterCapableLocked(boolean clusterCapableLocked) {
		this.clusterCapableLocked = clusterCapableLocked;
	}

	@JsonProperty(value = "encrypted_viewer_control_port")
	public Integer getEncViewerControlPort() {
		return encViewerControlPort;
	}

	public void setEncViewerControlPort(Integer encViewerControlPort) {
		this.encViewerControlPort = encViewerControlPort;
	}

	@JsonProperty(value = "unencrypted_viewer_control_port")
	public Integer getUnencViewerControlPort() {
		return unencViewerControlPort;
	}

	public void setUnencViewerControlPort(Integer unencViewerControlPort) {
		this.unencViewerControlPort = unencViewerControlPort;
	}

	@JsonProperty(value = "encoder_port")
	public Integer getEncoderPort() {
		return encoderPort;
	}

	public void setEncoderPort(Integer encoderPort) {
		this.encoderPort = encoderPort;
	}

	@JsonProperty(value = "viewer_video_port")
	public Integer getViewerPort() {
		return viewerPort;
	}

	public void setViewerPort(Integer viewerPort) {
		this.viewerPort = viewerPort;
	}

	/**
	 * The getter uses "get" instead of "is", so the JSON name is bound here explicitly.
	 */
	@JsonProperty("disable_legacy_encryption")
	public boolean getDisableLegacyEncryption() {
		return disableLegacyEncryption;
	}

	public void setDisableLegacyEncryption(boolean disableLegacyEncryption) {
		this.disableLegacyEncryption = disableLegacyEncryption;
	}
}
