/*
 * JSON item describing one use of a policy: the policy id and the principal it is applied to. Null
 * fields are left out of the output, and the no-argument constructor and setters allow Jackson to
 * build instances.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PolicyUseInfo {
	private UUID policyId;
	private RBACPrincipalInfo appliedScope;

	public PolicyUseInfo() {}

	public PolicyUseInfo(UUID policyId, RBACPrincipalInfo appliedScope) {
		this.policyId = policyId;
		this.appliedScope = appliedScope;
	}

	public UUID getPolicyId() {
		return policyId;
	}

	public RBACPrincipalInfo getAppliedScope() {
		return appliedScope;
	}

	public void setPolicyId(UUID policyId) {
		this.policyId = policyId;
	}

	public void setAppliedScope(RBACPrincipalInfo appliedScope) {
		this.appliedScope = appliedScope;
	}
}
