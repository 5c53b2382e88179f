/*
 * Serves the REST endpoints for one encoder's alarm settings and its alarm rules. A settings read
 * merges the encoder's capability lists with its stored settings into one JSON object. A settings
 * write checks the posted JSON against those same capability lists, puts the accepted values into
 * a fresh EncoderSettings and passes it to the config executor in a single call. The rule
 * endpoints list, create, fetch, update and delete AlarmMetaRule records through the alarms store
 * manager, scoped to the targeted encoder and the calling user. After each successful change they
 * notify the cluster and then write an audit entry. Each method declares its own permission check
 * with RequiresPermission.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.SupportedAlarmsInfo;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.cams.data.alarms.EncoderAlarmInput;
import com.fennoza.server.cams.service.EncoderAlarmsService;
import com.fennoza.server.cams.service.EncoderAlarmsServiceException;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.logging.model.beans.AlarmRuleChangeMetaData;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.AlarmActionsService;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jersey builds one instance per request, so the context fields below are injected anew for every
 * call.
 */
@RequestScoped
public class EncoderAlarmsResource {

    /**
     * Receives the settings assembled by setEncoderAlarms; it is the only place here where alarm
     * settings are written.
     */
    @Context private EncoderConfigCommandExecutor m_encoderConfig;
    @Context private ControlLookup m_controlLookup;
    /**
     * The current settings are fetched only when get() is called; setEncoderAlarms uses this
     * stored copy, not the request body, to decide whether a trigger may be edited.
     */
    @Context private Provider<EncoderSettings> encoderSettingsProvider;
    @Context private Provider<EncoderCapabilities> capabilitiesProvider;
    /**
     * Identifies the encoder the request targets; rule lookups are scoped by its name, and the
     * supported-triggers call passes its primary principal.
     */
    @Context private TargetedPrincipals targetedPrincipals;
    @Context private SecurityContext securityContext;
    /**
     * Backs every rule endpoint, including the scoping check in isRuleOfEncoder.
     */
    @Context private EncoderAlarmsStoreManager encoderAlarmsStoreManager;
    /**
     * notifyCAMSUpdate is called only after a rule create, update or delete has succeeded in the
     * store.
     */
    @Context private ClusterServer cluster;
    
    /**
     * Each alarm section appears in the response only when the matching capability list is
     * non-empty, so a client must treat a missing section as unsupported;
     * override_ptz_alarm_actions is always present.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    public Response getEncoderAlarms(@PathParam("encoderName") String encoderName) {
        
        EncoderCapabilities encoderCapabilities = capabilitiesProvider.get();
        EncoderSettings settings = encoderSettingsProvider.get();
        
        // A missing capability list becomes an empty array, so the length checks below drop that
        // section instead of failing.
        JSONArray environmentalAlarms = encoderCapabilities.getEnvironmentalAlarms().orElse(new JSONArray());
        JSONArray serialAlarms = encoderCapabilities.getSerialAlarms().orElse(new JSONArray());
        JSONArray triggerAlarms = encoderCapabilities.getTriggerAlarms().orElse(new JSONArray());

        JSONObject responseData = new JSONObject();

        if (environmentalAlarms.length() > 0) {
            JSONObject environmentalAlarmJSON = new JSONObject();
            environmentalAlarmJSON.put("options", environmentalAlarms);
            if (encoderCapabilities.supportsAdjustingLowVoltageAlarm()) {
                // The stored value counts half-volt steps, e.g. a stored 25 is reported as 12.5.
                environmentalAlarmJSON.put("low_voltage_threshold", lowVoltageInVolts(settings));
            }
            responseData.put("environmental_alarms", environmentalAlarmJSON);
        }

        if (serialAlarms.length() > 0) {
            JSONObject serialAlarmsJSON = new JSONObject();
            serialAlarmsJSON.put("options", serialAlarms);
            // When no serial alarm device is in use, only the device type "none" is sent, and
            // setEncoderAlarms reads that same value as the request to turn the device off.
            if (settings.getBoolean("use_serialalarm_device")) {
                serialAlarmsJSON.put("serialalarm_device_type", settings.getString("serialalarm_device_type"));
                serialAlarmsJSON.put("serialalarm_serial_port",settings.getString("serialalarm_serial_port"));
                serialAlarmsJSON.put("serialalarm_baud_rate",settings.getInteger("serialalarm_baud_rate"));
                serialAlarmsJSON.put("serialalarm_enhanced_sleep_enable",settings.getBoolean("serialalarm_enhanced_sleep_enable"));
            } else {
                serialAlarmsJSON.put("serialalarm_device_type","none");
            }

            //set up pass thru settings
            JSONArray availablePorts = encoderCapabilities.getAvailablePorts().orElse(new JSONArray());
            //first we find the alarms port if it exsits on this cam
            JSONObject alarmsPort = null;
            // The first port named "alarms" is used; it is later sent back whole as
            // pass_thru_alarm_port.
            for (int i = 0; i < availablePorts.length(); i++) {
                JSONObject port = availablePorts.getJSONObject(i);
                if ("alarms".equals(port.getString("name"))) {
                    alarmsPort = port;
                    break;
                }
            }
            //check if pass thru is supported and port exists
            if (encoderCapabilities.getSerialPassThruSupported() && alarmsPort != null) {
                serialAlarmsJSON.put("pass_thru_supported", true);
                serialAlarmsJSON.put("pass_thru_mode", settings.getString("pass_thru_mode"));
                serialAlarmsJSON.put("pass_thru_serial_port", settings.getString("pass_thru_serial_port"));
                serialAlarmsJSON.put("pass_thru_baud_rate", settings.getString("pass_thru_baud_rate"));
                // Serial version 2 also reports data bits, stop bits and parity, and
                // setEncoderAlarms requires those three keys under that version.
                if (encoderCapabilities.getSerialVersion() == 2) {
                    serialAlarmsJSON.put("pass_thru_data_bits", settings.getInteger("pass_thru_data_bits"));
                    serialAlarmsJSON.put("pass_thru_stop_bits", settings.getInteger("pass_thru_stop_bits"));
                    serialAlarmsJSON.put("pass_thru_parity", settings.getString("pass_thru_parity"));
                }
                serialAlarmsJSON.put("pass_thru_alarm_port", alarmsPort);
            } else {
                serialAlarmsJSON.put("pass_thru_supported", false);
            }
            // Only power settings whose additional_configs lists "serial_alarms" are kept;
            // isSerialAlarmPowerSetting applies the same test when saving, so a client can only
            // write back what it was shown here.
            encoderCapabilities.getPowerSettings().ifPresent(powerSettings -> {
                JSONArray eliegablePowerSettings = new JSONArray();
                for (int i=0;i<powerSettings.length();i++) {
                    JSONObject currentObject = powerSettings.getJSONObject(i);
                    JSONArray additionalConfigs = currentObject.optJSONArray("additional_configs");
                    if (OrgJSONUtils.contains(additionalConfigs, "serial_alarms")) {

                        //JSON will only self identify boolean as Boolean, and all Configs are of type String
                        //so to deliver this as a bool we will cast a true/false string into a boolean here.
                        String rawCurrentValue = settings.get(currentObject.optString("id"));
                        // A setting such as "TRUE" or "false" becomes a JSON boolean, while any
                        // other value such as "5" is put as the raw string; current_value is put
                        // on the object taken from the capability array.
                        if ("true".equalsIgnoreCase(rawCurrentValue) || "false".equalsIgnoreCase(rawCurrentValue)) {
                            currentObject.put("current_value",Boolean.parseBoolean(rawCurrentValue));
                        } else {
                            currentObject.put("current_value",rawCurrentValue);
                        }

                        eliegablePowerSettings.put(currentObject);
                    }
                }
                // The power_settings key appears only when the encoder reports power settings at
                // all; an empty array means none of them apply to serial alarms.
                serialAlarmsJSON.put("power_settings",eliegablePowerSettings);
            });
            responseData.put("serial_alarms", serialAlarmsJSON);
        }
        // The trigger capability list is split by is_tamper (default false), and both resulting
        // arrays are always written, even when empty.
        if (triggerAlarms.length() > 0) {
            JSONArray triggerAlarmsArray = new JSONArray();
            JSONArray tamperAlarmsArray = new JSONArray();
            for (int i=0;i< triggerAlarms.length();i++) {
                JSONObject alarm = (JSONObject) triggerAlarms.get(i);
                String id = alarm.optString("id");
                if (StringUtils.isNotEmpty(id)) {
                    // The editable flag is set only for a non-empty id; an entry whose id is an
                    // empty string is still kept below, but with no flag.
                    alarm.put("editable", isTriggerEditable(id, encoderCapabilities.getModel(), settings));
                }
                // Entries with no id key are dropped from both arrays; the rest get the stored
                // integer setting named by their id as current_value.
                if (alarm.has("id")) {
                    alarm.put("current_value",settings.getInteger(alarm.getString("id")));
                    boolean isTamper = alarm.optBoolean("is_tamper", false);
                    if (isTamper) {
                        tamperAlarmsArray.put(alarm);
                    } else {
                        triggerAlarmsArray.put(alarm);
                    }
                }
            }
            responseData.put("trigger_alarms", triggerAlarmsArray);
            responseData.put("tamper_alarms", tamperAlarmsArray);
        }

        // Sent whatever the encoder's capabilities are.
        responseData.put("override_ptz_alarm_actions", settings.getBoolean("override_ptz_alarm_actions"));

        return Response.ok().entity(responseData.toString()).build();
    }

    /**
     * Only one case locks a trigger: the model equals "OXNA" ignoring case, the id is
     * "alarm_trigger", and isRDCEnabled holds. With model "oxna", id "alarm_trigger",
     * use_serialalarm_device true and device type "zimiti", the result is false; if any one of
     * these differs, it is true. Reads use it for the editable flag, and writes use it to reject
     * with 403.
     */
    private boolean isTriggerEditable(String id, String model, EncoderSettings settings) {
        if (isTriStar(model) && isFirstTrigger(id) && isRDCEnabled(settings)) {
            return false;
        }
        return true;
    }

    /**
     * Linear search of the capability options; null entries, a null id and options without an id
     * never match, because optString with a null default returns null for them.
     */
    private boolean hasOptionWithId(JSONArray options, String id) {
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option != null && id != null && id.equals(option.optString("id", null))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same match as hasOptionWithId, and the option must also list "serial_alarms" in
     * additional_configs, the filter getEncoderAlarms uses for power settings.
     */
    private boolean isSerialAlarmPowerSetting(JSONArray powerSettings, String id) {
        for (int i = 0; i < powerSettings.length(); i++) {
            JSONObject option = powerSettings.optJSONObject(i);
            if (option != null && id != null && id.equals(option.optString("id", null))
                    && OrgJSONUtils.contains(option.optJSONArray("additional_configs"), "serial_alarms")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The model is compared ignoring case.
     */
    private boolean isTriStar(String model) {
        return "OXNA".equalsIgnoreCase(model);
    }

    /**
     * The id is compared case-sensitively.
     */
    private boolean isFirstTrigger(String id) {
        return "alarm_trigger".equals(id);
    }

    /**
     * Both conditions are needed, and the device type is compared case-sensitively, unlike the
     * model.
     */
    private boolean isRDCEnabled(EncoderSettings settings) {
        return (settings.getBoolean("use_serialalarm_device") &&
                "zimiti".equals(settings.getString("serialalarm_device_type")));
    }

    /**
     * BigDecimal makes the half-volt multiplication exact, e.g. a raw 17 gives 8.5 volts.
     */
    private Double lowVoltageInVolts(EncoderSettings settings) {
        int raw = settings.getInteger("low_voltage_threshold");
        BigDecimal b = new BigDecimal(raw);
        BigDecimal r = new BigDecimal("0.5");
        BigDecimal v = r.multiply(b);
        return v.doubleValue();
    }

    /**
     * Going through Double.toString keeps the decimal as printed, so 12.5 times 2 is exactly 25;
     * intValue would drop any fraction, but the caller only passes multiples of 0.5.
     */
    private int toRawThreshold(double volts) {
        BigDecimal v = new BigDecimal(Double.toString(volts));
        BigDecimal i = new BigDecimal("2");
        BigDecimal r = v.multiply(i);
        return r.intValue();
    }
    
    /**
     * Only keys from the sections present in the body are put into the settings sent to
     * updateConfig. All checks run before that single call, so a rejected request stores nothing.
     * A null body falls through to the 400 at the end.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_ALARM_SETTINGS, targetType = TargetType.ENCODER)
    public Response setEncoderAlarms(@PathParam("encoderName") String encoderName,
                                     @Context InternalControlSession session, 
                                     JSONObject jsonData) {
        try {
            if (jsonData != null) {
                // Starts empty; it holds only what the steps below put into it.
                EncoderSettings encoderSettings = new EncoderSettings();
                EncoderCapabilities encoderCapabilities = capabilitiesProvider.get();
                JSONArray serialAlarms = encoderCapabilities.getSerialAlarms().orElse(new JSONArray());
                JSONArray supportedTriggers = encoderCapabilities.getTriggerAlarms().orElse(new JSONArray());
                JSONArray supportedPowerSettings = encoderCapabilities.getPowerSettings().orElse(new JSONArray());

                if (jsonData.has("serial_alarms")) {
                    JSONObject serialAlarmsJSON = jsonData.optJSONObject("serial_alarms");
                    
                    // Any device type other than "none" turns the serial alarm device on; the
                    // capability entry with that id supplies the default baud rate and port.
                    if (!"none".equals(serialAlarmsJSON.optString("serialalarm_device_type"))) {
                        JSONObject seleectedSerialAlarmDevice = new JSONObject();
                        // When no capability id matches, seleectedSerialAlarmDevice stays an empty
                        // JSON object, so the baud default below ends up 0.
                        for (int i = 0; i < serialAlarms.length(); i++) {
                            JSONObject currentElement = serialAlarms.optJSONObject(i);
                            if (currentElement.get("id").equals(serialAlarmsJSON.optString("serialalarm_device_type"))) {
                                seleectedSerialAlarmDevice = currentElement;
                                break;
                            }
                        }
                        encoderSettings.put("serialalarm_device_type", serialAlarmsJSON.optString("serialalarm_device_type"));
                        encoderSettings.put("use_serialalarm_device", true);
                        
                        String serialPort = serialAlarmsJSON.optString("serialalarm_serial_port");
                        // Baud rate comes from the device's "baud", else its "defaultBaud", else
                        // 0, and a positive user value overrides it; e.g. device baud 9600 and
                        // user 0 give 9600, and user 19200 gives 19200.
                        int baudRate = seleectedSerialAlarmDevice.optInt("baud",
                                        seleectedSerialAlarmDevice.optInt("defaultBaud"));
                        int userBaudRate = serialAlarmsJSON.optInt("serialalarm_baud_rate");
                        if (userBaudRate > 0) {
                            baudRate = userBaudRate;
                        }
                        encoderSettings.put("serialalarm_baud_rate", baudRate);

                        // An empty port falls back to the device's first listed port; optString
                        // gives an empty string when that array is empty.
                        if (serialPort.isEmpty()) {
                            serialPort = seleectedSerialAlarmDevice.getJSONArray("ports").optString(0);
                        }

                        encoderSettings.put("serialalarm_serial_port", serialPort);
                        encoderSettings.put("serialalarm_enhanced_sleep_enable", serialAlarmsJSON.optBoolean("serialalarm_enhanced_sleep_enable"));
                        // enhanced sleep trigger mask
                        encoderSettings.put("serialalarm_enhanced_sleep_trigger_mask", 0x3);
                        if (serialAlarmsJSON.has("power_settings")) {
                                // Every posted power setting must be one that getEncoderAlarms
                                // offered, or the whole request ends. current_value is stored in
                                // its string form, so boolean true becomes "true", which the read
                                // path turns back into a boolean.
                                OrgJSONUtils.<JSONObject>getArrayAsCollection(serialAlarmsJSON, "power_settings").forEach(config -> {
                                        String configId = config.getString("id");
                                        if (!isSerialAlarmPowerSetting(supportedPowerSettings, configId)) {
                                            throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_request");
                                        }
                                        encoderSettings.put(configId, config.get("current_value").toString());
                                    });
                        }

                        // The mode is stored only when the encoder supports pass-through and the
                        // key is present. Only mode "serial" then requires the port and baud keys,
                        // plus data bits, stop bits and parity under serial version 2, because
                        // getString and getInt throw when a key is missing.
                        if (encoderCapabilities.getSerialPassThruSupported() && serialAlarmsJSON.has("pass_thru_mode")) {
                            String mode = serialAlarmsJSON.getString("pass_thru_mode");
                            encoderSettings.put("pass_thru_mode", mode);
                            if (mode.equals("serial")) {
                                encoderSettings.put("pass_thru_mode", serialAlarmsJSON.getString("pass_thru_mode"));
                                encoderSettings.put("pass_thru_serial_port", serialAlarmsJSON.getString("pass_thru_serial_port"));
                                encoderSettings.put("pass_thru_baud_rate", serialAlarmsJSON.getInt("pass_thru_baud_rate"));
                                if (encoderCapabilities.getSerialVersion() == 2) {
                                    encoderSettings.put("pass_thru_data_bits", serialAlarmsJSON.getInt("pass_thru_data_bits"));
                                    encoderSettings.put("pass_thru_stop_bits", serialAlarmsJSON.getInt("pass_thru_stop_bits"));
                                    encoderSettings.put("pass_thru_parity", serialAlarmsJSON.getString("pass_thru_parity"));
                                }
                                // Serial pass-through always writes pass_thru_send_many as false.
                                encoderSettings.put("pass_thru_send_many", false);
                            }
                        }
                    } else {
                        // For "none", the type is stored as given and use_serialalarm_device as
                        // false, which is the state getEncoderAlarms reports as "none".
                        encoderSettings.put("serialalarm_device_type", serialAlarmsJSON.optString("serialalarm_device_type"));
                        encoderSettings.remove("serialalarm_serial_port");
                        encoderSettings.remove("serialalarm_enhanced_sleep_enable");
                        encoderSettings.put("use_serialalarm_device", false);
                        encoderSettings.remove("serialalarm_enhanced_sleep_trigger_mask");
                        encoderSettings.remove("serialalarm_baud_rate");
                    }
                }

                if (jsonData.has("trigger_alarms")) {
                    JSONArray triggersJSON = jsonData.optJSONArray("trigger_alarms");
                    // Each trigger id must appear in the capability triggers (else 400) and be
                    // editable (else 403). Editability is judged against the stored settings, not
                    // against the serial device this same body may be changing.
                    if (triggersJSON.length() > 0) {
                        for (int i = 0; i < triggersJSON.length(); i++) {
                            JSONObject triggerJSON = triggersJSON.optJSONObject(i);
                            String id = triggerJSON.getString("id");

                            if (!hasOptionWithId(supportedTriggers, id)) {
                                throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_request");
                            }

                            if (!isTriggerEditable(id, encoderCapabilities.getModel(), encoderSettingsProvider.get())) {
                                throw RestErrorException.build(Response.Status.FORBIDDEN, "trigger_not_editable");
                            }

                            encoderSettings.put(id, triggerJSON.getInt("current_value"));
                        }
                    }
                }

                if (jsonData.has("tamper_alarms")) {
                    JSONArray tampersJSON = jsonData.optJSONArray("tamper_alarms");
                    // Tamper entries are checked against the same trigger capability list, since
                    // the read path split both from it, but no editability rule applies to them.
                    if (tampersJSON.length() > 0) {
                        for (int i = 0; i < tampersJSON.length(); i++) {
                            JSONObject tamperJSON = tampersJSON.optJSONObject(i);
                            String id = tamperJSON.getString("id");
                            if (!hasOptionWithId(supportedTriggers, id)) {
                                throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_request");
                            }
                            encoderSettings.put(id, tamperJSON.getInt("current_value"));
                        }
                    }
                }

                // A posted environmental section is ignored when the encoder cannot adjust its low
                // voltage alarm.
                if (jsonData.has("environmental_alarms") &&
                        encoderCapabilities.supportsAdjustingLowVoltageAlarm()) {
                    JSONObject environmental = jsonData.optJSONObject("environmental_alarms");
                    double lowVoltage = environmental.getDouble("low_voltage_threshold");
                    double inRange = 8.0;
                    double outRange = 30.0;
                    // Accepted values run from 8.0 to 30.0 inclusive in 0.5 steps: 12.5 is stored
                    // as 25, while 12.3 or 31 returns 406 and saves nothing, not even the sections
                    // that passed earlier.
                    if ((lowVoltage < inRange) || (lowVoltage > outRange) || lowVoltage % 0.5 != 0.0) {
                        return Response.status(Response.Status.NOT_ACCEPTABLE).build();
                    } else {
                        encoderSettings.put("low_voltage_threshold", toRawThreshold(lowVoltage));
                    }
                }

                if (jsonData.has("override_ptz_alarm_actions")) {
                    encoderSettings.put("override_ptz_alarm_actions", jsonData.optBoolean("override_ptz_alarm_actions", false));
                }

                // Sent only once every section above has passed.
                m_encoderConfig.updateConfig(session, encoderName, encoderSettings);
                return Response.ok().build();
            }
        } catch (Exception e) {
            // Any exception thrown while handling the body, such as a JSON lookup of a missing
            // key, ends here and is logged, and the client gets internal_server_error.
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception.", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "internal_server_error");
        }

        // Reached only when the body is null.
        throw RestErrorException.build(Response.Status.BAD_REQUEST, "bad_request");
    }
    
    /**
     * Asks the alarms service about the primary targeted principal; a service failure becomes 503
     * carrying the service's message.
     */
    @Path("/supported/triggers")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public SupportedAlarmsInfo getSupportedAlarms(@Context EncoderAlarmsService encoderAlarmsService,
                                                  @PathParam("encoderName") String encoderName) {
        SupportedAlarmsInfo alarmInfo = null;
        try {
            alarmInfo = encoderAlarmsService.getSupportedAlarmsForEncoder(targetedPrincipals.getPrimary());
        } catch (EncoderAlarmsServiceException e) {
            throw RestErrorException.build(Response.Status.SERVICE_UNAVAILABLE, e.getMessage());
        }
        return alarmInfo;
    }

    /**
     * Lists the actions open to the calling user for the targeted encoder, as the actions service
     * returns them.
     */
    @Path("/supported/actions")
    @GET
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    @Produces(MediaType.APPLICATION_JSON)
    public Response alarms(@Context AlarmActionsService alarmActionsService) {
        List<?> actionsForEncoder = alarmActionsService.getActionsForEncoder(
                securityContext.getUserPrincipal().getName(),
                targetedPrincipals.get(TargetType.ENCODER).getName());
        
        return Response.ok().entity(actionsForEncoder).build();
    }

    /**
     * Each camera profile with enabled equal to 1 becomes an input made from its input number and
     * name; any other enabled value leaves it out.
     */
    @Path("/inputs")
    @GET
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    @Produces(MediaType.APPLICATION_JSON)
    public Response inputs(@Context EncoderSettings encoderSettings) {
        List<EncoderAlarmInput> inputs = encoderSettings.camera_profiles.stream()
                .filter(c -> {
                    if (c.enabled == 1) {
                        return true;
                    } else {
                        return false;
                    }
                })
                .map(c -> new EncoderAlarmInput(c.input, c.name))
                .collect(Collectors.toList());
        // A "None" input with number -1 always comes first, so the list is never empty.
        inputs.add(0, new EncoderAlarmInput(-1, "None"));
        
        return Response.ok().entity(inputs).build();
    }    

    /**
     * Rules are scoped by both encoder name and user name; isRuleOfEncoder checks membership
     * against this same list.
     */
    @Path("/rules")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    public Response getAlarmRules() {
        String userName = securityContext.getUserPrincipal().getName();
        String encoderName = targetedPrincipals.get(TargetType.ENCODER).getName();
        List<AlarmMetaRule> scheduledActions = encoderAlarmsStoreManager.getAlarms(encoderName, userName);

        return Response.ok().entity(scheduledActions).build();
    }

    /**
     * The server gives the rule a random UUID, replacing any id the client sent, and sets its
     * domains to a one-element array holding the encoder's domain. A store failure becomes 400
     * with the store's message.
     */
    @Path("/rules")
    @POST
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createAlarmRule(AlarmMetaRule data, @Context InternalControlSession session, @Context HttpServletRequest request, @HeaderParam("user-agent") String userAgent) {
        String userName = securityContext.getUserPrincipal().getName();
        RBACPrincipal encoderPrincipal = targetedPrincipals.get(TargetType.ENCODER);

        data.setId(UUID.randomUUID().toString());
        data.setDomains(new JSONArray(Collections.singletonList(encoderPrincipal.getDomain())));

        try {
            encoderAlarmsStoreManager.createAlarm(session, encoderPrincipal.getName(), capabilitiesProvider.get(), userName, data);
            // Runs only after the store call succeeds, and the audit entry below is written only
            // after both.
            cluster.notifyCAMSUpdate();
        } catch (AlarmConfigurationException | ScheduleActionsStoreException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to add alarm rule.", e);
            throw RestErrorException.build(Response.Status.BAD_REQUEST, e.getMessage());
        }
        AuditLog.log(AuditLog.AuditLogType.ALARM_RULE_CHANGE, new AlarmRuleChangeMetaData("CREATE", userName, data.getName(), data.getAllEncoders(), userAgent, request.getRemoteAddr()));
        return Response.ok().build();
    }

    /**
     * The rule must exist and also be in the encoder and user list; both failures give the same
     * 400 invalid_id, so a caller cannot tell a rule outside its scope from one that does not
     * exist.
     */
    @Path("/rules/{id}")
    @GET
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAlarmRule(@PathParam("id") String id) {
        Optional<AlarmMetaRule> rule = encoderAlarmsStoreManager.getAlarm(id).filter(r -> isRuleOfEncoder(id));
        if (!rule.isPresent()) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        }

        return Response.ok().entity(rule.get()).build();
    }

    /**
     * The rule id comes from the body, not the path. A store failure becomes 406 with the store's
     * message. An EDIT audit entry is always written after a successful update, followed by ENABLE
     * or DISABLE when the status flipped.
     */
    @Path("/rules/")
    @PUT
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateAlarmRule(AlarmMetaRule data, @Context InternalControlSession session, @Context EncoderCapabilities capabilities, @Context HttpServletRequest request, @HeaderParam("user-agent") String userAgent) {
        String userName = securityContext.getUserPrincipal().getName();
        String encoderName = targetedPrincipals.get(TargetType.ENCODER).getName();

        try {
            Optional<AlarmMetaRule> originalRule = encoderAlarmsStoreManager.getAlarm(data.getId()).filter(r -> isRuleOfEncoder(data.getId()));
            if (!originalRule.isPresent()) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
            }

            // Compared against the stored rule before it is replaced: enabled to disabled gives
            // false, disabled to enabled gives true, and any other pair leaves null so no status
            // entry is logged.
            Boolean statusChange = null;
            if (originalRule.get().getStatus() == AlarmMetaRule.Status.STATUS_ENABLED
                    && data.getStatus() == AlarmMetaRule.Status.STATUS_DISABLED) {
                statusChange = false;
            } else if (originalRule.get().getStatus() == AlarmMetaRule.Status.STATUS_DISABLED
                    && data.getStatus() == AlarmMetaRule.Status.STATUS_ENABLED) {
                statusChange = true;
            }

            encoderAlarmsStoreManager.updateAlarm(session, encoderName, userName, capabilities, data);
            cluster.notifyCAMSUpdate();

            String auditUserName = securityContext.getUserPrincipal().getName();

            AuditLog.log(AuditLog.AuditLogType.ALARM_RULE_CHANGE, new AlarmRuleChangeMetaData("EDIT", auditUserName, data.getName(), data.getAllEncoders(), userAgent, request.getRemoteAddr()));

            if (statusChange != null) {
                // The status entry carries an empty encoder list, unlike the EDIT entry before it.
                AuditLog.log(AuditLog.AuditLogType.ALARM_RULE_CHANGE, new AlarmRuleChangeMetaData(statusChange ? "ENABLE" : "DISABLE", auditUserName, data.getName(), Collections.emptyList(), userAgent, request.getRemoteAddr()));
            }
        } catch (AlarmConfigurationException | ScheduleActionsStoreException e) {
            throw RestErrorException.build(Response.Status.NOT_ACCEPTABLE, e.getMessage());
        }

        return Response.ok().build();
    }

    /**
     * Uses the same scoping as getAlarmRule: an unknown or out-of-scope id gives 400 invalid_id,
     * and a store that reports failure gives 406 delete_failed.
     */
    @Path("/rules/{id}")
    @DELETE
    @RequiresPermission(value = PermissionType.MANAGE_ALARM_RULES, targetType = TargetType.ENCODER)
    public Response deleteAlarmRule(@PathParam("id") String id, @Context InternalControlSession session, @Context HttpServletRequest request, @HeaderParam("user-agent") String userAgent) {
        String userName = securityContext.getUserPrincipal().getName();
        RBACPrincipal encoderPrincipal = targetedPrincipals.get(TargetType.ENCODER);
        Optional<AlarmMetaRule> oRule =  encoderAlarmsStoreManager.getAlarm(id).filter(r -> isRuleOfEncoder(id));

        if (oRule.isPresent()) {
            if (!encoderAlarmsStoreManager.deleteAlarm(session, encoderPrincipal.getName(), userName, id)) {
                throw RestErrorException.build(Response.Status.NOT_ACCEPTABLE, "delete_failed");
            }
            cluster.notifyCAMSUpdate();
            // Name and encoders come from the rule read before deletion, since they cannot be
            // fetched once it is gone.
            AuditLog.log(AuditLog.AuditLogType.ALARM_RULE_CHANGE, new AlarmRuleChangeMetaData("DELETE", userName, oRule.get().getName(), oRule.get().getAllEncoders(), userAgent, request.getRemoteAddr()));

        } else {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_id");
        }

        return Response.ok().build();
    }

    /**
     * True when the rule is one of the targeted encoder's rules, as the list endpoint gives them.
     */
    private boolean isRuleOfEncoder(String id) {
        // Reloads the full list for each check and compares ids exactly, so every rule endpoint
        // that scopes by id pays one extra list fetch.
        return encoderAlarmsStoreManager.getAlarms(targetedPrincipals.get(TargetType.ENCODER).getName(),
                securityContext.getUserPrincipal().getName()).stream().anyMatch(r -> id.equals(r.getId()));
    }
}
