/*
 * Declares the contract for storing policies, activating one policy per type and scope, resolving
 * the effective policy or a single element of it for an RBAC principal, and notifying callbacks
 * that take a policy type and scope UUID. PolicyManagerImpl below is the implementation shown.
 */
package com.fennoza.server.configuration.policy;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerDocumentInUseException;

public interface PolicyManager {
    List<Policy> getPolicies(PolicyType policyType, UUID appliedScope) throws PolicyManagerStorageException;
    
    List<Policy> getPolicies(PolicyType policyType) throws PolicyManagerStorageException;
    
    Policy addPolicy(Policy policy) throws PolicyManagerStorageException;
    
    Optional<Policy> getPolicy(UUID policyId);
    
    void removePolicy(Policy policy) throws PolicyManagerStorageException, PolicyManagerDocumentInUseException;
    
    void updatePolicy(Policy policy) throws PolicyManagerStorageException;
    
    /**
     * Returns the type's defaults with the active policies of the principal's enclosing scopes and
     * of the principal itself merged in, never an Optional.
     */
    Policy getEffectivePolicy(PolicyType type, RBACPrincipal appliedScope) throws PolicyManagerStorageException;
    
    Policy getDefaultPolicy(PolicyType type);
    
    Optional<Policy> getActivePolicy(PolicyType type, UUID appliedScope);
    
    List<PolicyUse> getPolicyUses(UUID policyId) throws PolicyManagerStorageException;
    
    void activatePolicy(PolicyType type, UUID policyId, UUID appliedScope) throws PolicyManagerStorageException;
    
    void deactivatePolicy(PolicyType type, UUID appliedScope) throws PolicyManagerStorageException;
    
    <T> T getEffectivePolicyElement(PolicyType type, RBACPrincipal appliedScope, String elementName, Class<T> valueType) throws PolicyManagerException;
    
    <T> T getEffectivePolicyElement(PolicyType type, RBACPrincipal appliedScope, String elementName, Class<T> valueType,
            T defaultValue);
    
    /**
     * Callbacks receive the policy type and the scope UUID whose active policy changed.
     */
    void register(BiConsumer<PolicyType, UUID> c);
    
    void deregister(BiConsumer<PolicyType, UUID> c);
}
