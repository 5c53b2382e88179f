/*
 * Answers a GET with a ServerCapabilities object built for the request. Its only field set here is
 * the password-reset flag, which is read from the policy manager. The endpoint is marked
 * @NoJWTAuth, unlike the resources that carry @RequiresPermission.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.ServerCapabilities;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;

public class ServerCapabilitiesResource {

    private PolicyManager policyManager;

    public ServerCapabilitiesResource(@Context PolicyManager policyManager) {
        this.policyManager = policyManager;
    }

    @NoJWTAuth
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ServerCapabilities get() throws PolicyManagerException {
        ServerCapabilities capabilities = new ServerCapabilities();

        // The flag is the effective value of the "enabled" element of the automated email account
        // management policy for the SYSTEM principal, read as a Boolean. PolicyManagerException
        // propagates to Jersey.
        capabilities.setPasswordReset(policyManager.getEffectivePolicyElement(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, RBACPrincipal.SYSTEM, "enabled", Boolean.class));

        return capabilities;
    }

}
