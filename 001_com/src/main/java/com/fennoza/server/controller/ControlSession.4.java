package com.fennoza.server.controller;
import com.fennoza.protocol.configuration.Feature;
import com.fennoza.protocol.domain.AccessLogQuery;
import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetEncoderSettings;
import com.fennoza.protocol.xml.commands.GetLastOperationsMessageId;
import com.fennoza.protocol.xml.commands.GetLogEntries;
import com.fennoza.protocol.xml.commands.GetOperationsMessage;
import com.fennoza.protocol.xml.commands.GetOperationsMessageBlock;
import com.fennoza.protocol.xml.commands.Operations;
import com.fennoza.protocol.xml.commands.SetEncoderSettings;
import com.fennoza.protocol.xml.commands.UpdatePublish;
import com.fennoza.protocol.xml.data.DeepSleep;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.data.SensorData;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.configuration.policy.exception.PolicyManagerException;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.encoders.features.AOIV1Feature;
import com.fennoza.server.encoders.features.AOIV2Feature;
import com.fennoza.server.encoders.features.AlarmRulesFeature;
import com.fennoza.server.encoders.features.ArchiveBookmarkFeature;
import com.fennoza.server.encoders.features.ArchiveDownloadFeature;
import com.fennoza.server.encoders.features.AudioFeature;
import com.fennoza.server.encoders.features.AudioSettingsFeature;
import com.fennoza.server.encoders.features.BandwidthSettingsFeature;
import com.fennoza.server.encoders.features.BasicPTZFeature;
import com.fennoza.server.encoders.features.DeepSleepFeature;
import com.fennoza.server.encoders.features.FullPTZFeature;
import com.fennoza.server.encoders.features.FullResFeature;
import com.fennoza.server.encoders.features.GOPDownloadFeature;
import com.fennoza.server.encoders.features.GPSFeature;
import com.fennoza.server.encoders.features.GroundSensorFeature;
import com.fennoza.server.encoders.features.LocalRecordFeature;
import com.fennoza.server.encoders.features.LocalWifiFeature;
import com.fennoza.server.encoders.features.MobileProfileFeature;
import com.fennoza.server.encoders.features.PTZGotoPresetFeature;
import com.fennoza.server.encoders.features.PTZToursFeature;
import com.fennoza.server.encoders.features.PictureControlsFeature;
import com.fennoza.server.encoders.features.RecordingUploadFeature;
import com.fennoza.server.encoders.features.RelayToggleFeature;
import com.fennoza.server.encoders.features.SafeZone2DFeature;
import com.fennoza.server.encoders.features.SecureConnectFeature;
import com.fennoza.server.encoders.features.SerialPassThruFeature;
import com.fennoza.server.encoders.features.StartStopArchivingFeature;
import com.fennoza.server.encoders.features.StaticLocationFeature;
import com.fennoza.server.encoders.features.SwitchVideoFeature;
import com.fennoza.server.encoders.features.VPTZFeature;
import com.fennoza.server.encoders.features.VideoSettingsFeature;
import com.fennoza.server.encoders.features.ViewArchiveFeature;
import com.fennoza.server.encoders.features.ViewStreamFeature;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.session.Session;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import org.slf4j.Logger;

/**
 * Acts as a base class in which certain common methods for processing messages can be collected.
 * 
 */
public abstract class ControlSession extends Session
{
	protected EncoderEventsManager m_encoder_events_manager;
	private ControlLookup m_control_lookup;
	/**
	 * The controller through which responses and events are routed.
	 */
	protected ControllerInterface m_controller;
	/**
	 * The interface for principal management.
	 */
	protected final PrincipalManagementProvider m_pmp;
	/**
	 * The interface for access control.
	 */
	protected final AccessControlProvider m_acp;
	/**
	 * Cache of encoder settings to use for various purposes.
	 */
	protected EncoderSettings m_cached_encoder_settings;
	/**
	 * Stores a ComponentInfo response received from an encoder.
	 */
	protected ComponentInfo m_component_info_rsp;
	/**
	 * Stores an EncoderCapabilities object equivalent to the ComponentInfo from a connected encoder.
	 */
	protected Optional<EncoderCapabilities> m_encoder_capabilities_cache = Optional.empty();
	protected Logger m_sys_log;

	/**
	 * A reference to the PolicyManager to query policies.
	 */
	protected final PolicyManager policyManager;

	/**
	 * Given a user, this method returns a list of {@link Feature} objects representing the features of the specified
	 * encoder, each given the user's permissions.
	 * 
	 * @param licence
	 *            Server's license
	 * @param requester
	 *            The User whose permissions determine the returned list.
	 * @param encoder
	 *            The Encoder in the context of which the returned features are valid.
	 * @param ptzPresetCount
	 *            the number of PTZ presets created on an encoder.
	 * 
	 * @return The possible features available to the User.
	 */
	private List<Feature> determineEncoderFeatures(Licence licence, RBACPrincipal requester, RBACPrincipal encoder,
			int ptzPresetCount)
	{
		// Create the list
		List<Feature> features = new LinkedList<>();

		// Set of permissions
		Set<PermissionType> permissions = m_acp.getPermissions(requester, encoder);

		// Returns 1 if the given permission is held, otherwise 0.
		Function<PermissionType, Integer> getPermissionValue = (PermissionType p) ->
		{
			if (permissions.contains(p))
			{
				return 1;
			}

			return 0;
		};

		EncoderSettingsDAO encSettingsDAO = AppDataManager.getInstance().getEncoderSettingsDAO();
		EncoderSettings es = m_cached_encoder_settings;
		if (es == null)
		{
			// No encoder settings; return empty list.
			return Collections.emptyList();
		}

		// Get the encoder capabilities
		Optional<EncoderCapabilities> capabilities = Optional.empty();
		if (m_component_info_rsp != null)
		{
			capabilities = EncoderCapabilitiesFactory.build(m_component_info_rsp);
		}

		// Add all features
		features.add(new LocalRecordFeature(licence, getPermissionValue));
		features.add(new SwitchVideoFeature(licence, es, capabilities, getPermissionValue));
		features.add(new BasicPTZFeature(licence, es, capabilities, ptzPresetCount, getPermissionValue));
		features.add(new FullPTZFeature(licence, es, capabilities, ptzPresetCount, getPermissionValue));
		features.add(new PTZGotoPresetFeature(licence, es, capabilities, ptzPresetCount, getPermissionValue));
		features.add(new FullResFeature(licence, capabilities, getPermissionValue));
		features.add(new ViewArchiveFeature(licence, es, capabilities, getPermissionValue));
		features.add(new ViewStreamFeature(licence, getPermissionValue));
		features.add(new ArchiveBookmarkFeature(licence, es, capabilities, getPermissionValue));
		features.add(new StartStopArchivingFeature(licence, es, capabilities, getPermissionValue));
		features.add(new ArchiveDownloadFeature(licence, es, capabilities, getPermissionValue));
		features.add(new RecordingUploadFeature(encoder.getDomain(), m_pmp, getPermissionValue));
		features.add(new VPTZFeature(licence, capabilities, getPermissionValue));
		features.add(new PictureControlsFeature(licence, capabilities, getPermissionValue));
		features.add(new VideoSettingsFeature(licence, capabilities, getPermissionValue));
		features.add(new AudioSettingsFeature(licence, capabilities, getPermissionValue));
		features.add(new BandwidthSettingsFeature(licence, capabilities, getPermissionValue));
		features.add(new MobileProfileFeature(licence, es, getPermissionValue));
		features.add(new DeepSleepFeature(licence, encoder.getUuid(), capabilities, encSettingsDAO, getPermissionValue));
		features.add(new LocalWifiFeature(licence, capabilities, getPermissionValue));
		features.add(new GPSFeature(licence, es, capabilities, getPermissionValue));
		features.add(new PTZToursFeature(licence, capabilities, getPermissionValue));
		features.add(new AOIV1Feature(licence, capabilities, getPermissionValue));
		features.add(new AOIV2Feature(licence, capabilities, getPermissionValue));
		features.add(new StaticLocationFeature(licence, es, capabilities, getPermissionValue));
		features.add(new AudioFeature(licence, capabilities, getPermissionValue));
		features.add(new AlarmRulesFeature(licence, getPermissionValue));
		features.add(new SecureConnectFeature(licence, capabilities, getPermissionValue));
		features.add(new SerialPassThruFeature(licence, es, capabilities, getPermissionValue));
		features.add(new GroundSensorFeature(licence, es, capabilities, getPermissionValue));
		features.add(new RelayToggleFeature(licence, capabilities, getPermissionValue));
		features.add(new GOPDownloadFeature(licence, capabilities, getPermissionValue));
		features.add(new SafeZone2DFeature(licence, capabilities, getPermissionValue));

		return features;
	}

	/**
	 * Processes an Operations message.
	 * 
	 * @param msg
	 *            An Operations message
	 */
	private void processOperations(Message msg)
	{
		m_sys_log.info("Processing Operations message");
		m_controller.sendOperationsMessage((Operations) msg.getCommand());
		m_controller.routeResponse(new Response(msg));
	}

	/**
	 * Processes a 'get operations message' message by sending the appropriate message in a reply to its sender.
	 * 
	 * @param msg
	 *            The Message object containing the command
	 */
	private void processGetOpsMsg(Message msg)
	{
		m_sys_log.info("Processing Get Operations Message message");
		GetOperationsMessage gom = (GetOperationsMessage) msg.getCommand();
		Operations ops = m_controller.getOpsMessage(gom.getName(), gom.getMessageID(), 0L);

		GetOperationsMessage command = new GetOperationsMessage(ops);
		Response response = new Response(command, msg.getFrom(), msg.getTo());
		m_controller.routeResponse(response);
	}

	/**
	 * Processes a Get Operations Message Block request, sending an appropriate block of messages in a reply.
	 * 
	 * @param msg
	 *            The Message object containing the command
	 */
	private void processGetOpsMsgBlock(Message msg)
	{
		m_sys_log.info("Processing Get Operations Message Block message");
		GetOperationsMessageBlock command = (GetOperationsMessageBlock) msg.getCommand();

		LinkedList<Operations> opsmsgblock =
				m_controller.getOpsMessageBlock(command.getOpName(), command.getLastMessageId(), command.getCountRequested(), command.getTimeout());

		command = new GetOperationsMessageBlock(opsmsgblock);
		Response response = new Response(command, msg.getFrom(), msg.getTo());
		m_controller.routeResponse(response);
	}

	/**
	 * Processes the incoming GetLastOperationsMessageId request. Looks up the specified Operation and sends a response containing that operation's latest message ID.
	 * 
	 * @param msg
	 *            The incoming message.
	 */
	private void processGetLastOpsMsgId(Message msg)
	{
		m_sys_log.info("Processing Get Last Operations ID message");
		GetLastOperationsMessageId command = (GetLastOperationsMessageId) msg.getCommand();
		long id = m_controller.getLastOpsMessageId(command.getOpName());
		command.setLastMsgId(id);
		m_controller.routeResponse(new Response(msg));
	}

	protected void processGetEncoderSettings(Message msg)
	{
		GetEncoderSettings command = (GetEncoderSettings) msg.getCommand();

		String encoderName = command.getEncoderName();
		try
		{
			// If the encoder name is actually a stream name, get the owning encoder name instead.
			encoderName = m_controller.getStreamService().encoderNameForStream(encoderName).orElse(encoderName);
		}
		catch (StreamException e)
		{
			Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream for encoder while processing GetEncoderSettings: ", e);
			m_controller.routeResponse(new Response(msg, "unknown_error"));
			return;
		}

		// Find encoder
		Optional<RBACPrincipal> principal = m_pmp.getPrincipal(encoderName);

		// If found
		if (principal.map(RBACPrincipal::getType).map(PrincipalType.Encoder::equals).orElse(Boolean.FALSE))
		{

			// uuid of the encoder
			UUID eid = principal.get().getUuid();

			// Get settings
			EncoderSettingData data = AppDataManager.getInstance().getEncoderSettingsDAO().getSettings(eid, command.getSettingNames());
			// If the client is requesting EXTRA data
			if (command.getSettingNames().contains("EXTRA"))
			{
				// Get the encoder capabilities and add parameters to the data
				m_control_lookup.getLocalControlSession(encoderName)
					.flatMap(this::getEncoderCapabilities)
					.ifPresent((ec) ->
					{
						data.addSetting("max_alarm_rules", Integer.toString(ec.getMaxAlarmRules()));
						data.addSetting("max_event_actions", Integer.toString(ec.getMaxEventActions()));
					});
			}

			// Set the encoder settings in the command
			command.setEncoderSettings(data);
		}

		// Route response
		m_controller.routeResponse(new Response(msg));
	}

	private Optional<EncoderCapabilities> getEncoderCapabilities(ControlSession cs)
	{
		if (!cs.m_encoder_capabilities_cache.isPresent())
		{
			// Build encoder capabilities from component info response.
			cs.m_encoder_capabilities_cache = cs.getCachedComponentInfo().flatMap(EncoderCapabilitiesFactory::build);
		}

		return cs.m_encoder_capabilities_cache;
	}

	protected void processSetEncoderSettings(Message msg)
	{
		SetEncoderSettings cmd = (SetEncoderSettings) msg.getCommand();
		m_sys_log.info("Received SetEncoderSettings command.");

		// Get encoder settings from command.
		EncoderSettingData eSettings = cmd.getEncoderSettings();

		String encoderName;
		try
		{
			// If the encoder name is actually a stream name, get the owning encoder name instead.
			encoderName = m_controller.getStreamService().encoderNameForStream(cmd.getEncoderName()).orElse(cmd.getEncoderName());
		}
		catch (StreamException e)
		{
			Slf4jLoggerManager.getSystemLogger().warn("Failed to load stream while processing SetEncoderSettings: ", e);
			m_controller.routeResponse(new Response(msg, "unknown_error"));
			return;
		}

		// Find principal
		RBACPrincipal encoder = m_pmp.getPrincipal(encoderName).orElse(null);
		if (encoder == null)
		{
			m_sys_log.info(
					"Failed to process SetEncoderSettings. An encoder ID is required. " + "If one was specified then it was not recognised as a valid encoder ID.");
			m_controller.routeResponse(new Response(msg, "invalid_parameter"));
			return;
		}

		// Set the encoder id in the settings to the principle uuid to be sure it's correct.
		eSettings.setEncoderId(encoder.getUuid());

		// Sensor changes and removals are collected to be published after storing the settings.
		int sensorColour = -200;
		LinkedList<SensorData> sensorChanges = new LinkedList<>();
		LinkedList<SensorData> sensorRemovals = new LinkedList<>();

		EncoderSettingsDAO enc_db = AppDataManager.getInstance().getEncoderSettingsDAO();

		// Process any deep sleep poll settings to set the poll time
		List<?> settings = eSettings.getDataSettings("DeepSleep");
		DeepSleep ds = null;
		if (settings != null)
		{
			ds = (DeepSleep) settings.get(0);
		}
		if (ds != null)
		{
			try
			{

				// Set the next check-in time.
				// If the new sleep time is zero, keep the stored next check-in time (if it exists),
				// otherwise use the current time.
				// If the new sleep time is non zero, keep the stored next check-in time while one is
				// still pending, otherwise schedule one deep sleep poll time from now.

				EncoderSettingData dbEsd = enc_db.getSettings(encoder.getUuid(),
						"DeepSleep");
				DeepSleep dbDs = (DeepSleep) dbEsd.getFirstDataSetting("DeepSleep");
				long tnow = System.currentTimeMillis();

				if (ds.getSleepTime() == 0)
				{
					ds.setNextCheckInTime(dbDs != null ? dbDs.getNextCheckInTime() : tnow);
				}
				else
				{
					if (dbDs == null || dbDs.getTimeMsToNextServerCheckIn() <= 0)
					{
						// The next poll time is set to current time + current poll time in seconds. Note the conversion from seconds to milliseconds.
						ds.setNextCheckInTime(tnow + (policyManager.getEffectivePolicyElement(PolicyType.ENCODER_DEEP_SLEEP_POLICY, getPrincipal(),
								"deep_sleep_poll_time", Long.class) * 1000L));
					}
					else
					{
						ds.setNextCheckInTime(dbDs.getNextCheckInTime());
					}
				}
				if (ds.getPollDuration() < 0)
				{
					ds.setPollDuration(
							policyManager.getEffectivePolicyElement(PolicyType.ENCODER_DEEP_SLEEP_POLICY, getPrincipal(), "deep_sleep_poll_time", Long.class));
				}

				eSettings.removeSettings("DeepSleep");
				eSettings.addSetting(ds);
			}
			catch (PolicyManagerException e)
			{
				Slf4jLoggerManager.getSystemLogger().warn("Failed to retrieve deep sleep poll time from policy manager");
				m_controller.routeResponse(new Response(msg, "unknown_error"));
				return;
			}
		}

		/**
		 * Process Sensor Settings to calculate which sensor settings have changed.
		 */
		{
			settings = eSettings.getDataSettings("EncoderSensorData");
			EncoderSensorData ss = null;
			if (settings != null)
			{
				ss = (EncoderSensorData) settings.get(0);
			}
			if (ss != null)
			{
				// Get Encoder Sensor Data
				EncoderSettingData dbEsd = enc_db.getSettings(encoder.getUuid(),
						"EncoderSensorData");
				EncoderSensorData dbSs = (EncoderSensorData) dbEsd.getFirstDataSetting("EncoderSensorData");

				if (dbSs == null || dbSs.m_colour != ss.m_colour)
				{
					sensorColour = ss.m_colour;
				}

				LinkedList<SensorData> dbSensors = dbSs != null ? dbSs.m_sensors : new LinkedList<>();
				LinkedList<SensorData> newSensors = ss.m_sensors;

				// Copy any statuses that the sensors may have.
				LinkedList<SensorData> sensorAdditions = new LinkedList<>();
				for (SensorData newSensor : newSensors)
				{

					SensorData dbSensor = dbSensors.stream().filter(s -> s.m_sensor_id.equals(newSensor.m_sensor_id)).findFirst().orElse(null);

					if (dbSensor != null)
					{
						newSensor.m_parent_sensor_id = dbSensor.m_parent_sensor_id;
						newSensor.m_fusion_sensor_id = dbSensor.m_fusion_sensor_id;
						newSensor.m_rssi = dbSensor.m_rssi;
						newSensor.m_battery = dbSensor.m_battery;
						newSensor.m_temperature = dbSensor.m_temperature;
						newSensor.m_alive_interval = dbSensor.m_alive_interval;
						newSensor.m_ext_metadata = dbSensor.m_ext_metadata;
						newSensor.m_last_seen_ts = dbSensor.m_last_seen_ts;
					}
					else
					{
						newSensor.m_parent_sensor_id = null;
						newSensor.m_fusion_sensor_id = null;
						newSensor.m_rssi = 0;
						newSensor.m_battery = 0;
						newSensor.m_temperature = 0;
						newSensor.m_alive_interval = 0;
						newSensor.m_ext_metadata = null;
						newSensor.m_last_seen_ts = 0;
					}

					sensorAdditions.add(newSensor);

					if (dbSensor == null || !dbSensor.equals(newSensor))
					{
						// Sensor changes are calculated by checking which entries in the new list that are different to the database list
						sensorChanges.add(newSensor);
					}
				}

				// Now look for removals
				// Sensor removals are calculated by checking which entries do not exist in the new sensor list
				for (SensorData dbSensor : dbSensors)
				{
					SensorData newSensor = sensorAdditions.stream().filter(s -> s.m_sensor_id.equals(dbSensor.m_sensor_id)).findFirst().orElse(null);

					if (newSensor == null)
					{
						sensorRemovals.add(dbSensor);
					}
				}

				EncoderSensorData updated_ss = new EncoderSensorData();
				updated_ss.m_colour = ss.m_colour;
				updated_ss.m_sensors = sensorAdditions;

				eSettings.removeSettings("EncoderSensorData");
				eSettings.addSetting(updated_ss);
			}
		}

		// Get the update type requested in the command
		SetEncoderSettings.UpdateType updt_type = cmd.getUpdateType();

		// Store settings.
		int updt = 0;
		String errCode = null;
		try
		{
			updt = enc_db.addSettings(eSettings, updt_type);
		}
		catch (SQLException ex)
		{
			Slf4jLoggerManager.getSystemLogger().error("Failed to store encoder settings", ex);
			errCode = "db_error";
		}
		cmd.setSettingsUpdated(updt);
		// Send the response.
		m_controller.routeResponse(new Response(msg, errCode));

		// Now notify interested clients allowed to view this encoder's stream
		Set<String> stream_clients_s = m_encoder_events_manager.getInterestedClients("*", "update_publish");
		UpdatePublish up = new UpdatePublish();
		up.setStreamName(encoderName);
		up.setStreamType("video");

		if (sensorColour != -200)
		{
			up.setSensorColour(sensorColour);
		}

		if (sensorChanges.size() > 0)
		{
			up.setSensorData(sensorChanges);
		}
		if (sensorRemovals.size() > 0)
		{
			up.setRemovedSensorData(sensorRemovals);
		}

		routeEventIfView(stream_clients_s, s -> new EventWrapper(up, s, encoderName));
	}

	/**
	 * Routes an event to each session whose session name is contained in the given {@link Collection} if that session is authorized to view the
	 * stream of this session's principal.
	 * 
	 * @param collection
	 *            of sessions to which the event will be routed.
	 * @param eventGenerator
	 *            A function that generates an event wrapper for every session that passes authorization.
	 */
	private void routeEventIfView(Collection<String> collection, Function<String, EventWrapper> eventGenerator)
	{
		collection.stream()
			// Authorize based on whether the user is allowed to view the given stream.
			.filter((sessionName) -> m_controller.principalNameForSessionName(sessionName).flatMap(m_pmp::getPrincipal)
				.map((principal) -> m_acp.hasAllPermissions(principal, getPrincipal(), PermissionType.VIEW_STREAM)).orElse(Boolean.FALSE))
			// Generate event.
			.map(eventGenerator).forEach(m_controller::routeEvent);
	}

	protected void processGetLogEntries(Message msg)
	{
		GetLogEntries command = (GetLogEntries) msg.getCommand();
		m_sys_log.info("Received GetLogEntries command.");

		// Get the log data.
		if (command.getLogQuery() instanceof AccessLogQuery)
		{
			m_sys_log.info("Processing AccessLogQuery.");
			AccessLogQuery query = (AccessLogQuery) command.getLogQuery();
			AccessLogDAO db = AppDataManager.getInstance().getAccessLogDB();
			db.getLogEntries(query);
		}

		m_controller.routeResponse(new Response(msg));
	}
}
