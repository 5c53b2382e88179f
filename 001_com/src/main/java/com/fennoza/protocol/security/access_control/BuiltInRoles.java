/*
 * Defines the fixed set of built-in roles, each with a display name, a fixed UUID and the
 * permission types granted to it. The UUIDs act as the lookup keys. getAsUUIDList collects them,
 * isBuiltIn and isHidden test a given UUID against them, and getRole turns a constant into a Role
 * that carries only the name and UUID. Each permission list arrives through the varargs
 * constructor as an array. ADMINISTRATOR is built from every PermissionType constant rather than a
 * hand-written list.
 */
package com.fennoza.protocol.security.access_control;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Permissions that are pre-canned for the built in roles. Each role has a name,
 * a UUID and the permissions set for it below.
 */
public enum BuiltInRoles {

	/**
	 * getEnumConstants returns every PermissionType in declaration order, so a permission type
	 * added later is granted to this role without editing it.
	 */
	ADMINISTRATOR("Administrator", UUID.fromString("33dfc274-bb09-41f8-8782-772683e50701"),
			PermissionType.class.getEnumConstants()),

	/**
	 * Each role's permissions are an explicit list. A new PermissionType reaches this role only if
	 * it is added here.
	 */
	DOMAIN_ADMINISTRATOR("Domain Administrator", UUID.fromString("ecd41119-eccd-4297-b446-e4d3b0bf8caf"),
			PermissionType.EDIT_USER, PermissionType.EDIT_USER_ROLE,
			PermissionType.EDIT_GROUP, PermissionType.EDIT_AOI_SETTINGS,
			PermissionType.START_STOP_ARCHIVING, PermissionType.CREATE_USER,
			PermissionType.APPLY_FIRMWARE, PermissionType.CREATE_GROUP,
			PermissionType.ARCHIVE_BOOKMARK, PermissionType.EDIT_CHANNEL_CAPACITY,
			PermissionType.EDIT_ALARM_SETTINGS, PermissionType.LOCALLY_RECORD_STREAM,
			PermissionType.EDIT_RECORDING_SETTINGS, PermissionType.MODIFY_COLOUR_CONTROLS,
			PermissionType.MODIFY_STREAMING_BANDWIDTH, PermissionType.MANAGE_ALARM_RULES,
			PermissionType.MANAGE_SCHEDULED_ACTIONS, PermissionType.EDIT_PTZ_SETTINGS,
			PermissionType.MODIFY_VIDEO_PARAMETERS, PermissionType.FULL_REZ,
			PermissionType.DELETE_GROUP, PermissionType.MODIFY_LOCATION,
			PermissionType.USE_VIRTUAL_PTZ, PermissionType.EDIT_GPS_SETTINGS,
			PermissionType.EDIT_ENCODER, PermissionType.REBOOT_ENCODER,
			PermissionType.DELETE_ENCODER, PermissionType.EDIT_CONNECTION_PROFILES,
			PermissionType.SWITCH_VIDEO_INPUT, PermissionType.EDIT_POWER_SETTINGS,
			PermissionType.PTZ_SET_PRESET, PermissionType.EDIT_ANALYTICS,
			PermissionType.DELETE_USER, PermissionType.ASSIGN_ENCODER_LICENCE,
			PermissionType.USE_PTZ, PermissionType.PTZ_GOTO_PRESET,
			PermissionType.ARCHIVE_DOWNLOAD, PermissionType.VIEW_ARCHIVE_CONTENT,
			PermissionType.EDIT_PASSTHRU_SETTINGS, PermissionType.MANAGE_RECORDING_STORAGE,
			PermissionType.EDIT_ENCODER_SLEEP_STATE, PermissionType.USE_SECURE_CONNECT,
			PermissionType.EDIT_SECURE_CONNECT, PermissionType.PASSTHRU,
			PermissionType.TOGGLE_RELAY, PermissionType.CREATE_ENCODER,
			PermissionType.EDIT_LOCAL_WIFI_SETTINGS, PermissionType.ENABLE_LOCAL_WIFI_AP,
			PermissionType.MODIFY_AUDIO_PARAMETERS, PermissionType.VIEW_STREAM,
			PermissionType.MONITOR_DOMAIN, PermissionType.MONITOR_GROUPS,
			PermissionType.MONITOR_ENCODERS, PermissionType.MONITOR_USERS,
			PermissionType.MANAGE_MAINTENANCE_RULES, PermissionType.MANAGE_EXTERNAL_APPLICATION,
			PermissionType.MANAGE_TFA, PermissionType.MANAGE_STREAMS,
			PermissionType.MANAGE_CLIENT_PASSWORD_POLICY, PermissionType.MANAGE_CLIENT_SECURITY_POLICY,
			PermissionType.MANAGE_WEBUI_USER_POLICY, PermissionType.MANAGE_ENCODER_PASSWORD_POLICY,
			PermissionType.MANAGE_ENCODER_DEEP_SLEEP_POLICY, PermissionType.MANAGE_PREFERRED_SERVERS_POLICY,
			PermissionType.SYSTEM_ALERTS),

	/**
	 * Holds a subset of the domain administrator's encoder and stream permissions, without the
	 * user, group and policy permissions.
	 */
	ENCODER_ADMINISTRATOR("Encoder Administrator", UUID.fromString("9f47a97b-c5e6-43dd-8136-90dd30f33010"),
			PermissionType.EDIT_AOI_SETTINGS, PermissionType.START_STOP_ARCHIVING,
			PermissionType.APPLY_FIRMWARE, PermissionType.ARCHIVE_BOOKMARK,
			PermissionType.EDIT_CHANNEL_CAPACITY, PermissionType.EDIT_ALARM_SETTINGS,
			PermissionType.EDIT_RECORDING_SETTINGS, PermissionType.LOCALLY_RECORD_STREAM,
			PermissionType.MODIFY_COLOUR_CONTROLS, PermissionType.MANAGE_ALARM_RULES,
			PermissionType.MANAGE_SCHEDULED_ACTIONS, PermissionType.MODIFY_STREAMING_BANDWIDTH,
			PermissionType.EDIT_PTZ_SETTINGS, PermissionType.MODIFY_VIDEO_PARAMETERS,
			PermissionType.FULL_REZ, PermissionType.USE_VIRTUAL_PTZ,
			PermissionType.MODIFY_LOCATION, PermissionType.EDIT_GPS_SETTINGS,
			PermissionType.REBOOT_ENCODER, PermissionType.EDIT_CONNECTION_PROFILES,
			PermissionType.SWITCH_VIDEO_INPUT, PermissionType.EDIT_POWER_SETTINGS,
			PermissionType.PTZ_SET_PRESET, PermissionType.EDIT_ANALYTICS,
			PermissionType.USE_PTZ, PermissionType.PTZ_GOTO_PRESET,
			PermissionType.ARCHIVE_DOWNLOAD, PermissionType.VIEW_ARCHIVE_CONTENT,
			PermissionType.EDIT_ENCODER_SLEEP_STATE, PermissionType.MANAGE_RECORDING_STORAGE,
			PermissionType.EDIT_PASSTHRU_SETTINGS, PermissionType.USE_SECURE_CONNECT,
			PermissionType.EDIT_SECURE_CONNECT, PermissionType.PASSTHRU,
			PermissionType.TOGGLE_RELAY, PermissionType.EDIT_LOCAL_WIFI_SETTINGS,
			PermissionType.ENABLE_LOCAL_WIFI_AP, PermissionType.VIEW_STREAM,
			PermissionType.MODIFY_AUDIO_PARAMETERS, PermissionType.MONITOR_ENCODERS,
			PermissionType.MANAGE_STREAMS),

		/**
		 * Limited to viewing streams and camera control: the monitor, view and PTZ permissions.
		 */
		VIEWER("Viewer", UUID.fromString("736c3093-380e-4a43-b981-a55ad312436c"),PermissionType.MONITOR_ENCODERS,PermissionType.VIEW_STREAM,
				PermissionType.USE_PTZ,PermissionType.PTZ_GOTO_PRESET,PermissionType.USE_VIRTUAL_PTZ),
		
				/**
				 * MEMBER, DOMAIN_MEMBER and TMS are the three roles that isHidden reports as
				 * hidden.
				 */
				MEMBER("Member", UUID.fromString("efbfb6bf-9eb1-4d05-8902-98dea50fa666"), PermissionType.MONITOR_DOMAIN, PermissionType.MONITOR_GROUPS,
								PermissionType.MONITOR_ENCODERS, PermissionType.MONITOR_USERS,
								PermissionType.MONITOR_MAINTENANCE_RULES),

				DOMAIN_MEMBER("Domain Member", UUID.fromString("13c7dd49-6418-4a20-b1ab-646f779e20a7"), PermissionType.MONITOR_DOMAIN, PermissionType.MONITOR_GROUPS,
								PermissionType.MONITOR_USERS, PermissionType.MONITOR_MAINTENANCE_RULES,
								PermissionType.MONITOR_TMS),

				/**
				 * A single permission that shares its name with the role.
				 */
				TMS("TMS", UUID.fromString("c1f0a0d4-654b-485a-920c-55ab6983aebe"), PermissionType.TMS);

	/**
	 * Set once by the constructor. The getters below return these fields directly.
	 */
	private String m_role_name = null;
	private UUID m_uuid = null;
	private PermissionType[] m_permissions = null;
	
	/**
	 * The varargs form lets each constant list its permissions inline. Java packs them into the
	 * array stored in m_permissions.
	 */
	BuiltInRoles(String name, UUID uuid, PermissionType...permissions) {
		m_role_name = name;
		m_uuid = uuid;
		m_permissions = permissions;
	}
	
	public String getName() {
		return m_role_name;
	}
	
	public PermissionType [] getPermissions() {
		return m_permissions;
	}

	/**
	 * Gets a list of UUID values that represent built in roles.
	 */
	public static Set<UUID> getAsUUIDList() {

		// Builds a new HashSet on each call, so iteration order is not the declaration order. With
		// the seven distinct UUIDs above, the set holds seven entries.
		final Set<UUID> result = new HashSet<UUID>();
		final BuiltInRoles [] values = BuiltInRoles.class.getEnumConstants();
		for (BuiltInRoles b: values) {
			result.add(b.getUUID());
		}
		return result;
		
	}
	
	public UUID getUUID() {
		return m_uuid;
	}
	
	/**
	 * Scans the constants linearly and stops at the first match. A null uuid throws
	 * NullPointerException, because equals is called on it.
	 */
	public static boolean isBuiltIn(UUID uuid) {
		final BuiltInRoles [] values = BuiltInRoles.class.getEnumConstants();
		for (BuiltInRoles b: values) {
			// UUID.equals compares by value, so a UUID parsed separately from the same text still
			// matches.
			if (uuid.equals(b.getUUID())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a new Role on each call from the name and UUID only. The permission array is not
	 * passed in.
	 */
	public Role getRole() {
		return new Role(getName(), getUUID());
	}

	/**
	 * Returns true if a particular built in role is hidden.
	 * It is passed the UUID for the role.
	 * @param uuid The UUID to examine.
	 * @return True if the role is to be hidden.
	 */
	public static boolean isHidden(UUID uuid) {
		// Like isBuiltIn, this requires a non-null uuid. The other four built-in roles, and any
		// UUID that is not built in, return false.
		return uuid.equals(MEMBER.getUUID()) || uuid.equals(DOMAIN_MEMBER.getUUID()) || uuid.equals(TMS.getUUID());
	}
	
}
