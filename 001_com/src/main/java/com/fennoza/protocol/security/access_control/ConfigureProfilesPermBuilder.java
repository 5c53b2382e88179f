/*
 * Derives permissions for a ConfigureProfiles command one profile at a time. A profile named
 * exactly "DVR" needs only EDIT_RECORDING_SETTINGS whatever its other fields hold. Any other
 * profile adds one permission for each field it supplies, where a field counts as supplied when it
 * is non-null or differs from the -200 marker. A null profile list gives an empty set.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.xml.commands.ConfigureProfiles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigureProfilesPermBuilder implements PermissionBuilder<ConfigureProfiles> {
    @Override
    public Set<Permission.PermissionType> build(ConfigureProfiles cmd) {
        Set<Permission.PermissionType> result = new HashSet<>();

        List<ConnectionProfile> cpl = cmd.getProfiles();
        if (cpl != null) {
            for (ConnectionProfile cp : cpl) {
                // Calling equals on the literal makes a null profile name simply fall to the else
                // branch.
                if ("DVR".equals(cp.getName())) {
                    result.add(Permission.PermissionType.EDIT_RECORDING_SETTINGS);
                } else {
                    // -200 marks a field that was not set
                    if (cp.audio_codec != null) {
                        // audio_codec is an object field, so presence is a null check rather than
                        // the -200 marker.
                        result.add(Permission.PermissionType.MODIFY_AUDIO_PARAMETERS);
                    }
                    // Both bandwidth bounds map to the same permission and the set keeps one copy.
                    // A profile with min_bandwidth and dims set yields
                    // {MODIFY_STREAMING_BANDWIDTH, MODIFY_VIDEO_PARAMETERS}.
                    if (cp.min_bandwidth != -200) {
                        result.add(Permission.PermissionType.MODIFY_STREAMING_BANDWIDTH);
                    }
                    if (cp.max_bandwidth != -200) {
                        result.add(Permission.PermissionType.MODIFY_STREAMING_BANDWIDTH);
                    }
                    if (cp.frame_step != -200) {
                        result.add(Permission.PermissionType.MODIFY_VIDEO_PARAMETERS);
                    }
                    if (cp.dims != -200) {
                        result.add(Permission.PermissionType.MODIFY_VIDEO_PARAMETERS);
                    }
                    if (cp.channel_bandwidth != -200) {
                        result.add(Permission.PermissionType.EDIT_CHANNEL_CAPACITY);
                    }
                }
            }
        }

        return result;

    }
}
