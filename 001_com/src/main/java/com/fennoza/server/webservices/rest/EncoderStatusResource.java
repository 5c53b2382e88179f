/*
 * Serves a REST resource for one encoder. The GET handler builds a JSON status document and the
 * PUT /toggle handler flips whether the encoder uses its backup server. GET fills one JSONObject
 * from the injected capability and component info. It then passes that object through two private
 * helpers, which add live status values from a status query and profile details from stored
 * settings. Last, it adds firmware-update progress and the licence assignment for the targeted
 * encoder principal. Exceptions in the status query are logged and swallowed, so the response
 * still returns whatever fields were gathered.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.domain.EncoderStatusQuery;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.GetEncoderStatus;
import com.fennoza.protocol.xml.data.EncoderEventData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.commands.EncoderStatusCommandExecutor;
import com.fennoza.server.webservices.rest.filters.PermissionsCheck;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.util.EncoderUtil;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

@RequestScoped
@PermissionsCheck
public class EncoderStatusResource {

    /**
     * Used both to read the stored encoder settings (profile details and toggle) and to write the
     * toggled backup-server flag.
     */
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;

    /**
     * Runs the status query whose event list supplies the live values in getEncoderStatus(session,
     * ...).
     */
    @Context
    EncoderStatusCommandExecutor m_encoder_status_config;

    @Context
    LicenceManager m_licence_manager;
    
    @Context
    Controller controller;

    /**
     * Resolves the principal of the encoder this request targets; its name and UUID drive the
     * firmware-progress and licence lookups.
     */
    @Context
    TargetedPrincipals targetedPrincipals;

    /**
     * Gets the encoder status, including connection method, connection history, mobile network, signal strength, cpu temp,
     * battery, amp hours, network tech, active profile, comms protocol, backup server enabled, backup server active and
     * encoder event info. Additionally checks the current state of the firmware on the encoder.
     * @param encoderName The name of the encoder.
     * @param session The internal control session.
     * @return A JSON object containing the encoder status information and the firmware update progress.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    public Response getEncoderStatus(@PathParam("encoderName") String encoderName, @Context InternalControlSession session, 
            @Context EncoderCapabilities encoderCapabilities, @Context ComponentInfo encoderInfo, 
            @Context FirmwareUpdateTracker firmwareUpdateTracker) {

        // One object is built up in place; both helper methods below add to it and return that
        // same instance.
        JSONObject response = new JSONObject();
        
        response.put("name", encoderName);

        response.put("model", encoderCapabilities.getProductName());
        // When no friendly product name exists, the model is used, so friendly_name and platform
        // can hold the same value.
        response.put("friendly_name", encoderCapabilities.getFriendlyProductName().orElse(encoderCapabilities.getModel()));
        response.put("platform", encoderCapabilities.getModel());
        response.put("vendor", encoderInfo.getVendor());
        response.put("product_version", getFirmwareVersionString(encoderInfo));
        response.put("product_build", encoderInfo.getFirmwareBuild());
        response.put("connectionHistory", encoderCapabilities.getConnectionHistorySupported());
        response.put("power_consumed_zeroable", encoderCapabilities.isEedZeroable());
        response.put("firmware", encoderInfo.getFirmwareName());
        
        response.put("supports_firmware_upgrade", encoderCapabilities.supportsFirmwareUpgrade());

        // When the capabilities hide the internal MAC, the "mac" key is left out entirely rather
        // than set to null.
        if(!encoderCapabilities.hideInternalMACAddress()){
            response.put("mac", encoderInfo.getMacAddr());
        }
        response.put("imei_a", encoderInfo.getIMEI() );
        response.put("imei_b", encoderInfo.getIMEI_B() );
        response.put("imsi_a", encoderInfo.getIMSI() );
        response.put("imsi_b", encoderInfo.getIMSI_B() );
        response.put("serial_number", encoderInfo.getSerial() );
        
        // -200 marks an undefined uptime
        if(encoderInfo.getUptime() != -200) {
            response.put("uptime", encoderInfo.getUptime() );
        }
        
        // Status values go in before the profile details. If the status query throws, the keys
        // already put are kept and the profile step still runs.
        response = getEncoderStatus(session, encoderName, response);
        response = getActiveProfile(session, encoderName, response, encoderCapabilities);

        RBACPrincipal principal = targetedPrincipals.get(TargetType.ENCODER);

        // The tracker is looked up by the principal's name, while progress and error are then read
        // by its UUID.
        firmwareUpdateTracker.findStateForEncoder(principal.getName());
        final int percentComplete = firmwareUpdateTracker.getPercentComplete(principal.getUuid());
        response.put("updateProgress", percentComplete);

        // A negative progress value marks a failed update, so updateError appears only alongside a
        // negative updateProgress.
        if (percentComplete < 0) {
            response.put("updateError", firmwareUpdateTracker.getError(principal.getUuid()));
        }

        // The stored licence assignment for the encoder's UUID is sent in its string form.
        response.put("licence", LicenceManager.loadAssignment(principal.uuid).toString());

        return Response.ok().entity(response.toString()).build();
    }

    /**
     * Copies selected values from the encoder's status events into the response. Scalar keys are
     * overwritten by each later event that carries them. Connection-history entries accumulate
     * across all events into two arrays.
     */
    private JSONObject getEncoderStatus(InternalControlSession session, String encoderName, JSONObject response) {
        try {
            EncoderStatusQuery q = new EncoderStatusQuery();
            // Every name in this filter has a matching branch in the loop below; a key added here
            // needs a branch there to reach the response.
            q.setFilter("signal_strength, second_signal_strength, external_signal_strength, wifi_signal_strength, volt, current, cpu_temp, dvr_cpu_temp, mobile_network, mobile_network2, battery_charge, signal_bars, amphr, watthr, elapsed, cpu_usage, primary_connection_history, backup_connection_history");
            q.setRetrieveAll(false);

            GetEncoderStatus status = m_encoder_status_config.getStatus(session, encoderName, q);

            // The returned status carries the query back, now holding the event list.
            q = status.getQuery();

            List<EncoderEventData> encoderStatus = q.getEncoderStatus();

            JSONArray ph_connection_history = new JSONArray();
            JSONArray bh_connection_history = new JSONArray();
            // A null event list adds no values, but the two empty history arrays are still put
            // after the loop.
            if (encoderStatus != null) {
                for (EncoderEventData encoderEvent : encoderStatus) {
                    Long eventTime = encoderEvent.getTime();
                    Map<String, String> params = encoderEvent.getParams();
                    for (String k : params.keySet()) {
                        if (k.equals("mobile_network")) {
                            response.put("mobile_network_a", params.get(k));
                        }
                        if (k.equals("mobile_network2")) {
                            response.put("mobile_network_b", params.get(k));
                        }
                        if (k.equals("signal_strength")) {
                            // A non-numeric value makes parseInt throw NumberFormatException. The
                            // outer catch logs it and skips the remaining keys and both history
                            // arrays.
                            response.put("signal_strength_a", Integer.parseInt(params.get(k)));
                            response.put("network_tech_a", params.get("profile"));
                        }
                        if (k.equals("second_signal_strength")) {
                            response.put("signal_strength_b", Integer.parseInt(params.get(k)));
                            response.put("network_tech_b", params.get("second_profile"));
                        }
                        // NOTE: override the other value if we get an external signal strength
                        if (k.equals("external_signal_strength")) {
                            // Unlike second_signal_strength, this value is stored as the raw
                            // string. Within one event, whichever of the two keys the map yields
                            // later sets signal_strength_b and network_tech_b.
                            response.put("signal_strength_b", params.get(k));
                            response.put("network_tech_b", params.get("external_profile"));
                        }
                        if (k.equals("wifi_signal_strength")) {
                            response.put("wifi_signal_strength", Integer.parseInt(params.get(k)));
                        }
                        if (k.equals("volt")) {
                            response.put("voltage", params.get(k));
                        }
                        if (k.equals("current")) {
                            response.put("current", params.get(k));
                        }
                        if (k.equals("cpu_temp")) {
                            String temp_string = params.get(k);
                            JSONObject temperature = new JSONObject();
                            if(temp_string != null) {
                                try {
                                    // One decimal place, rounded up. For example, "41.23" gives
                                    // celsius "41.3", and 41.23 * 1.8 + 32 = 106.214 gives
                                    // farrenheit "106.3"; "40" gives "40" and "104".
                                    DecimalFormat df = new DecimalFormat("#.#");
                                    df.setRoundingMode(RoundingMode.CEILING);

                                    double temp_in_celsius = Double.parseDouble(temp_string);
                                    double temp_in_farrenheit = temp_in_celsius * 1.8 + 32;

                                    temperature.put("celsius", df.format(temp_in_celsius));
                                    temperature.put("farrenheit", df.format(temp_in_farrenheit));
                                }
                                catch (java.lang.NumberFormatException e)
                                {
                                    // A non-numeric reading is passed through as celsius only,
                                    // with no farrenheit key.
                                    temperature.put("celsius", temp_string);
                                }
                            }
                            // A null reading still puts an empty temperature object.
                            response.put("cpu_temp", temperature);
                        }
                        // Same conversion as cpu_temp, but stored under "dvr_temp".
                        if (k.equals("dvr_cpu_temp")) {
                            String temp_string = params.get(k);
                            JSONObject temperature = new JSONObject();
                            if(temp_string != null) {
                                try {
                                    DecimalFormat df = new DecimalFormat("#.#");
                                    df.setRoundingMode(RoundingMode.CEILING);

                                    double temp_in_celsius = Double.parseDouble(temp_string);
                                    double temp_in_farrenheit = temp_in_celsius * 1.8 + 32;

                                    temperature.put("celsius", df.format(temp_in_celsius));
                                    temperature.put("farrenheit", df.format(temp_in_farrenheit));
                                }
                                catch (java.lang.NumberFormatException e)
                                {
                                    temperature.put("celsius", temp_string);
                                }
                            }
                            response.put("dvr_temp", temperature);
                        }
                        if (k.equals("battery_charge")) {
                            response.put("battery_charge", params.get(k));
                        }
                        if (k.equals("signal_bars")) {
                            response.put("signal_bars_a", params.get(k));
                        }
                        if (k.equals("cpu_usage")) {
                            String cpu_usage = params.get(k);
                            if(cpu_usage != null) {
                                // Keeps only the text before the first space and appends the HTML
                                // entity for a percent sign. For example "12 %" becomes "12&#37;".
                                // A null value is put as null.
                                if(cpu_usage.contains(" ")) {
                                    cpu_usage = cpu_usage.substring(0, cpu_usage.indexOf(" "));
                                }
                                cpu_usage += "&#37;";
                            }
                            response.put("cpu_usage", cpu_usage);
                        }
                        if (k.equals("primary_connection_history")) {
                            String ph_connection_event = params.get(k);
                            // The -1 limit keeps trailing empty fields, so "LTE,modem,profA,up,"
                            // still yields five parts.
                            String[] splited = ph_connection_event.split(",", -1);
                            // Only entries with exactly five comma-separated fields are recorded;
                            // any other count is dropped without logging. For example,
                            // "LTE,modem1,profA,connected,ok" becomes one entry stamped with the
                            // event's time.
                            if (splited.length == 5) {
                                JSONObject event_data = new JSONObject();

                                event_data.put("pri_connection_time", eventTime);
                                event_data.put("pri_connection_type", splited[0]);
                                event_data.put("pri_connection_name", splited[1]);
                                event_data.put("pri_connection_profile", splited[2]);
                                event_data.put("pri_connection_event", splited[3]);
                                event_data.put("pri_connection_summary", splited[4]);
                                ph_connection_history.put(event_data);
                            }

                        } else if (k.equals("backup_connection_history")) {
                            String bh_connection_event = params.get(k);
                            String[] splited = bh_connection_event.split(",", -1);
                            if (splited.length == 5) {
                                JSONObject event_data = new JSONObject();
                                event_data.put("pri_connection_time", eventTime);
                                event_data.put("pri_connection_type", splited[0]);
                                event_data.put("pri_connection_name", splited[1]);
                                event_data.put("pri_connection_profile", splited[2]);
                                event_data.put("pri_connection_event", splited[3]);
                                event_data.put("pri_connection_summary", splited[4]);
                                bh_connection_history.put(event_data);
                            }
                        }
                        // These three values are copied unchanged under their own key names.
                        switch (k) {
                            case "amphr":
                                response.put(k, params.get(k));
                                break;
                            case "watthr":
                                response.put(k, params.get(k));
                                break;
                            case "elapsed":
                                response.put(k, params.get(k));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            
            // Both arrays are put even when empty, unless an exception ended processing earlier.
            response.put("pri_connection_history_entries", ph_connection_history);
            response.put("bak_connection_history_entries", bh_connection_history);
           
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while getting encoder status.", e);
        }
        
        return response;
    }

    /**
     * Adds profile and connection details when the encoder settings can be loaded; if they can't,
     * the response is returned unchanged.
     */
    private JSONObject getActiveProfile(InternalControlSession session, String encoderName, JSONObject response, EncoderCapabilities encoderCapabilities) {
        m_encoderConfig.getEncoderSettings(session, encoderName).ifPresent(settings -> {
            // A connection_profile setting takes priority; otherwise the stream_1_profile value is
            // used.
            response.put("active_profile", settings.has("connection_profile") ? settings.getString("connection_profile") : settings.getString("stream_1_profile"));
            response.put("comms_protocol", getCommsProtocolString(settings.getString("ctrl_comms_method")));
            response.put("connection_methods", EncoderUtil.buildConnectionMethodsString(encoderCapabilities, settings));
            // The current connection method is derived from the settings, then turned into a
            // display name using the capabilities.
            response.put("current_connection_method", EncoderUtil.getConnectionMethodName(encoderCapabilities, settings, EncoderUtil.getConnectionMethod(settings)));
            // Reports whether failover is configured (enabled) separately from whether the second
            // server is currently in use (active).
            response.put("backup_server_enabled", settings.getBoolean("server_failover_enabled"));
            response.put("backup_server_active", settings.getBoolean("use_second_server"));
        });

        return response;
    }

    /**
     * Maps the ctrl_comms_method code to display text: null gives "Unknown", "STD" gives
     * "Standard", "MUX" gives "Mux", and any other code takes the final else branch. Comparisons
     * are case-sensitive.
     */
    private String getCommsProtocolString(String commsProtocolValue) {
        String retVal = "Unknown";
        if(commsProtocolValue == null) {
            retVal = "Unknown";
        } else if(commsProtocolValue.equals("STD")) {
            retVal = "Standard";
        } else if(commsProtocolValue.equals("MUX")) {
            retVal = "Mux";
        } else {
            retVal = "Unkown";
        }
        return retVal;
    }
    
    /**
     * Gets a human readable string for the firmware version.
     * @param info The ComponentInfo object containing the encoder info.
     * @return The human readable firmware version, this includes whether or not the firmware is using No Crypto.
     */
    private String getFirmwareVersionString(ComponentInfo info) {
        // A null version, or one without a dot, is returned unchanged.
        String retVal = info.getFirmwareVersion();
        
        if (retVal != null && retVal.contains(".")) {
            String[] firmware_values = retVal.split("\\.");

            // Versions with fewer than three dot-separated parts, such as "2.3", are returned as
            // they are.
            if (firmware_values.length < 3) {
                return retVal;
            }

            String msb_string = firmware_values[0];
            String lsb_string = firmware_values[1];
            String micro_string = firmware_values[2];
            boolean is_no_crypto = false;

            // The third part is parsed as hex, and bit 0x80 flags No Crypto. For example, "2.3.85"
            // gives 0x85 = 133; masking off 0x80 leaves 5, so the result is "2.3.5 (No Crypto)". A
            // non-hex third part throws NumberFormatException, which is not caught here.
            int micro = Integer.valueOf(micro_string, 16);
            if(((micro & 0x80) == 0x80)) {
                micro_string = Integer.toString(micro & (~0x80));
                is_no_crypto = true;
            }

            retVal = msb_string + "." + lsb_string + "." + micro_string + (is_no_crypto ? " (No Crypto)" : "");
        }
        
        return retVal;
    }
    
    /** Toggle connection to backup server
     * @param encoderName The name of the encoder.
     * @param session Session context
     * @return Possible return values are:<br>
     * 200 - ok<br>
     * 400 - backup server destination not present<br>
     * 404 - (exception: encoder settings could not be loaded)<br>
     */
    @PUT
    @Path("/toggle")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = PermissionType.EDIT_CONNECTION_PROFILES, targetType = TargetType.ENCODER)
    public Response toggleServerConnection(@PathParam("encoderName") String encoderName, @Context InternalControlSession session) {

        // Stays 200 unless the backup address check below replaces it.
        Response returnResponse = Response.ok().build();

        try {
            // NotFoundException is a WebApplicationException, so a missing settings load ends up
            // as a 404 through the catch below.
            EncoderSettings encoderSettings = m_encoderConfig.getEncoderSettings(session, encoderName).orElseThrow(() -> new NotFoundException("Failed to load encoder settings."));

            // With no backup address configured or an empty one, the request gets 400 and no
            // config change is sent.
            if (!encoderSettings.has("second_server_address")
                    || encoderSettings.getString("second_server_address").isEmpty()) {
                returnResponse = Response.status(Status.BAD_REQUEST).build();
            }
            else {
                EncoderSettings settings = new EncoderSettings(); // empty
                // The new value is the inverse of the stored flag. Because only this one key is
                // put into the fresh settings object, the update carries nothing else.
                settings.put("use_second_server", !encoderSettings.getBoolean("use_second_server"));
                m_encoderConfig.updateConfig(session, encoderName, settings);
            }
            
        }
        catch (WebApplicationException e) {
            // Rethrowing keeps the exception's own HTTP status as the response after it is logged.
            Slf4jLoggerManager.getSystemLogger().error("Re-throwing WebApplicationException in toggle server connection", e);
            throw e;
        }

        return returnResponse;
    }
}
