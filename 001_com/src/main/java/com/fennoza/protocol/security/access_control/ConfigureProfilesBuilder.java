/*
 * Requires EDIT_RECORDING_SETTINGS when any profile in a ConfigureProfiles command is named
 * exactly "DVR", case-sensitive; other profiles add nothing.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.xml.commands.ConfigureProfiles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigureProfilesBuilder implements PermissionBuilder<ConfigureProfiles> {
    @Override
    public Set<Permission.PermissionType> build(ConfigureProfiles cmd) {
        Set<Permission.PermissionType> result = new HashSet<>();

        List<ConnectionProfile> list = cmd.getProfiles();
        // The profile list must be non-null here, or iteration throws NullPointerException.
        for (ConnectionProfile c: list) {
            if ("DVR".equals(c.getName())) {
                result.add(Permission.PermissionType.EDIT_RECORDING_SETTINGS);
            }
        }

        return result;
    }
}
