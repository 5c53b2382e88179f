/*
 * Chooses the cluster balancing policy from the cluster_balancing_policy configuration property
 * and builds it with the shared collaborators. Both policies receive the threshold as a supplier,
 * so the setting is read from the DAO each time the supplier is called rather than once at build
 * time.
 */
package com.fennoza.server.cluster;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;

import java.util.function.Supplier;

public class ClusterBalancingPolicyFactory {

    public static ClusterBalancingPolicy build(
        PrincipalManagementProvider principalManagementProvider,
        ControllerInterface controllerInterface,
        ControlLookup controlLookup,
        ClusterServer clusterServer,
        Supplier<PolicyManager> policyManagerSupplier,
        ServerSettingDAO serverSettingsDao
    ) {
        Supplier<Integer> balancingPolicyThreshold = () -> serverSettingsDao.getBalancingPolicyThreshold();
        switch (Configuration.getProperty("cluster_balancing_policy", "tags")) {
            case "default":
                return new DefaultClusterBalancingPolicy(balancingPolicyThreshold, controllerInterface, controlLookup, clusterServer);
            case "tags":
            // An absent property defaults to tags, and any unrecognised value also falls through
            // to the tags policy; only the exact value default selects the default policy.
            default:
                return new TagsClusterBalancingPolicy(balancingPolicyThreshold, controllerInterface, controlLookup, clusterServer, principalManagementProvider, policyManagerSupplier);
        }
    }
}
