/*
 * Maps each kind of encoder configuration to the definition that describes its fields and the
 * permission needed to manage it. The validator reads the definition through getMetaData to check
 * a configuration. The type-info bean copies both values and uses the one permission for set,
 * create, update and delete.
 */
package com.fennoza.server.configuration.encoder.central;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.encoder.central.definitions.AlarmArmingExceptionListConfigurationDefinition;
import com.fennoza.server.configuration.encoder.central.definitions.AlarmArmingScheduleConfigurationDefinition;
import com.fennoza.server.configuration.encoder.central.definitions.CustomPtzConfigurationDefinition;

public enum EncoderConfigurationType {

    CUSTOM_PTZ(new CustomPtzConfigurationDefinition(), PermissionType.MANAGE_CUSTOM_PTZ_PROTOCOLS),
    ALARM_ARMING_SCHEDULE(new AlarmArmingScheduleConfigurationDefinition(), PermissionType.MANAGE_ALARM_RULES),
    /**
     * Two constants share MANAGE_ALARM_RULES, so a check on the permission alone cannot tell the
     * schedule type from the exception-list type.
     */
    ALARM_ARMING_EXCEPTION_LIST(new AlarmArmingExceptionListConfigurationDefinition(), PermissionType.MANAGE_ALARM_RULES);

    /**
     * Each constant builds its own definition instance once, when the enum loads, and every caller
     * of getMetaData receives that same instance.
     */
    private final ConfigurationDefinition metaData;
    private final PermissionType permission;

    private EncoderConfigurationType(ConfigurationDefinition metaData, PermissionType permission) {
        this.metaData = metaData;
        this.permission = permission;
    }

    public final ConfigurationDefinition getMetaData() {
        return metaData;
    }

    public final PermissionType getPermission() {
        return permission;
    }

}
