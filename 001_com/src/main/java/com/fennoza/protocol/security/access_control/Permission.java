/*
 * Defines the permission vocabulary as the PermissionType enum. Each constant carries a tag equal
 * to its name, an optional principal-type scope and a hidden flag. When the class loads, a
 * tag-to-constant map is built and any tag longer than 60 characters is rejected. The static
 * permissions helper packs several constants into a set.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class Permission {

    /**
     * Repeated arguments collapse into one element; no arguments give an empty set.
     */
    public static Set<PermissionType> permissions(PermissionType...permissions) {
        return Arrays.asList(permissions).stream().collect(Collectors.toSet());
    }

    /**
     * Tags are the constant names, so renaming a constant changes its tag, and stored tag strings
     * will then no longer resolve through getByTag.
     */
    public enum PermissionType {

        SYSTEM_ALERTS,

        MONITOR_DOMAIN,
        MONITOR_ENCODERS,
        MONITOR_USERS,
        MONITOR_GROUPS,

        VIEW_STREAM,
        FULL_REZ,
        LOCALLY_RECORD_STREAM,

        VIEW_ARCHIVE_CONTENT,
        ARCHIVE_BOOKMARK,
        START_STOP_ARCHIVING,
        ARCHIVE_DOWNLOAD,
        ARCHIVE_UPLOAD,
        SET_ARCHIVE_KEY,
        GET_ARCHIVE_KEY,

        SWITCH_VIDEO_INPUT,

        USE_PTZ,
        USE_VIRTUAL_PTZ,

        PTZ_GOTO_PRESET,
        PTZ_SET_PRESET,

        MODIFY_COLOUR_CONTROLS,
        MODIFY_AUDIO_PARAMETERS,
        MODIFY_STREAMING_BANDWIDTH,
        EDIT_PTZ_SETTINGS,
        MODIFY_LOCATION,
        EDIT_GPS_SETTINGS,
        EDIT_ENCODER_SLEEP_STATE,
        EDIT_LOCAL_WIFI_SETTINGS,
        ENABLE_LOCAL_WIFI_AP,
        EDIT_AOI_SETTINGS,
        MANAGE_ALARM_RULES,
        EDIT_SECURE_CONNECT,
        USE_SECURE_CONNECT,
        TOGGLE_RELAY,

        BACKUP_DATABASE,
        RESTORE_DATABASE,
        MANAGE_RECORDING_STORAGE,
        EDIT_RECORDING_SETTINGS,

        EDIT_CHANNEL_CAPACITY,

        EDIT_ANALYTICS,
        RECEIVE_ANALYTICS_DATA,

        CREATE_USER,
        DELETE_USER,
        EDIT_USER,
        EDIT_USER_ROLE,

        EDIT_CONNECTION_PROFILES,
        MODIFY_VIDEO_PARAMETERS,
        EDIT_PASSTHRU_SETTINGS,
        PASSTHRU,
        EDIT_ALARM_SETTINGS,
        EDIT_POWER_SETTINGS,

        UPLOAD_FIRMWARE,
        DELETE_FIRMWARE,
        APPLY_FIRMWARE,

        CREATE_ENCODER,
        DELETE_ENCODER,
        EDIT_ENCODER,
        REBOOT_ENCODER,

        CREATE_GROUP,
        DELETE_GROUP,
        EDIT_GROUP,

        ASSIGN_ENCODER_LICENCE,

        CREATE_DOMAIN,
        EDIT_DOMAIN,
        /**
         * DELETE_DOMAIN is the only constant scoped to a principal type, here System.
         */
        DELETE_DOMAIN(PrincipalType.System),
        IMPORT_DOMAIN,

        MANAGE_CLUSTER,
        MANAGE_LOGGING,

        CREATE_ROLE,
        DELETE_ROLE,
        EDIT_ROLE,

        EDIT_SERVER_SETTINGS,

        MANAGE_ENCRYPTION_KEYS,

        MANAGE_SSL, // Can a user view/upload/delete SSL certs

        /**
         * MANAGE_FIPS_MODE is the only constant flagged hidden; isHiddenCheck selects it.
         */
        MANAGE_FIPS_MODE(true), // Can a user enable/disable FIPS streaming mode

        MANAGE_CLIENT_SECURITY_POLICY,

        MANAGE_CLIENT_PASSWORD_POLICY,

        MANAGE_ENCODER_PASSWORD_POLICY,

        MANAGE_FIRMWARE_APPLICATION_POLICY,

        MANAGE_ENCODER_DEEP_SLEEP_POLICY,

        MANAGE_WEBUI_USER_POLICY,

        MANAGE_RECORDING_PROFILES,

        MANAGE_PREFERRED_SERVERS_POLICY,
        MANAGE_MAINTENANCE_RULES,
        MONITOR_MAINTENANCE_RULES,
        DATABASE_EXPORT,
        TMS,
        MANAGE_TMS,
        MONITOR_TMS,
        /**
         * Delete a recording file
         */
        DELETE_RECORDINGS,
        MONITOR_METRICS,
        MANAGE_SCHEDULED_ACTIONS,
        MANAGE_CUSTOM_PTZ_PROTOCOLS,
        MANAGE_TFA,
        MANAGE_EXTERNAL_APPLICATION,
        MANAGE_STREAMS,

        MANAGE_AUTOMATED_ACCOUNT_MANAGEMENT;

        /**
         * Null means the permission is not limited to any principal type.
         */
        private final PrincipalType principalTypeScope;

        private final boolean hidden;

        /**
         * Enum constructors cannot touch static fields, so the map is filled in the static block,
         * which runs after all constants exist.
         */
        private static final Map<String, PermissionType> byTag = new HashMap<>();
        static {
            for (PermissionType pt: values()) {
                String tag = pt.getTag();
                // A tag over 60 characters throws during class initialisation, which makes the
                // whole enum unusable; the longest current name is 35 characters.
                if (tag.length() > 60) {
                    throw new IllegalArgumentException("Permission tag too log: "+pt.getTag());
                }
                byTag.put(pt.getTag(), pt);
            }
        }

        PermissionType() {
            // Constructors chain to the two-argument form, so the defaults are no scope and not
            // hidden.
            this(null, false);
        }

        PermissionType(PrincipalType principalTypes) {
            this(principalTypes, false);
        }


        PermissionType(boolean hide) {
            this(null, hide);
        }

        PermissionType(PrincipalType principalTypes, boolean hide) {
            this.principalTypeScope = principalTypes;
            this.hidden = hide;
        }

        /**
         * Lets callers filter streams or collections of permission types by the hidden flag.
         */
        public static Predicate<PermissionType> isHiddenCheck() {
            return PermissionType::isHidden;
        }

        /**
         * Enum toString is not overridden here, so it returns the constant's declared name.
         */
        public String getTag() {
            return this.toString();
        }

        /**
         * An unknown tag, or null, gives an empty Optional rather than an exception.
         */
        public static Optional<PermissionType> getByTag(String tag) {
            return Optional.ofNullable(byTag.get(tag));
        }

        public PrincipalType getPrincipalTypeScope() {
            return principalTypeScope;
        }

        public boolean isPrincipalTypeScoped() {
            return principalTypeScope != null;
        }

        public boolean isHidden() {
            return hidden;
        }
    }
}
