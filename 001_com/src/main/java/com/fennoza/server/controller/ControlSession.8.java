package com.fennoza.server.controller;
import com.fennoza.protocol.Protocol;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.xml.EventWrapper;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetStream;
import com.fennoza.protocol.xml.commands.PowerSaveNotify;
import com.fennoza.protocol.xml.commands.SettingsUtil;
import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.events.BandwidthAdjust;
import com.fennoza.protocol.xml.events.ConfigChanged;
import com.fennoza.protocol.xml.events.ProfileConfigChanged;
import com.fennoza.protocol.xml.events.RequestKeyFrame;
import com.fennoza.protocol.xml.events.StreamError;
import com.fennoza.server.controller.exceptions.StreamInUseException;
import com.fennoza.server.controller.exceptions.SystemEventProcessException;
import com.fennoza.server.controller.exceptions.WakeUpEncoderException;
import com.fennoza.server.controller.helper.MultiStreamHelper;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.DeepSleepController;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.session.Session;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.utils.configuration.BadCacheNodeException;
import com.fennoza.utils.configuration.CacheInvalidException;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.configuration.SettingsCache;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.cache.CacheException;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Control session of an encoder connected to the server, local or remote.
 */
public abstract class ControlSession extends Session {
   // the control ID for this control session
   protected ControlID m_id;

   // Various cached data for this encoder
   /** The settings for this encoder */
   protected SettingsCache m_settings_cache;
   /** Sequence number of the last applied settings change event */
   protected int m_settings_cache_seq;
   protected EncoderSettings m_cached_encoder_settings;
   /** Sequence number of the last applied connection profile change event */
   protected int m_conn_profile_cache_seq;

   protected ComponentInfo m_component_info_rsp;

   // Cached capabilities of the encoder
   protected Optional<EncoderCapabilities> m_encoder_capabilities_cache = Optional.empty();

   protected Logger m_sys_log;

   // routing of events to interested clients
   protected EncoderEventsManager m_encoder_events_manager;
   private ControlLookup m_control_lookup;
   protected ControllerInterface m_controller;

   private LicenceManager m_licenceManager;

   private MultiStreamHelper m_multi_stream_helper;


   /**
    * Checks run in a fixed order and the first failure decides the error code. Stream existence is
    * checked before the ID is looked up, and the licence and owner checks need that ID.
    */
   private Response forGetStream(Message msg) {
      if (getState() == 4) {
         return new Response(msg, "not_authenticated");
      }

      GetStream get_stream = (GetStream) msg.getCommand();
      StreamLookup stream_lookup = StreamLookup.instance();

      m_sys_log.debug(String.format("Processing GetStream: %s, %s", get_stream.getStreamName(), get_stream.getStreamType()));

      // make sure the requested type and protocol are valid
      Session.Type st;
      // The type must be resolved before the transport, because a missing transport falls back to
      // the preferred protocol for that type.
      if ((st = getType(get_stream)) == Session.Type.NO_TYPE)
         return new Response(msg, "unknown_type");

      Protocol protocol;
      if ((protocol = getProtocol(st, get_stream.getTransport())) == null)
         return new Response(msg, "unknown_transport");

      // make sure this stream actually exists
      if (!stream_lookup.doesStreamExist(get_stream.getStreamName()))
         return new Response(msg, "unknown_stream");

      StreamID sid;
      if (m_controller.isStreamOpen(sid = stream_lookup.getStreamID(get_stream.getStreamName()), m_id)) {
         return new Response(msg, "stream_already_open");
      }

      if (!m_controller.isSupportedProtocol(protocol)) {
         return new Response(msg, "unsupported_transport");
      }

      Licence licence;
      // The licence is looked up by the stream owner's name, not by this session's.
      if ((licence = m_licenceManager.getAssignmentByName(sid.getOwner().getName())).getEdition().getLicenceClass() == LicenceClass.UNLICENSED) {
         return new Response(msg, "no_licence");
      }

      // find the control connection for the owner of this stream
      ControlID owner_id = sid.getOwner();
      ControlSession ctrl_session;
      if ((ctrl_session = m_controller.getControlSession(owner_id)) == null) {
         m_sys_log.warn(String.format("Got open stream for stream with control session that doesn't exist: %s", owner_id));
         return new Response(msg, "unknown_stream");
      }
      // Only an owner session in state 2 can serve a stream. Any other state answers
      // stream_not_ready.
      if (ctrl_session.getState() != 2) {
         // control connection is there, but it's in the wrong state.
         m_sys_log.warn(String.format("Got open stream for stream with control session in bad state: %d, %s",
            ctrl_session.getState(), owner_id));
         return new Response(msg, "stream_not_ready");
      }

      // request the stream from the controller
      try {
         if (st == Session.Type.VIDEO_SENDER) {
            m_sys_log.debug(String.format("Requesting video stream: %s", get_stream.getStreamName()));
            if (m_controller.requestVideoStream(sid, protocol, m_id)) {
               return new Response(msg);
            } else {
               return new Response(msg, "unknown_error");
            }
         } else if (st == Session.Type.DATA_CHANNEL) {
            m_sys_log.debug(String.format("Requesting data stream: %s", get_stream.getStreamName()));
            if (m_controller.requestDataStream(sid, protocol, m_id)) {
               return new Response(msg);
            } else {
               return new Response(msg, "unknown_error");
            }
         }
      } catch (WakeUpEncoderException e) {
         // The wake-up exception carries its own error code, which is passed through unchanged.
         return new Response(msg, e.getError());
      } catch (StreamInUseException e) {
         // The name of the current stream user is stored on the request before replying. A
         // RemoteControlSession is resolved through its remote session ID to that session's
         // principal, and any other session gives its own principal name. Anything that can't be
         // resolved becomes "[UNKNOWN]".
         ControlID controlOfStreamInUse = e.getCurrentClient();
         get_stream.setStreamUser(
               m_control_lookup.getLocalControlSession(controlOfStreamInUse) // resolve to ControlSession object
                     .flatMap(controlSession -> {
                        if (controlSession instanceof RemoteControlSession) {
                           return m_control_lookup.getSession(((RemoteControlSession) controlSession).getRemoteSessionId())
                                 .map(remoteControlSession -> remoteControlSession.principalName);
                        } else {
                           return Optional.ofNullable(controlSession.getPrincipalName());
                        }
                     })
                     .orElse("[UNKNOWN]"),
               controlOfStreamInUse.getRemoteAddress());
         return new Response(msg, "stream_in_use");
      }

      return new Response(msg, "unknown_type");
   }

   @Nullable
   private Protocol getProtocol(Session.Type st, final String s_protocol) {
      Protocol protocol = null;

      if (s_protocol == null) {
         if (st == Session.Type.DATA_CHANNEL)
            return getPreferredDataProtocol();
         return getPreferredVideoProtocol();
      }

      switch (s_protocol) {
         case "tcp":
            protocol = Protocol.EV_TCP;
            break;
         case "udp":
            protocol = Protocol.EV_UDP;
            break;
         case "rudp":
            protocol = Protocol.EV_RUDP;
            break;
         case "multicast":
            protocol = Protocol.EV_MULTICAST;
            break;
         case "ip_radio":
            protocol = Protocol.EV_IP_RADIO;
            break;
      }

      return protocol;
   }

   @NotNull
   private Session.Type getType(GetStream get_stream) {
      String type;
      Session.Type st = Session.Type.NO_TYPE;
      if ((type = get_stream.getStreamType()) != null) {
         switch (type) {
            case "video":
               st = Session.Type.VIDEO_SENDER;
               break;
            case "data":
               st = Session.Type.DATA_CHANNEL;
               break;
         }
      }
      return st;
   }

   /**
    * Each event is cast to the class that matches its command name. A name paired with a different
    * event class throws ClassCastException.
    */
   protected void processEvent(EventWrapper eventWithTarget) {
      String name = eventWithTarget.getCommandName();

      if (name.equals("stream_error")) {
         processStreamError((StreamError) eventWithTarget.getEvent());
      } else if (name.equals("bandwidth_adjust")) {
         processBandwidthAdjust((BandwidthAdjust) eventWithTarget.getEvent());
      } else if (name.equals("request_key_frame")) {
         processRequestKeyFrame((RequestKeyFrame) eventWithTarget.getEvent());
      } else if (name.equals("keep_alive")) {
         m_sys_log.debug("Received KeepAlive on ControlSession: " + m_id.getName());
      } else if (name.equals("config_changed")) {
         processConfigChanged((ConfigChanged) eventWithTarget.getEvent());
      } else if (name.equals("profile_config_changed")) {
         processProfileConfigChanged((ProfileConfigChanged) eventWithTarget.getEvent());
      } else {
         m_sys_log.warn("Received Unrecognized event: \"" + name + "\"");
      }
   }

   protected void processConfigChanged(ConfigChanged config_changed) {
      if (getState() == 4) {
         m_sys_log.warn("Got config changed event from unauthenticated client, rejecting:" + m_id.getName());
         return;
      }

      m_sys_log.info("****** Received ConfigChanged Event ******");

      List inputs;
      inputs = getChangedInputs(config_changed);

      if (m_settings_cache != null && m_settings_cache.isValid()) {
         int rx_seq_number = config_changed.getSequenceNumber();

         /** The next expected sequence number */
         int next_seq_number = m_settings_cache_seq + 1;
         // The expected number wraps to 0 when the increment overflows. After 2147483647 the sum
         // is negative, so 0 is expected next.
         if (next_seq_number < 0) {
            // We rolled over
            next_seq_number = 0;
         }

         // A gap or a repeated number means a delta was missed or replayed. The cache is dropped
         // rather than patched, and the event is not forwarded.
         if (rx_seq_number != next_seq_number) {
            m_sys_log.warn("Got config changed event with a sequence number that doesn't match the next expected, " +
                  "invalidating setting cache:" + rx_seq_number + ", " + next_seq_number + ", " + m_id.getName());
            invalidateGetSettingsCache();
            return;
         }
         try {
            // Deletes run before adds, so a node that is both deleted and added ends up with the
            // added value.
            for (SettingNode settingNode : config_changed.getDeleteList()) {
               m_sys_log.debug("Deleteing setting from cache: " + settingNode);
               m_settings_cache.removeSetting(settingNode);
            }

            Map<SettingNode, Object> to_add;
            to_add = config_changed.getAddMap();

            Object o;
            for (SettingNode node : to_add.keySet()) {
               o = to_add.get(node);
               m_sys_log.debug("Adding setting to cache: " + node + ", " + o);

               // Values that are neither String nor Map are skipped without a warning.
               if (o instanceof String) {
                  m_settings_cache.setSettingValue(node, (String) o);
               } else if (o instanceof Map) {
                  m_settings_cache.setSettingValue(node, (Map) o);
               }
            }

            // The sequence number only advances once every delete and add has been applied. A
            // cache exception before this point invalidates the cache instead.
            m_settings_cache_seq = rx_seq_number;

            // The settings object is rebuilt from the whole cache each time, never patched in
            // place.
            m_cached_encoder_settings = new EncoderSettings();
            SettingsUtil.transferFromCache(m_cached_encoder_settings, m_settings_cache, isIPSeries());

            m_controller.updateEncoderSettingsCache(m_principal.getUuid(), m_cached_encoder_settings);
            // This runs after the sequence number has advanced. An SQLException here, or a
            // StreamException below, leaves the cache valid but skips the preset store and the
            // forwarding.
            AppDataManager
               .getInstance()
               .getEncoderSettingsDAO()
               .addSetting(m_principal.getUuid(), "encoder_timezone", m_cached_encoder_settings.getString("timezone_id"), true);

            // Presets are stored only when capabilities are cached and report support. No cached
            // capabilities means nothing is stored.
            if (m_encoder_capabilities_cache.map(EncoderCapabilities::getSupportsEncoderStoredPTZPresets).orElse(Boolean.FALSE)) {
               storePresetFromSettings(AppDataManager.getInstance().getPTZPresetInfoDAO());
            }

            String origin = config_changed.getOrigin();

            // clients that need to receive config changed events
            Set<String> clientIdsRequestingConfigChanges = m_encoder_events_manager.getInterestedClients(m_id.getName(), "config_changed");
            List<EVStream> streams = m_controller.getStreamService().getForEncoder(m_principal);

            // One copy is routed per interested client per stream, so 2 clients and 3 streams give
            // 6 events. Each is cloned so that per-client origin and legacy fixes don't leak into
            // the others.
            for (String controlId : clientIdsRequestingConfigChanges) {
               for (EVStream stream : streams) {
                  m_sys_log.debug("Forwarding ConfigChanged to: " + controlId);
                  ConfigChanged cpy = config_changed.clone();
                  // Origin is "true" only for the client whose ID equals the event's origin. A
                  // null origin gives "false" for everyone.
                  cpy.setOrigin(origin != null && origin.equals(controlId) ? "true" : "false");

                  m_multi_stream_helper.fixConfigChangedInputsForLegacyClients(cpy, inputs, stream);
                  m_multi_stream_helper.fixConfigChangedCameraInfoForLegacyClients(cpy, stream);

                  EventWrapper wrapper = new EventWrapper(cpy, controlId, stream.getName());
                  m_controller.routeEvent(wrapper);
               }
            }

         } catch (CacheInvalidException e) {
            m_sys_log.warn("Got CacheInvalidException when updating, invalidating setting cache:" + m_id.getName());
            invalidateGetSettingsCache();
         } catch (BadCacheNodeException e) {
            m_sys_log.warn("Got BadCacheNodeException when updating, invalidating setting cache:" + m_id.getName());
            invalidateGetSettingsCache();
         } catch (StreamException e) {
            m_sys_log.warn("Failed to load streams for encoder while updating client settings caches: {}", m_principal.getName(), e);
         } catch (SQLException e) {
            m_sys_log.warn("Failed to add timezone to encoder settings for {}", m_principal.getName());
         }
      } else {
         // no valid settings cache, so the change can't be applied
         m_sys_log.warn("Got config changed event when settings cache is invalid, ignoring:" + m_id.getName());
      }
   }

   /**
    * This follows the same sequence rule as settings changes, but with its own counter, so the two
    * caches are invalidated independently.
    */
   protected void processProfileConfigChanged(ProfileConfigChanged profile_config_changed) {
      if (getState() == 4) {
         m_sys_log.warn("Got profile config changed event from unauthenticated client, rejecting:" + m_id.getName());
         return;
      }

      Optional<List<ConnectionProfile>> optional_conn_profile_list;
      if (!(optional_conn_profile_list = getConnectionProfileCache()).isPresent()) {
         m_sys_log.warn("Got profile config changed event when connection profile cache is invalid, ignoring:" + m_id.getName());
         return;
      }

      int rx_seq_number = profile_config_changed.getSequenceNumber();

      /** The next expected sequence number */
      int next_seq_number = m_conn_profile_cache_seq + 1;
      if (next_seq_number < 0) {
         // We rolled over
         next_seq_number = 0;
      }

      if(rx_seq_number != next_seq_number) {
         m_sys_log.warn("Got config changed event with a sequence number that doesn't match the next expected, " +
               "invalidating connection profile cache:" + rx_seq_number + ", " + next_seq_number + ", " + m_id.getName());
         invalidateConnProfileCache();
         return;
      }

      try {
         for (SettingNode profile_node : profile_config_changed.getDeleteList()) {
            m_sys_log.debug("Deleteing connection profile setting from cache: " + profile_node);
            // A delete removes the whole profile named by the node's parent.
            optional_conn_profile_list.get().removeIf(conn_profile -> conn_profile.getName().equals(profile_node.getParent()));
         }

         Map<SettingNode, Object> to_add = profile_config_changed.getAddMap();
         for (SettingNode profile_node : to_add.keySet()) {
            Object o = to_add.get(profile_node);
            m_sys_log.debug("Adding connection profile setting to cache: " + profile_node + ", " + o);
            // An add is merged into the first profile named by the node's ID. Adds for a profile
            // not in the list are ignored.
            optional_conn_profile_list.get().stream().filter(conn_profile -> conn_profile.getName().equals(profile_node.getID())).findFirst().ifPresent(conn_profile -> {
               if (o instanceof String) {
                  conn_profile.integrate(profile_node.getSetting(), (String) o);
               } else if (o instanceof Map) {
                  conn_profile.integrate((Map) o);
               }
            });
         }

         m_conn_profile_cache_seq = rx_seq_number;
         String origin = profile_config_changed.getOrigin();

         // clients that need to receive profile config changed events
         Set<String> clientIdsRequestingConfigChanges = m_encoder_events_manager.getInterestedClients(m_id.getName(), "profile_config_changed");
         // The controller's profile cache is updated only when a principal ID is present.
         // Forwarding to clients happens either way.
         getPrincipalID().ifPresent(pid -> {
            m_controller.updateEncoderProfilesCache(pid, optional_conn_profile_list.get());
         });

         for (String controlId : clientIdsRequestingConfigChanges) {
            m_sys_log.debug("Forwarding ProfileConfigChanged to: " + controlId);
            ProfileConfigChanged cpy = profile_config_changed.clone();
            cpy.setOrigin(origin != null && origin.equals(controlId) ? "true" : "false");

            // Profile changes go out once per client, not per stream, with this encoder's control
            // name as the target.
            EventWrapper wrapper = new EventWrapper(cpy, controlId, m_id.getName());
            m_controller.routeEvent(wrapper);
         }
      } catch (CacheException | IllegalArgumentException e) {
         m_sys_log.warn("Got CacheException when updating, invalidating connection profile cache:" + m_id.getName());
         invalidateConnProfileCache();
      }
   }

   private void processPowerSaveNotify(Message msg) {
      PowerSaveNotify notify = (PowerSaveNotify) msg.getCommand();
      try {
         DeepSleepController deepSleepController = AppDataManager.getInstance().getDeepSleepController();
         // Power save events are recorded only when deep sleep info exists for this principal.
         if (deepSleepController.getDeepSleepInfo(Optional.of(m_principal)) == null) {
            return;
         }
         m_encoder_events_manager.recordEvent(notify, m_principal);
      } catch (ClassCastException e) {
         m_sys_log.info("The system event is not from an encoder.");
      }
   }

   /**
    * The event is stamped with the current time in milliseconds and with this principal's name as
    * source.
    */
   public void generateSystemEvent(SystemEvent.SystemEventType type) {
      try {
         SystemEvent event = new SystemEvent();
         event.setType(type);
         event.setTime(System.currentTimeMillis());
         event.setSource(m_principal.getName());
         handleSystemEvent(event);
      } catch (SystemEventProcessException e) {
         m_sys_log.warn("Failed to generate system event.", e);
      }
   }

   protected void processSystemEvent(Message msg) {
      SystemEvent system_event = (SystemEvent) msg.getCommand();

      // The OK response is sent even when handling returns early because there is no control ID.
      handleSystemEvent(system_event);

      // send an OK response
      m_controller.routeResponse(new Response(msg));
   }

   protected void handleSystemEvent(SystemEvent system_event) {
      if (m_id == null) return;

      // Friendly names and the armed flag are filled in before the controller sees the event.
      populateSystemEventFriendlyNames(system_event);
      setArmed(system_event);

      m_controller.handleSystemEvent(system_event, m_principal);
   }

   private void setArmed(SystemEvent system_event) {
      // The flag is forced to true unless the encoder supports arming schedules. With support but
      // no stored timezone, the flag is left unset. The timezone is the one stored when settings
      // change.
      if (m_principal != null && getEncoderCapabilities(this).map(EncoderCapabilities::getSupportsAlarmArmingSchedules).orElse(Boolean.FALSE)) {
         final String TIMEZONE = AppDataManager.getInstance().getEncoderSettingsDAO()
            .getSetting(m_principal.getUuid(), "encoder_timezone");

         if (TIMEZONE != null) {
            system_event.setAlarmsArmed(m_controller.getAlarmArmingService().getAlarmsArmed(m_principal, TIMEZONE));
         }
      } else {
         system_event.setAlarmsArmed(true);
      }
   }

   private void populateSystemEventFriendlyNames(SystemEvent system_event) {
      populateVideoInputFriendlyName(system_event);
      populateRdcFriendlyNames(system_event);
      populateTriggerInputFriendlyNames(system_event);
   }

   private void populateTriggerInputFriendlyNames(SystemEvent system_event) {
      Map<String, String> params;
      String alarm_id_str;

      // Trigger names need the component info response. Every matching alarm entry writes the
      // name, so the last match wins.
      if ((params = system_event.getParams()) != null &&
            (alarm_id_str = params.get("alarm_id")) != null &&
            m_component_info_rsp != null) {
         getEncoderCapabilities(this).ifPresent(caps -> caps.getTriggerAlarms().ifPresent(alarms -> {
            JSONObject alarm_obj;
            String a_id;

            for (int i = 0; i < alarms.length(); i++) {
               if ((a_id = (alarm_obj = alarms.optJSONObject(i)).optString("alarm_id")) != null &&
                     a_id.equals(alarm_id_str)) {
                  params.put("alarm_id_friendly_name", alarm_obj.optString("name"));
               }
            }
         }));
      }
   }

   private void populateRdcFriendlyNames(SystemEvent system_event) {
      Map<String, String> params;

      if ((params = system_event.getParams()) != null) {
         if (params.get("event_type") != null) {
            // The friendly name comes from the event's trigger, not from the event_type parameter.
            params.put("event_type_friendly_name", system_event.getZimitiTrigger());
         }

         String node_id_str;
         if ((node_id_str = params.get("node_id")) != null) {
            params.put("node_friendly_name", getRDCNodeFriendlyName(node_id_str));
         }
      }
   }

   /**
    * Returns the first non-null friendly name among sensors with this ID. Returns null when sensor
    * data is missing or nothing matches.
    */
   private String getRDCNodeFriendlyName(String node_id_str) {
      String node_name = null;
      EncoderSettingsDAO encoder_settings = AppDataManager.getInstance().getEncoderSettingsDAO();
      EncoderSettingData settings = encoder_settings.getSettings(getPrincipal().getUuid(), "EncoderSensorData");
      EncoderSensorData encoder_sensor_data;

      if ((encoder_sensor_data = (EncoderSensorData) settings.getFirstDataSetting("EncoderSensorData")) != null &&
            encoder_sensor_data.m_sensors != null) {
         node_name = encoder_sensor_data.m_sensors.stream()
            .filter(sensor_data -> node_id_str.equals(sensor_data.m_sensor_id))
            .map(sensor_data -> sensor_data.m_friendly_name)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
      }

      return node_name;
   }

   private void populateVideoInputFriendlyName(SystemEvent system_event) {
      Map<String, String> params;
      String input_id;

      if ((params = system_event.getParams()) != null && (input_id = extractInputId(params)) != null
            && m_component_info_rsp != null) {
         getEncoderCapabilities(this).ifPresent(caps -> caps.getVideoInputs().ifPresent(inputs -> {
            JSONObject i_info;
            for (int i = 0; i < inputs.length(); i++) {
               if ((i_info = inputs.optJSONObject(i)) != null && i_info.has("name")) {
                  if (input_id.equals(i_info.optString("index"))) {
                     params.put("input_friendly_name", i_info.optString("name"));
                     return;
                  }
               }
            }
         }));

         try {
            // A numeric ID uses the camera profile name for that input, or else "Video input "
            // with the index plus one, so "0" becomes "Video input 1".
            int index = Integer.parseInt(input_id);
            boolean found_profile = false;

            // try to use the name of the camera profile of this input
            if (m_cached_encoder_settings != null) {
               for (CameraProfileData profile : m_cached_encoder_settings.camera_profiles) {
                  // The first profile for the input decides. A blank name there falls back to the
                  // default name.
                  if (profile.input == index) {
                     if (!StringUtils.isBlank(profile.name)) {
                        params.put("input_friendly_name", profile.name);
                        found_profile = true;
                     }
                     break;
                  }
               }
            }

            if (!found_profile) {
               params.put("input_friendly_name", "Video input " + (index + 1));
            }

         } catch (NumberFormatException e1) {
            // not a number: use the input id as it is
            params.put("input_friendly_name", input_id);
         }
      }
   }

   /**
    * Extract field with name "input" or "Input". If the value has the form
    * "Video In N", return N - 1 instead.
    * @param params the system event parameters
    * @return the input id, or null if none was found or it could not be parsed
    */
   private String extractInputId(Map<String, String> params) {
      String id = null;

      // The lowercase key wins whenever it is present, even if its value is null.
      if (params.containsKey("input")) {
         id = params.get("input");
      } else {
         id = params.get("Input");
      }

      if (id != null) {
         // Example: "Video In 3" becomes "2". A suffix that won't parse gives null, so no input
         // name is added.
         if (id.startsWith("Video In")) {
            try {
               int old_style = Integer.parseInt(id.replace("Video In", "").trim());
               old_style--;
               id = String.valueOf(old_style);
            } catch (NumberFormatException e1) {
               m_sys_log.warn("Unable to parse video input ID from system event", e1);
               id = null;
            }
         }
      }
      return id;
   }

}
