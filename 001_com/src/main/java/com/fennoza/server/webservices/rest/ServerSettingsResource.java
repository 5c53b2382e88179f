/*
 * Reads and updates server-wide settings. GET merges values from the settings store, the
 * `Configuration` properties, the logger and the FIPS build flag into one JSON object. PUT applies
 * only the keys present in the body, after a range check that runs before anything is written.
 * Some keys trigger side effects: a cluster status broadcast, a web server SSL restart or a
 * logging reconfiguration. The log-rotation, syslog and audit-log-rotation sub-paths need
 * MANAGE_LOGGING; each setter stores the config and then tells the other cluster nodes through a
 * flag message.
 */
package com.fennoza.server.webservices.rest;

import ch.qos.logback.classic.Level;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.FeaturesService;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.security.FipsModuleLoader;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.logger.model.beans.LogRotationConfig;
import com.fennoza.utils.logger.model.beans.SyslogConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONException;
import org.json.JSONObject;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import java.io.IOException;

@RequestScoped
public class ServerSettingsResource {

	@Context
	JwtClaims claims;

	@Context
	AppDataManager appDataManager;

	@Context
	SecurityContext mSecurityContext;

	@Context
	AccessControlProvider accessControlProvider;

	@Context
	NetworkServer mNetworkServer;

	@Context
	PrincipalManagementProvider pmp;

	@Context
	private ClusterServer clusterServer;

	/**
	 * This injected DAO handles experimental features, web UI address and port, HSTS, object
	 * store, launch URL and the logging configs. The remaining settings go through
	 * `appDataManager.getServerSettingsDB()`.
	 */
	@Context
	private ServerSettingDAO serverSettingDAO;

	@Context
	private FeaturesService featuresService;

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(
			value = PermissionType.EDIT_SERVER_SETTINGS,
			targetType = TargetType.SYSTEM
	)
	public Response set(@Context JwtClaims claims, JSONObject json) throws IOException {
		ServerSettingDAO serverSettingsDB = appDataManager.getServerSettingsDB();
		try {
			// Validation runs first, so an out-of-range deep sleep value rejects the whole request
			// before any setting is stored. Failures raised further down leave the earlier keys in
			// this sequence already saved.
			validate(json);

			// A present key with a non-integer value makes `getInt` throw `JSONException`, which
			// the outer catch turns into a bare 500.
			if (json.has("principal_name_minimum_length")) {
				serverSettingsDB.setPrincipalNameMinimumLength(json.getInt("principal_name_minimum_length"));
			}
			if (json.has("account_inactivity_limit")) {
				serverSettingsDB.setAccountInactivityLimit(json.getInt("account_inactivity_limit"));
			}
			if (json.has("account_maintenance_interval")) {
				serverSettingsDB.setAccountMaintenanceInterval(json.getInt("account_maintenance_interval"));
			}
			if (json.has("account_inactivity_check_start_time")){
				serverSettingsDB.setAccountInactivityCheckStartTime(json.optString("account_inactivity_check_start_time"));
			}
			if (json.has("tms_disk_space_error_threshold")){
				serverSettingsDB.setTmsDiskSpaceErrorThreshold(json.getInt("tms_disk_space_error_threshold"));
			}
			if (json.has("tms_disk_space_warn_threshold")){
				serverSettingsDB.setTmsDiskSpaceWarnThreshold(json.getInt("tms_disk_space_warn_threshold"));
			}
			if (json.has("tms_disk_space_threshold_increment")){
				serverSettingsDB.setTmsDiskSpaceThresholdIncrement(json.getInt("tms_disk_space_threshold_increment"));
			}
			if (json.has("deep_sleep_default_poll_secs")){
				serverSettingsDB.setDeepSleepDefaultPollSecs(json.getInt("deep_sleep_default_poll_secs"));
			}
			// Both event retention keys go into a single cluster message with
			// "new_cluster_settings" set. Example: {"events_db_days_record": 30} broadcasts
			// {"EVENTS_DB_DAYS_RECORD":30,"new_cluster_settings":true}.
			if (json.has("events_db_days_record") || json.has("events_db_days_record_batch")) {
				JSONObject message = new JSONObject();
				if(json.has("events_db_days_record")) {
					int eventsDaysRecord = json.getInt("events_db_days_record");
					serverSettingsDB.setEventsDaysToRecord(eventsDaysRecord);
					message.put("EVENTS_DB_DAYS_RECORD", eventsDaysRecord);
				}
				if(json.has("events_db_days_record_batch")) {
					int eventsDaysRecord = json.getInt("events_db_days_record_batch");
					serverSettingsDB.setEventsDaysToRecordBatch(eventsDaysRecord);
					message.put("EVENTS_DB_DAYS_RECORD_BATCH", eventsDaysRecord);
				}
				message.put("new_cluster_settings", true);
				clusterServer.sendClusterStatusUpdate(message);
			}
			if (json.has("experimental_features_enabled")){
				serverSettingDAO.setEnabledExperimentalFeatures(json.getBoolean("experimental_features_enabled"));
			}
			if (json.has("log_transactions")) {
				boolean logTransactions = json.getBoolean("log_transactions");
				// Stored as the string form of the boolean and persisted immediately, so it is
				// written to the configuration store even if a later key fails.
				Configuration.setProperty("log_transactions", Boolean.toString(logTransactions));
				Configuration.persist();
				// if enabled and a log directory is configured but missing, create it
				if (logTransactions) {
					String logDir = Configuration.getProperty("transactions_log_dir");
					// Nothing is created when the directory property is blank. `File.mkdir`
					// creates only the last path element, not missing parents.
					if(!StringUtils.isBlank(logDir)) {
						File logDirFile = new File(logDir);
						if(!logDirFile.exists()) {
							logDirFile.mkdir();
						}
					}
				}
			}

			if (json.has("ignite_logging_enabled")) {
				Configuration.setProperty("ignite_logging_enabled", Boolean.toString(json.getBoolean("ignite_logging_enabled")));
				Configuration.persist();
				// Logging is reconfigured after the property is set and persisted.
				Bootstrap.configureIgniteLogging();
			}

			if (json.has("test_mode")){
				Configuration.setProperty("test_mode", Boolean.toString(json.getBoolean("test_mode")));
				Configuration.persist();
			}

			if (json.has("system_log_level")) {
				// Logback's `Level.toLevel(String)` falls back to DEBUG for an unrecognised name.
				// Ignite logging is then reconfigured after the system level changes.
				Slf4jLoggerManager.setSystemLogLevel(Level.toLevel(json.getString("system_log_level")));
				Bootstrap.configureIgniteLogging();
			}

			if (json.has("web_ui_address")){
				serverSettingDAO.setWebUiAddress(json.getString("web_ui_address"));
			}

			if (json.has("web_ui_port")){
				serverSettingDAO.setWebUiPort(json.getInt("web_ui_port"));
			}

			if (json.has("hsts_headers_enabled")){
				boolean enabled = json.getBoolean("hsts_headers_enabled");
				serverSettingDAO.setHstsHeadersEnabled(enabled);
				// The flag is stored first and then the web server's SSL side is restarted with
				// the new value.
				mNetworkServer.restartWebServerSSL(enabled);
			}

			if (json.has("object_store_settings")) {
				serverSettingDAO.setObjectStoreSettings(json.getJSONObject("object_store_settings"));
			}

			if (json.has("launch_url")) {
				try {
					URL url = new URL(json.getString("launch_url"));
					if (url.getQuery() != null) {
						throw RestErrorException.build(BAD_REQUEST, "invalid_url", Collections.singleton("query_string_not_allowed"));
					}
					serverSettingDAO.setLaunchUrl(url.toString());
				} catch (MalformedURLException e) {
					throw RestErrorException.build(BAD_REQUEST, "invalid_url", Collections.singleton("parse_exception"), e);
				}
			}

			return Response.accepted().build();
		} catch (JSONException | SQLException e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Accepts deep_sleep_default_poll_secs only from 60 (one minute) to 86400 (one day) seconds,
	 * both ends included. Example: 30 or 90000 gives deep_sleep_outside_range, while 3600 passes.
	 */
	private void validate(JSONObject json) {
		if (json.has("deep_sleep_default_poll_secs")){
			int value = json.getInt("deep_sleep_default_poll_secs");
			boolean outOfRange = value < MINUTES.toSeconds(1) || value > DAYS.toSeconds(1);
			if(outOfRange){
				throw RestErrorException.build(BAD_REQUEST, "deep_sleep_outside_range");
			}
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject get() {
		ServerSettingDAO serverSettingsDB = appDataManager.getServerSettingsDB();
		JSONObject resp = new JSONObject();
		try {
			resp.put("principal_name_minimum_length", serverSettingsDB.getPrincipalNameMinimumLength());
			resp.put("account_inactivity_limit", serverSettingsDB.getAccountInactivityLimit());
			resp.put("account_maintenance_interval", serverSettingsDB.getAccountMaintenanceInterval());
			resp.put("account_inactivity_check_start_time", serverSettingsDB.getAccountInactivityCheckStartTime());
			resp.put("tms_disk_space_error_threshold", serverSettingsDB.getTmsDiskSpaceErrorThreshold());
			resp.put("tms_disk_space_warn_threshold", serverSettingsDB.getTmsDiskSpaceWarnThreshold());
			resp.put("tms_disk_space_threshold_increment", serverSettingsDB.getTmsDiskSpaceThresholdIncrement());
			// Reports whether this build is a FIPS build, not any stored setting.
			resp.put("fips_supported", FipsModuleLoader.isFipsBuild());
			resp.put("events_db_days_record", serverSettingsDB.getEventsDaysToRecord());
			resp.put("events_db_days_record_batch", serverSettingsDB.getEventsDaysToRecordBatch());
			// Returned as the raw property string, not parsed into a boolean.
			resp.put("log_transactions", Configuration.getProperty("log_transactions"));
			resp.put("system_log_level", Slf4jLoggerManager.getSystemLogLevel().toString());
			resp.put("experimental_features_enabled", serverSettingsDB.getExperimentalFeaturesEnabled());
			// Optional fields are left out rather than sent empty: a blank web UI address, a port
			// of 0 and an absent launch URL are all omitted.
			if (StringUtils.isNotBlank(serverSettingsDB.getWebUiAddress())){
				resp.put("web_ui_address", serverSettingsDB.getWebUiAddress());
			}
			if (serverSettingsDB.getWebUiPort() != 0){
				resp.put("web_ui_port", serverSettingsDB.getWebUiPort());
			}
			// test_mode appears only when true; when off the key is absent, never false.
			if (Boolean.parseBoolean(Configuration.getProperty("test_mode"))){
				resp.put("test_mode", true);
			}
			resp.put("hsts_headers_enabled", serverSettingsDB.getHstsHeadersEnabled());
			Optional<String> maybeLaunchUrl = serverSettingsDB.getLaunchUrl();
			// `map` is used here only for its side effect: the key is added when the `Optional`
			// holds a value.
			maybeLaunchUrl.map(launchUrl -> resp.put("launch_url", launchUrl));
			return resp;
		} catch (JSONException | SQLException e) {
			// Read failures are logged with the cause, while the client gets only a generic
			// internal_server_error.
			Slf4jLoggerManager.getSystemLogger().warn("Failed to get server settings.", e);
			throw RestErrorException.build(INTERNAL_SERVER_ERROR, "internal_server_error");
		}
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/log-rotation")
	@RequiresPermission(
			value = PermissionType.MANAGE_LOGGING,
			targetType = TargetType.SYSTEM
	)
	public Response setLogRotationSettings(LogRotationConfig logRotationConfig) {
		try {
			// The config is stored before the broadcast, so other nodes are notified only after
			// the write succeeds. A database failure gives a 500 database_error and sends no
			// message.
			serverSettingDAO.setLogRotationConfig(logRotationConfig);

			JSONObject message = new JSONObject();
			message.put("log_rotation_update", true);
			clusterServer.sendClusterStatusUpdate(message);
		} catch (SQLException e) {
			throw RestErrorException.build(INTERNAL_SERVER_ERROR, "database_error");
		} catch (JSONException e) {
			throw new InternalServerErrorException(e);
		}
		// Success returns 204 No Content rather than echoing the stored config.
		return Response.noContent().build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/log-rotation")
	@RequiresPermission(
			value = PermissionType.MANAGE_LOGGING,
			targetType = TargetType.SYSTEM
	)
	public LogRotationConfig getLogRotationSettings() {
		return serverSettingDAO.getLogRotationConfig();
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(
			value = PermissionType.MANAGE_LOGGING,
			targetType = TargetType.SYSTEM
	)
	@Path("/syslog")
	public Response setSyslogSettings(SyslogConfig syslogConfig) {
		try {
			serverSettingDAO.setSyslogConfig(syslogConfig);

			//notify other nodes in the cluster of the syslog change
			JSONObject message = new JSONObject(Collections.singletonMap("syslog_update", Boolean.TRUE));
			clusterServer.sendClusterStatusUpdate(message);
		} catch (SQLException e) {
			throw RestErrorException.build(INTERNAL_SERVER_ERROR, "database_error");
		}
		return Response.noContent().build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/syslog")
	@RequiresPermission(
			value = PermissionType.MANAGE_LOGGING,
			targetType = TargetType.SYSTEM
	)
	public SyslogConfig getSyslogSettings() {
		return serverSettingDAO.getSyslogConfig();
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/audit-log-rotation")
	@RequiresPermission(
			value = PermissionType.MANAGE_LOGGING,
			targetType = TargetType.SYSTEM
	)
	public Response setAuditLogRotationSettings(LogRotationConfig logRotationConfig) {
		try {
			// Same flow as log rotation but for the audit log, signalled to other nodes with
			// "audit_log_rotation_update".
			serverSettingDAO.setAuditLogRotationConfig(logRotationConfig);

			JSONObject message = new JSONObject();
			message.put("audit_log_rotation_update", true);
			clusterServer.sendClusterStatusUpdate(message);
		} catch (SQLException e) {
			throw RestErrorException.build(INTERNAL_SERVER_ERROR, "database_error");
		} catch (JSONException e) {
			throw new InternalServerErrorException(e);
		}
		return Response.noContent().build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/audit-log-rotation")
	@RequiresPermission(
			value = PermissionType.MANAGE_LOGGING,
			targetType = TargetType.SYSTEM
	)
	public LogRotationConfig getAuditLogRotationSettings() {
		return serverSettingDAO.getAuditLogRotationConfig();
	}

	/**
	 * Hands "/mail/management" under the settings path to the account-management email resource,
	 * which Jersey creates per request.
	 */
	@Path("/mail/management")
	public Class<AccountManagementEmailResource> emailResource() {
		return AccountManagementEmailResource.class;
	}

	private boolean hasFipsNonCompliantServers() {
		return clusterServer.getServers()
							.stream()
							.anyMatch(server -> {
								if(!server.isFipsSupported()){
									return true;
								}
								return false;
							});
	}

	private boolean hasFipsNonCompliantEncoders() {
		return pmp.getAllPrincipals(PrincipalType.Encoder)
				.stream()
				.map(encoder -> appDataManager.getEncoderSettingsDAO().getSetting(encoder.getUuid(), "fips_capable"))
				.filter(StringUtils::isNoneEmpty)
				.anyMatch(s -> {
					Boolean encoderFipsIsCapable = Boolean.parseBoolean(s);
					if (!encoderFipsIsCapable) {
						return true;
					}
					return false;
				});
	}
}
