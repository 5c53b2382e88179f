/*
 * Reads and writes an encoder's secure-connect settings as JSON, guarded by the encoder's
 * secure-connect capability. The GET handler builds its response with build(), which clamps the
 * stored bandwidth percent, parses the stored config text into an array, and adds fixed limits.
 * The POST handler turns the request body into new EncoderSettings through
 * encoderSettingsFromJSONSettings and passes them to the config executor. Both methods use the
 * keys ippt_bandwidth_percent and ippt_config. The config is stored as JSON text and exposed as an
 * array.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Arrays;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

@RequestScoped
public class EncoderSecureConnectResource {
    /**
     * The same list validates Direction on input and is sent to clients in the GET response.
     */
    private static final String[] DIRECTION_OPTIONS = new String[]{"In", "Out"};

    /**
     * build clamps the stored bandwidth into these limits, while the parser rejects out-of-range
     * values through the validator. All four limits are also sent to clients.
     */
    private static final int BANDWIDTH_MIN = 1;
    private static final int BANDWIDTH_MAX = 50;
    private static final int PORT_MIN = 0;
    private static final int PORT_MAX = 65535;

    @Context
    EncoderConfigCommandExecutor m_encoderConfig;

    @Context
    ControlLookup m_controlLookup;

    @GET
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    public Response getSecureConnectSettings(@PathParam("encoderName") String encoderName, @Context EncoderCapabilities capabilities, @Context EncoderSettings settings) {
        try {
            if (capabilities.getSupportsSecureConnect()) {
                JSONObject m = build(settings);
                return Response.ok(m.toString()).build();
            } else {
                // An encoder without the capability gets 204 No Content rather than an error.
                return Response.noContent().build();
            }
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().error("Problem getting secure connect settings", e);
            return Response.serverError().build();
        }
    }

    @Consumes("application/json")
    @POST
    @RequiresPermission(value = PermissionType.EDIT_SECURE_CONNECT, targetType = TargetType.ENCODER)
    public Response setSecureConnectSettings(String jsonSettings, @PathParam("encoderName") String encoderName, @Context InternalControlSession internalSession, @Context EncoderCapabilities capabilities) {
        // Without the capability, execution falls through to the 400 at the end.
        if (capabilities.getSupportsSecureConnect()) {
            try {
                EncoderSettings newSettings = encoderSettingsFromJSONSettings(jsonSettings);
                m_encoderConfig.updateConfig(internalSession, encoderName, newSettings);

                return Response.ok().build();
            } catch (TVICommandException e) {
                Slf4jLoggerManager.getSystemLogger().info("failed to parse secure connection settings", e);
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().error("Problem getting secure connect settings", e);
                throw new ServerErrorException(Status.INTERNAL_SERVER_ERROR, e);
            }
        }
        throw new BadRequestException("Not supported by encoder.");
    }

    public static JSONObject build(EncoderSettings settings) {
        JSONObject m = new JSONObject();

        int bandwidth = settings.getInteger("ippt_bandwidth_percent");
        // For example, a stored value of 0 becomes 1 and 75 becomes 50, so the output is always
        // between 1 and 50.
        if (bandwidth <= 0) {
            bandwidth = BANDWIDTH_MIN;
        }
        if (bandwidth > BANDWIDTH_MAX) {
            bandwidth = BANDWIDTH_MAX;
        }
        m.put("ippt_bandwidth_percent", bandwidth);

        String config = settings.getString("ippt_config");
        if (config == null) {
            // With no stored config, the output is an empty array. Text that is not a JSON array
            // throws JSONException.
            config = "[]"; //empty json list
        }
        m.put("ippt_config", new JSONArray(config));

        m.put("Direction_options", OrgJSONUtils.arrayAsJsonArray(DIRECTION_OPTIONS));
        m.put("Bandwidth_min", BANDWIDTH_MIN);
        m.put("Bandwidth_max", BANDWIDTH_MAX);
        m.put("Port_min", PORT_MIN);
        m.put("Port_max", PORT_MAX);
        return m;
    }

    public EncoderSettings encoderSettingsFromJSONSettings(String jsonSettings) {
        JSONObject json = new JSONObject(jsonSettings);
        EncoderSettings newSettings = new EncoderSettings();
        JSONArray config = new JSONArray();
        // Each line is rebuilt from exactly four fields, so any extra keys are dropped.
        // Description defaults to empty, while Direction, IPAddress and Port must be present or a
        // JSONException is thrown.
        JSONArray ipptConfig = json.getJSONArray("ippt_config");
        for (int i = 0; i < ipptConfig.length(); i++) {
            JSONObject ipptConfigLine = ipptConfig.getJSONObject(i);
            JSONObject newJsonLine = new JSONObject();
            newJsonLine.put("Direction", WebInputValidator.validateIn(ipptConfigLine.getString("Direction"), Arrays.asList(DIRECTION_OPTIONS)));
            newJsonLine.put("Description", ipptConfigLine.optString("Description"));
            newJsonLine.put("IPAddress", WebInputValidator.validateIPv4(ipptConfigLine.getString("IPAddress")));
            newJsonLine.put("Port", WebInputValidator.validateRange(ipptConfigLine.getInt("Port"), PORT_MIN, PORT_MAX));
            config.put(newJsonLine);
        }
        newSettings.put("ippt_bandwidth_percent", WebInputValidator.validateRange(json.getInt("ippt_bandwidth_percent"), BANDWIDTH_MIN, BANDWIDTH_MAX));
        newSettings.put("ippt_config", config.toString());


        return newSettings;
    }
}
