/*
 * Builds the system-scoped fallback policy of type
 * SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY, which is disabled by default. It fills in the
 * scope and identity fields, then nine elements: the enabled flag, three template names and five
 * token timing values. PolicyValidator.validateForType runs on the finished policy before it is
 * returned.
 */
package com.fennoza.server.configuration.policy.defaults;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.Policy;
import com.fennoza.server.configuration.policy.PolicyElement;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.PolicyValidator;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fennoza.server.webservices.rest.service.impl.DefaultSystemMailTemplates;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DefaultSystemAutomatedEmailAccountManagementPolicyFactory {
    public static Policy build(){
        Policy policy = new Policy();
        ScopeInfo systemScope = new ScopeInfo();
        systemScope.setId(RBACPrincipal.SYSTEM.uuid);
        systemScope.setName(RBACPrincipal.SYSTEM.getName());
        systemScope.setType(RBACPrincipal.SYSTEM.getType());
        policy.setScope(systemScope);
        policy.setScope(systemScope);
        policy.setId(UUID.fromString("a3e20155-9850-4ba6-8468-8f6f36fb5adf"));
        policy.setType(PolicyType.SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY);
        policy.setName("Default System Automated email account management policy");
        policy.setDescription("This policy always applies if no other policy is in place.");

        Map<String,PolicyElement> elements = new HashMap<>();
        elements.put("enabled", new PolicyElement(false, ConfigurationDataType.BOOLEAN,false));
        // Each template element holds the toString() of a DefaultSystemMailTemplates constant,
        // stored as a STRING.
        elements.put("new_user_template", new PolicyElement(DefaultSystemMailTemplates.SYSTEM_NEW_USER_TEMPLATE.toString(),ConfigurationDataType.STRING,false));
        elements.put("password_reset_template", new PolicyElement(DefaultSystemMailTemplates.SYSTEM_PASSWORD_RESET_TEMPLATE.toString(),ConfigurationDataType.STRING,false));
        elements.put("email_changed_template", new PolicyElement(DefaultSystemMailTemplates.SYSTEM_EMAIL_CHANGED_TEMPLATE.toString(),ConfigurationDataType.STRING,false));
        // TimeUnit.HOURS.toMinutes returns a long count of minutes: 24 hours gives 1440, and 3
        // hours on the next line gives 180.
        elements.put("first_token_validity_period", new PolicyElement(TimeUnit.HOURS.toMinutes(24),ConfigurationDataType.NUMBER,false));
        elements.put("first_token_validity_period_password_reset", new PolicyElement(TimeUnit.HOURS.toMinutes(3),ConfigurationDataType.NUMBER,false));
        // Each threshold is its validity period minus a margin: 1440 - 480 = 960 minutes for the
        // first token, and 180 - 120 = 60 minutes for the password-reset variant. Changing a
        // validity period here does not move its threshold unless both expressions are edited.
        elements.put("first_token_renew_threshold", new PolicyElement(TimeUnit.HOURS.toMinutes(24) - TimeUnit.HOURS.toMinutes(8),ConfigurationDataType.NUMBER,false));
        elements.put("first_token_renew_threshold_password_reset", new PolicyElement(TimeUnit.HOURS.toMinutes(3) - TimeUnit.HOURS.toMinutes(2),ConfigurationDataType.NUMBER,false));
        // This value is a bare 30L with no TimeUnit conversion, unlike the token values above it.
        elements.put("second_token_validity_period", new PolicyElement(30L,ConfigurationDataType.NUMBER,false));

        policy.setElements(elements);
        // Validation runs only once all nine elements are attached.
        PolicyValidator.validateForType(policy);
        return policy;
    }
}
