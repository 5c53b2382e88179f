/*
 * Serves the external archive settings of the one encoder a request targets, as JSON. GET reads
 * the encoder's stored settings and renames their keys to client field names. If the settings are
 * absent or the stored archive type is not known to the supported-archives resource, GET returns
 * an empty object. POST either clears the archive, when the id is empty, or checks the chosen
 * archive and its serial port, validates the values through EncoderArchiveSettingsUtils and writes
 * them. Every successful POST writes in two steps: first the archive keys, then the camera profile
 * list resized for the archive.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.PortInterrogator;
import com.fennoza.server.encoders.PortUser;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.archive.ArchiveInfo;
import com.fennoza.server.webservices.rest.model.archive.EncoderArchiveSettingsInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONObject;

/**
 * Jersey creates one instance per request, so the injected fields below belong to that request's
 * encoder and principals.
 */
@RequestScoped
public class EncoderArchiveSettingsResource {
	
	@Context
	private EncoderConfigCommandExecutor m_encoderConfig;
	
	@Context
	private ControlLookup m_controlLookup;
	
	/**
	 * Maps an archive id or stored archive type to its description; both handlers look archives up
	 * only through its getArchive.
	 */
	@Context
	private EncoderSupportedArchivesResource supportedArchivesResource;
	
	/**
	 * Resolves the encoder targeted by the request; its name is the target of every updateConfig
	 * call in this class.
	 */
	@Context
	private TargetedPrincipals targetedPrincipals;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value=PermissionType.MONITOR_ENCODERS, targetType=TargetType.ENCODER)
	public Response getExternalArchiveSettings(@Context EncoderSettings encoderSettings, @Context SecurityContext securityContext) {
		JSONObject archiveSettings = new JSONObject();
		
		Optional<JSONObject> archive;
		// The assignment sits inside the condition so that getArchive is called only after
		// encoderSettings is known to be non-null.
		if (encoderSettings != null && (archive = supportedArchivesResource.getArchive(encoderSettings.getString("archive_type"))).isPresent()) {
			archiveSettings.put("archive", archive.get());
			
			// Missing keys become empty strings, so once an archive is found the client always
			// receives every field.
			if (encoderSettings.has("archive_serial_port")) {
				String portString = encoderSettings.getString("archive_serial_port");
				// For archives that do not use the serial port, we leave this blank for usability
				archiveSettings.put("archive_serial_port", portString.equals("???") ? "" : portString );
			} else {
				archiveSettings.put("archive_serial_port", "");
			}
			
			if (encoderSettings.has("archive_baud_rate")) {
				archiveSettings.put("archive_baud_rate", encoderSettings.get("archive_baud_rate"));				
			} else {
				archiveSettings.put("archive_baud_rate", "");
			}
			
			if (encoderSettings.has("archive_ip_addr")) {
				archiveSettings.put("archive_ip_addr", encoderSettings.getString("archive_ip_addr"));				
			} else {
				archiveSettings.put("archive_ip_addr", "");
			}
			
			if (encoderSettings.has("archive_username")) {
				archiveSettings.put("archive_username", encoderSettings.getString("archive_username"));
			} else {
				archiveSettings.put("archive_username", "");
			}
			
			// The password goes only to callers who may also change it.
			if (encoderSettings.has("archive_password") && securityContext.isUserInRole(PermissionType.EDIT_RECORDING_SETTINGS.name())) {
				archiveSettings.put("archive_password", encoderSettings.getString("archive_password"));
			} else {
				archiveSettings.put("archive_password", "");
			}
			
			// Stored flags are renamed for the client, e.g. "archiving" is returned as
			// archive_record_enabled.
			archiveSettings.put("archive_record_enabled", encoderSettings.getBoolean("archiving"));
			archiveSettings.put("archive_remote_playback_enabled", encoderSettings.getBoolean("archive_playback"));
			archiveSettings.put("archive_sync_clock_enabled", encoderSettings.getBoolean("sync_archive_clock"));
			archiveSettings.put("archive_enhanced_lan_integration_enabled", encoderSettings.getBoolean("use_archive_ip"));
			archiveSettings.put("archive_process_alarms_enabled", encoderSettings.getBoolean("archive_alarms"));
		}
		
		return Response.ok().entity(archiveSettings.toString()).build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value=PermissionType.EDIT_RECORDING_SETTINGS, targetType=TargetType.ENCODER)
	public Response setExternalArchiveSettings(@Context EncoderCapabilities encoderCapabilities, @Context EncoderSettings encoderSettings, @Context InternalControlSession internalControlSession, JSONObject jsonObject) {
		if (jsonObject.optString("id").equals("")) {
			EncoderSettings encoderArchiveSettings = new EncoderSettings();
			
			// The current profile list itself is handed on, and getEncoderSettingsForArchive
			// resizes that same list in place.
			encoderArchiveSettings.camera_profiles = encoderSettings.camera_profiles;
			
			// A default-constructed info object supplies the cleared values; only "archiving" is
			// forced to false here.
			EncoderArchiveSettingsInfo noArchiveInfo = new EncoderArchiveSettingsInfo();
			
			encoderArchiveSettings.put("archive_serial_port", noArchiveInfo.serial);
			encoderArchiveSettings.put("archive_type", "");
			encoderArchiveSettings.put("archive_baud_rate", noArchiveInfo.baudRate);
			encoderArchiveSettings.put("archive_ip_addr", noArchiveInfo.ipAddress);
			encoderArchiveSettings.put("archive_username", noArchiveInfo.username);
			encoderArchiveSettings.put("archive_password", noArchiveInfo.password);
			encoderArchiveSettings.put("archiving", false);
			encoderArchiveSettings.put("archive_playback", noArchiveInfo.remotePlaybackEnabled);
			encoderArchiveSettings.put("sync_archive_clock", noArchiveInfo.syncClockEnabled);
			encoderArchiveSettings.put("use_archive_ip", noArchiveInfo.enhancedLanIntegrationEnabled);
			encoderArchiveSettings.put("archive_alarms", noArchiveInfo.processAlarmsEnabled);
			
			// The archive keys are written first and the resized profiles second. If
			// getArchiveDetails finds no archive for the default manufacturer and model, the
			// profile count falls back to the encoder's video input count.
			m_encoderConfig.updateConfig(internalControlSession, targetedPrincipals.get(TargetType.ENCODER).getName(), encoderArchiveSettings);
			
			EncoderSettings inputArchiveSettingsInfo = EncoderArchiveSettingsUtils.getEncoderSettingsForArchive(noArchiveInfo, encoderArchiveSettings, encoderCapabilities);
			m_encoderConfig.updateConfig(internalControlSession, targetedPrincipals.get(TargetType.ENCODER).getName(), inputArchiveSettingsInfo);
		} else {
			// An unknown id gives an empty Optional; manufacturer and model then become "" and
			// validate decides whether that is accepted.
			Optional<JSONObject> maybeArchiveInfo = supportedArchivesResource.getArchive(jsonObject.optString("id"));
			
			// The port is checked only when the archive lists at least one interface and the
			// request names a serial_port.
			if (maybeArchiveInfo.isPresent() && maybeArchiveInfo.get().has("interface") && maybeArchiveInfo.get().optJSONArray("interface").length() > 0) {
				if (jsonObject.has("serial_port")) {
					String serialPort = jsonObject.optString("serial_port");
					if (serialPort != null) {
						// The requested serial port must be usable by the archive
						PortInterrogator portInterrogator = new PortInterrogator(encoderSettings, encoderCapabilities);
						// The request fails with 500 and nothing is written if the name does not
						// resolve to a port or that port cannot be used by the archive.
						Optional<String> maybeSerialPort = portInterrogator.getPort(serialPort);
						if (!maybeSerialPort.map(port -> portInterrogator.canUsePort(port, PortUser.PORT_USER_ARCHIVE)).orElse(Boolean.FALSE)) {
							return Response.serverError().build();
						}
					}
				}					
			}
			
			EncoderArchiveSettingsInfo archive = new EncoderArchiveSettingsInfo();
			
			archive.manufacturer = maybeArchiveInfo.map(info -> info.optString("manufacturer")).orElse("");
			archive.model = maybeArchiveInfo.map(info -> info.optString("model")).orElse("");
			archive.serial = jsonObject.optString("serial_port");
			// optInt yields 0 when baud_rate is missing; the optString and optBoolean calls
			// likewise give "" and false.
			archive.baudRate = jsonObject.optInt("baud_rate");
			archive.ipAddress = jsonObject.optString("ip_address");
			archive.username = jsonObject.optString("username");
			archive.password = jsonObject.optString("password");
			archive.recordEnabled = jsonObject.optBoolean("record_enabled");
			archive.remotePlaybackEnabled = jsonObject.optBoolean("remote_playback_enabled");
			archive.syncClockEnabled = jsonObject.optBoolean("sync_clock_enabled");
			archive.enhancedLanIntegrationEnabled = jsonObject.optBoolean("enhanced_lan_integration_enabled");
			archive.processAlarmsEnabled = jsonObject.optBoolean("process_alarms_enabled");
			
			// All validation runs before any write, so a rejected request leaves the encoder
			// unchanged.
			if (EncoderArchiveSettingsUtils.validate(archive)) {
				// validate returns false when getArchiveDetails gives null, so archiveInfo is
				// non-null from here on.
				ArchiveInfo archiveInfo = SupportedExternalArchivesUtils.getArchiveDetails(archive.manufacturer, archive.model);
				
				EncoderSettings encoderArchiveSettings = new EncoderSettings();
				
				encoderArchiveSettings.camera_profiles = encoderSettings.camera_profiles;
				
				encoderArchiveSettings.put("archive_type", SupportedExternalArchivesUtils.getArchiveType(archive.manufacturer, archive.model));
				
				// Certain systems use embedded archive systems that only have a LAN interface
				// We set the serial port value to a "magic" value to retain the ability to require 
				// that the serial port is set on RS232 devices
				if (SupportedExternalArchivesUtils.isArchiveIPOnly(archive.manufacturer, archive.model)) {
					encoderArchiveSettings.put("archive_serial_port", "???");
				} else {
					encoderArchiveSettings.put("archive_serial_port", archive.serial);
				}
				
				encoderArchiveSettings.put("archive_baud_rate", archive.baudRate);
				encoderArchiveSettings.put("archive_ip_addr", archive.ipAddress);
				
				// Login credentials do not have to be retained if the archive does not support logging in
				if (archiveInfo.canLogin) {
					encoderArchiveSettings.put("archive_username", archive.username);
					encoderArchiveSettings.put("archive_password", archive.password);
				}
				
				// Some archives cannot have recording toggled on/off
				if (archiveInfo.canToggleRecord) {
					encoderArchiveSettings.put("archiving", archive.recordEnabled);
				}
				
				encoderArchiveSettings.put("archive_playback", archive.remotePlaybackEnabled);
				
				// Some archives do not have a settable clock
				if (archiveInfo.canSyncClock) {
					encoderArchiveSettings.put("sync_archive_clock", archive.syncClockEnabled);
				}
					
				// For IP-only archives the request's enhanced_lan_integration_enabled value is
				// ignored.
				if (SupportedExternalArchivesUtils.isArchiveIPOnly(archive.manufacturer, archive.model)) {
					// IP-only archives always use the archive IP address
					encoderArchiveSettings.put("use_archive_ip",  true);
				} else {
					encoderArchiveSettings.put("use_archive_ip", archive.enhancedLanIntegrationEnabled);
				}
				
				// Some archives do not send pass-through alarms
				if (archiveInfo.hasPassThruAlarms) {
					encoderArchiveSettings.put("archive_alarms", archive.processAlarmsEnabled);					
				}
				
				// For a video switcher the switcher type copies the archive type just stored; any
				// other archive sets it to "OFF".
				if (SupportedExternalArchivesUtils.isArchiveVideoSwitcher(archive.manufacturer, archive.model)) {
					encoderArchiveSettings.put("video_switcher_type", encoderArchiveSettings.getString("archive_type"));
				} else {
					encoderArchiveSettings.put("video_switcher_type", "OFF");
				}
				
				// Same two-step write as the clearing branch: archive keys first, then the profile
				// list resized for this archive.
				m_encoderConfig.updateConfig(internalControlSession,targetedPrincipals.get(TargetType.ENCODER).getName(), encoderArchiveSettings);
				
				EncoderSettings inputArchiveSettingsInfo = EncoderArchiveSettingsUtils.getEncoderSettingsForArchive(archive, encoderArchiveSettings, encoderCapabilities);
				m_encoderConfig.updateConfig(internalControlSession, targetedPrincipals.get(TargetType.ENCODER).getName(), inputArchiveSettingsInfo);
			} else {
				return Response.serverError().build();
			}
		}
		
		return Response.ok().build();
	}
	
	/**
	 * Sub-resource locator: any single path segment below this resource is handled by a
	 * RecordingControlResource that Jersey builds.
	 */
	@Path("/{action}")
	public Class<RecordingControlResource> encoderSettings() {
		return RecordingControlResource.class;
	}
}
