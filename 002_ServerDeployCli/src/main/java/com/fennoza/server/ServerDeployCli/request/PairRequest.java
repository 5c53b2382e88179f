/*
 * Pair request that adds the address of the database and its pairing code. These are sent as
 * pair_ip and pair_code along with the base fields.
 */
package com.fennoza.server.ServerDeployCli.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PairRequest extends BaseRequest {

	private String dbAddress;
	private String pairCode;

	@JsonProperty(value = "pair_ip")
	public String getDbAddress() {
		return dbAddress;
	}

	public void setDbAddress(String dbAddress) {
		this.dbAddress = dbAddress;
	}

	@JsonProperty(value = "pair_code")
	public String getPairCode() {
		return pairCode;
	}

	public void setPairCode(String pairCode) {
		this.pairCode = pairCode;
	}
}
