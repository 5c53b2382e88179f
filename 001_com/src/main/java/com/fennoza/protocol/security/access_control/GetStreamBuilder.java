/*
 * Picks exactly one permission for a GetStream command from the suffix of the requested stream
 * name, falling back to plain viewing.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.xml.commands.GetStream;

import java.util.Set;

public class GetStreamBuilder extends AbstractPermissionBuilder<GetStream> implements PermissionBuilder<GetStream> {

    /**
     * True only for names ending in "-ippassthru" followed by a digit from 0 to 3;
     * "cam-ippassthru4" is false, and so is null.
     */
    private boolean isSecureConnectStream(String target_stream) {
        return target_stream != null &&
               (target_stream.endsWith("-ippassthru0") ||
                target_stream.endsWith("-ippassthru1") ||
                target_stream.endsWith("-ippassthru2") ||
                target_stream.endsWith("-ippassthru3"));
    }

    @Override
    protected void addPermissions(GetStream cmd, Set<Permission.PermissionType> permissions) {
        String steamName = cmd.getStreamName();
        // The first matching suffix wins, so the order of these branches decides the outcome.
        // Examples: "cam1-hires" gives FULL_REZ, "cam1-ippassthru2" gives USE_SECURE_CONNECT, and
        // "cam1" or a null name gives VIEW_STREAM. "cam1-ippassthru2" does not end with
        // "-passthru", so it does not match that branch.
        if (cmd.getStreamName() != null && cmd.getStreamName().endsWith("-hires")) {
            permissions.add(Permission.PermissionType.FULL_REZ);
        } else if (cmd.getStreamName() != null && cmd.getStreamName().endsWith("-archive")) {
            permissions.add(Permission.PermissionType.VIEW_ARCHIVE_CONTENT);
        } else if (cmd.getStreamName() != null && cmd.getStreamName().endsWith("-passthru")) {
            permissions.add(Permission.PermissionType.PASSTHRU);
        } else if (cmd.getStreamName() != null && cmd.getStreamName().endsWith("-update")) {
            permissions.add(Permission.PermissionType.APPLY_FIRMWARE);
        } else if (isSecureConnectStream(steamName)) {
            permissions.add(Permission.PermissionType.USE_SECURE_CONNECT);
        } else {
            permissions.add(Permission.PermissionType.VIEW_STREAM);
        }
    }
}
