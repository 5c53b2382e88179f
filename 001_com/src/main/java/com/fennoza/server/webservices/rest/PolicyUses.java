/*
 * Response body of the uses endpoint, holding the visible uses plus a count of uses the caller may
 * not see. hidden is a primitive int and so is always written, while a null uses list is omitted.
 */
package com.fennoza.server.webservices.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicyUses {
	private int hidden;

	private List<PolicyUseInfo> uses;

	public PolicyUses() {}

	public PolicyUses(int hidden, List<PolicyUseInfo> uses) {
		this.hidden = hidden;
		this.uses = uses;
	}

	public int getHidden() {
		return hidden;
	}
	public void setHidden(int hidden) {
		this.hidden = hidden;
	}

	public List<PolicyUseInfo> getUses() {
		return uses;
	}
	public void setUses(List<PolicyUseInfo> uses) {
		this.uses = uses;
	}
}
