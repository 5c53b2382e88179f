package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.configuration.policy.Policy;

import java.util.List;

/**
 * Interface used to marshal validation errors before persisting a policy database object.
 */
public interface PolicyValidationService {
    /**
     * Returns error strings that the caller checks before persisting the policy.
     */
    List<String> validatePolicy(Policy newPolicyValues);
}
