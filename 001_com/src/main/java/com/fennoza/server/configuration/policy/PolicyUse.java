/*
 * Holds one activation record: the policy id, the scope UUID it is active for and the policy's
 * type. PolicyManagerImpl.getPolicyUses builds one from each DAO row.
 */
package com.fennoza.server.configuration.policy;

import java.util.UUID;

public class PolicyUse {
    private UUID appliedScope;
    private UUID policyId;
    private PolicyType type;
    
    public PolicyUse() {
    }
    
    /**
     * The arguments come in the order policyId, appliedScope, type, which differs from the field
     * order.
     */
    public PolicyUse(UUID policyId, UUID appliedScope, PolicyType type) {
        this.appliedScope = appliedScope;
        this.policyId = policyId;
        this.type = type;
    }
    
    public UUID getAppliedScope() {
        return appliedScope;
    }
    
    public void setAppliedScope(UUID appliedScope) {
        this.appliedScope = appliedScope;
    }
    
    public UUID getPolicyId() {
        return policyId;
    }
    
    public void setPolicyId(UUID policyId) {
        this.policyId = policyId;
    }
    
    public PolicyType getType() {
        return type;
    }
    
    public void setType(PolicyType type) {
        this.type = type;
    }
}
