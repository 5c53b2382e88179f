/*
 * Describes an encoder configuration type by its name, its field definition and the permission for
 * each of set, create, update and delete. The converting constructor fills all four from the
 * type's single permission, so for ALARM_ARMING_SCHEDULE each one is MANAGE_ALARM_RULES. The
 * no-argument constructor and the setters let a deserializer or a caller fill or override the
 * values one by one.
 */
package com.fennoza.server.configuration.encoder.central.beans;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationType;

public class EncoderConfigurationTypeInfo {

    private String name;
    private ConfigurationDefinition definition;
    private PermissionType set;
    private PermissionType create;
    private PermissionType update;
    private PermissionType delete;

    public EncoderConfigurationTypeInfo() {
    }

    public EncoderConfigurationTypeInfo(EncoderConfigurationType configurationType) {
        // The enum does not override toString, so name is the declared constant name, such as
        // CUSTOM_PTZ, the same label validateForType uses in its errors.
        this.name = configurationType.toString();
        // definition points to the enum's own instance rather than a copy.
        this.definition = configurationType.getMetaData();
        this.set = configurationType.getPermission();
        this.create =configurationType.getPermission();
        this.update = configurationType.getPermission();
        this.delete = configurationType.getPermission();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConfigurationDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ConfigurationDefinition definition) {
        this.definition = definition;
    }

    public PermissionType getSet() {
        return set;
    }

    public void setSet(PermissionType set) {
        this.set = set;
    }

    public PermissionType getCreate() {
        return create;
    }

    public void setCreate(PermissionType create) {
        this.create = create;
    }

    public PermissionType getUpdate() {
        return update;
    }

    public void setUpdate(PermissionType update) {
        this.update = update;
    }

    public PermissionType getDelete() {
        return delete;
    }

    public void setDelete(PermissionType delete) {
        this.delete = delete;
    }
}
