/*
 * Holds a device registration message as a mutable bean. Setters fill it field by field, and
 * Jackson then writes it through the annotated getters.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AerogearRegistrationMessage {

	private String deviceToken;
	private String deviceType;
	private String operatingSystem;
	private String osVersion;
	private String alias;
	private List<String> categories;

	/**
	 * The device token is written even when it is null, so the output always has a deviceToken
	 * key. Every other property here is left out while it is null.
	 */
	@JsonProperty
	@JsonInclude(JsonInclude.Include.ALWAYS)
	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Categories are written as a JSON array. An empty list is still written, because only null is
	 * skipped.
	 */
	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

}
