/*
 * Enumerates the policy kinds. Each constant pairs a ConfigurationDefinition, which
 * PolicyValidator checks supplied elements against, with the permissions for setting, creating,
 * updating and deleting that kind. PolicyManagerImpl uses the type as a query key, a DAO key and
 * the selector for defaults. Every constant uses the two-argument constructor, so all four
 * permissions of a type are the same.
 */
package com.fennoza.server.configuration.policy;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.definitions.ClientPasswordPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.ClientSecurityPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.ClientTfaPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.EncoderAlarmArmingPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.EncoderDeepSleepPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.EncoderFirmwareApplicationPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.EncoderPasswordPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.PreferredServersPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.RecordingProfilePolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.SystemAutomatedEmailAccountManagementPolicyDefinition;
import com.fennoza.server.configuration.policy.definitions.WebUIUserPolicyDefinition;

import java.util.Optional;

public enum PolicyType {
    CLIENT_SECURITY_POLICY(new ClientSecurityPolicyDefinition(), Permission.PermissionType.MANAGE_CLIENT_SECURITY_POLICY),
    CLIENT_PASSWORD_POLICY(new ClientPasswordPolicyDefinition(), Permission.PermissionType.MANAGE_CLIENT_PASSWORD_POLICY),
    ENCODER_PASSWORD_POLICY(new EncoderPasswordPolicyDefinition(), Permission.PermissionType.MANAGE_ENCODER_PASSWORD_POLICY),
    /**
     * The HIGH and LOW recording profile types share a definition class and a permission and
     * differ only in the constant, which is what is stored and queried.
     */
    ENCODER_RECORDING_PROFILE_POLICY_HIGH(new RecordingProfilePolicyDefinition(), Permission.PermissionType.MANAGE_RECORDING_PROFILES),
    ENCODER_RECORDING_PROFILE_POLICY_LOW(new RecordingProfilePolicyDefinition(), Permission.PermissionType.MANAGE_RECORDING_PROFILES),
    ENCODER_FIRMWARE_APPLICATION_POLICY(new EncoderFirmwareApplicationPolicyDefinition(), Permission.PermissionType.MANAGE_FIRMWARE_APPLICATION_POLICY),
    ENCODER_DEEP_SLEEP_POLICY(new EncoderDeepSleepPolicyDefinition(), Permission.PermissionType.MANAGE_ENCODER_DEEP_SLEEP_POLICY),
    PREFERRED_SERVERS_POLICY(new PreferredServersPolicyDefinition(), Permission.PermissionType.MANAGE_PREFERRED_SERVERS_POLICY),
    WEBUI_USER_POLICY(new WebUIUserPolicyDefinition(), Permission.PermissionType.MANAGE_WEBUI_USER_POLICY),
    CLIENT_TFA_POLICY(new ClientTfaPolicyDefinition(), Permission.PermissionType.MANAGE_TFA),
    SYSTEM_AUTOMATED_EMAIL_ACCOUNT_MANAGEMENT_POLICY(new SystemAutomatedEmailAccountManagementPolicyDefinition(), Permission.PermissionType.MANAGE_AUTOMATED_ACCOUNT_MANAGEMENT),
    ENCODER_ALARM_ARMING_POLICY(new EncoderAlarmArmingPolicyDefinition(), Permission.PermissionType.MANAGE_ALARM_RULES),
    ;
    
    private final ConfigurationDefinition metaData;
    /**
     * The permission for setting a policy of this type; all four permission fields are filled by
     * the constructors below.
     */
    private final Permission.PermissionType set;
    private final Permission.PermissionType create;
    private final Permission.PermissionType update;
    private final Permission.PermissionType delete;
    
    /**
     * Sets the definition and a separate permission for each of set, create, update and delete.
     */
    PolicyType(ConfigurationDefinition metaData, Permission.PermissionType set, Permission.PermissionType create, Permission.PermissionType update, Permission.PermissionType delete) {
        this.metaData = metaData;
        this.set = set;
        this.create = create;
        this.update = update;
        this.delete = delete;
    }
    
    /**
     * Uses one permission for all four actions.
     */
    PolicyType(ConfigurationDefinition definition, Permission.PermissionType type) {
        this(definition, type, type, type, type);
    }
    
    public final ConfigurationDefinition getMetaData() {
        return metaData;
    }
    
    public final Permission.PermissionType getSet() {
        return set;
    }
    
    public final Permission.PermissionType getCreate() {
        return create;
    }
    
    public final Permission.PermissionType getUpdate() {
        return update;
    }
    
    public final Permission.PermissionType getDelete() {
        return delete;
    }
    
    /**
     * The enum does not override toString, so this is a case-sensitive match on the constant name.
     * An unknown name gives an empty Optional instead of the exception valueOf would throw.
     */
    public static Optional<PolicyType> forName(String name){
        for (PolicyType type : values()) {
            if (type.toString().equals(name)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
