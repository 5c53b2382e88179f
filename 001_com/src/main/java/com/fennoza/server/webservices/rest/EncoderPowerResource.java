/*
 * Serves an encoder's power settings over REST, using the encoder's capabilities JSON as the list
 * of settings and the options each one allows. The GET handler annotates that capability array in
 * place with an enabled flag and the option matching the encoder's current value. The PUT handler
 * reads the same shape back, keeps only values the capabilities allow, and passes them to the
 * encoder config executor. The POST handler on /consumed/reset writes an audit record and queues a
 * reset command on the encoder's control session, or answers 404 when no session exists. The GET
 * handler and allowedPowerSettings both read capabilities through the injected provider.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.logging.model.beans.EncoderChangeMetaData;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.service.RemoteServerSSLClientFactory;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.AuditLog.AuditLogType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resource for managing Power-related settings on an Encoder.
 */
@RequestScoped
public class EncoderPowerResource
{
    /**
     * The GET handler writes these keys into its output and the PUT handler reads id and
     * current_value.setting back, so a client can send a GET response back unchanged.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CURRENT_VALUE = "current_value";
    public static final String SETTING = "setting";

    /**
     * In the capabilities, "enabled" may hold a conditional object; after
     * processEnablementSettings it holds a plain boolean.
     */
    public static final String SETTING_ENABLED = "enabled";
    public static final String OPTIONS = "options";
    public static final String ENCODER_SETTING_CONDITIONAL = "encoder_setting_conditional";
    public static final String DISABLED_MSG = "disabled_msg";
    public static final String ENCODER_SETTING = "encoder_setting";
    public static final String ENCODER_SETTING_VALUE = "encoder_setting_value";

    @Context
    private EncoderConfigCommandExecutor m_encoderConfig;

    @Context
    private ControlLookup m_controlLookup;

    @Context
    private ClusterServer clusterServer;

    @Context
    private Controller controller;

    @Context
    private Provider<EncoderCapabilities> capabilities;

    @Context
    private TargetedPrincipals targetedPrincipals;

    @Context
    private RemoteServerSSLClientFactory remoteServerSSLClientFactory;

    @Context
    private SecurityContext securityContext;

    @GET
    @Produces("application/json")
    @RequiresPermission(value = PermissionType.MONITOR_ENCODERS, targetType = TargetType.ENCODER)
    public Map<String, JSONArray> get(@Context EncoderSettings settings)
    {
        EncoderCapabilities caps = capabilities.get();
        // Absent power settings become an empty array, so the response still has a power_settings
        // key with no entries.
        JSONArray powerSettings = caps.getPowerSettings().orElse(new JSONArray());
        JSONObject setting;

        for (int i = 0; i < powerSettings.length(); i++)
        {
            // Each entry object is modified directly, and the same powerSettings array is what
            // gets returned.
            String id = (setting = powerSettings.optJSONObject(i)).optString(ID);
            // If the encoder has no value for this id, this is null, and the option match below
            // never succeeds because optString never returns null.
            String currentSetting = settings.get(id);

            processEnablementSettings(setting, settings);

            // Entries without options still get their enablement fields but never a current_value.
            JSONArray options = setting.optJSONArray(OPTIONS);

            if (options == null)
                continue;

            for (int j = 0; j < options.length(); j++)
            {
                JSONObject option = options.optJSONObject(j);

                // The first matching option wins. For example, with options
                // [{setting:"0"},{setting:"1"}] and an encoder value of "1", current_value becomes
                // the second object.
                if (StringUtils.equals(option.optString(SETTING), currentSetting))
                {
                    setting.put(CURRENT_VALUE, option);

                    break;
                }

            }
        }

        // The single key power_settings is the same key the PUT handler reads.
        Map<String, JSONArray> m = new HashMap<>();

        m.put("power_settings", powerSettings);

        return m;
    }

    /**
     * Processes the conditionals which drive the enablement settings.
     * 
     * @param setting the setting.
     * @param settings all settings.
     */
    private void processEnablementSettings(JSONObject setting, EncoderSettings settings)
    {
        // There are three outcomes: no "enabled" block sets it to true, a block with a conditional
        // replaces it with a boolean, and a block without a conditional is left as it is.
        JSONObject enabledSetting = setting.optJSONObject(SETTING_ENABLED);

        if (enabledSetting != null)
        {
            JSONObject enabledConditional = enabledSetting.optJSONObject(ENCODER_SETTING_CONDITIONAL);

            if (enabledConditional != null)
            {
                String encoderSetting = enabledConditional.getString(ENCODER_SETTING);
                // getBoolean throws JSONException if the value is missing or not a boolean. The
                // resulting "true" or "false" is compared ignoring case.
                String encoderSettingValue = String.valueOf(enabledConditional.getBoolean(ENCODER_SETTING_VALUE));

                String value = settings.get(encoderSetting);

                // For example, a conditional requiring true with an encoder value of "TRUE" gives
                // enabled=true. An absent encoder value gives null, which compares as false.
                setting.put(SETTING_ENABLED, StringUtils.equalsIgnoreCase(value, encoderSettingValue));
                // The message is copied whether or not the setting ends up enabled, and getString
                // throws if it is absent.
                setting.put(DISABLED_MSG, enabledConditional.getString(DISABLED_MSG));
            }
        }
        else
            setting.put(SETTING_ENABLED, true);
    }
    
    @PUT
    @Consumes("application/json")
    @RequiresPermission(value = PermissionType.EDIT_POWER_SETTINGS, targetType = TargetType.ENCODER)
    public Response set(@Context InternalControlSession internalSession, JSONObject newSettingsJson)
    {
        // A null body or an empty power_settings array skips the update but still returns 200 OK.
        if (newSettingsJson != null && newSettingsJson.optJSONArray("power_settings").length() > 0)
        {
            EncoderSettings settings = new EncoderSettings();
            // The allowed values are built once from the current capabilities before any entry is
            // checked.
            Map<String, Set<String>> allowed = allowedPowerSettings();

            for (int i = 0; i < newSettingsJson.optJSONArray("power_settings").length(); i++)
            {
                JSONObject setting = newSettingsJson.optJSONArray("power_settings").optJSONObject(i);

                // Entries lacking id or current_value are skipped without error.
                if (setting.has(ID) && setting.has(CURRENT_VALUE))
                {
                    String id = setting.optString(ID);
                    String value = setting.optJSONObject(CURRENT_VALUE).optString(SETTING);
                    Set<String> values = allowed.get(id);

                    // A value is kept only if its id exists in the capabilities and the value is
                    // one of that id's options. For example, with allowed {"0","1"}, a value of
                    // "2" is dropped. updateConfig still runs even if every entry was dropped.
                    if (values != null && values.contains(value))
                        settings.put(id, value);
                }
            }

            // The encoder is named by the targeted principal, not by a request parameter.
            m_encoderConfig.updateConfig(internalSession, targetedPrincipals.get(TargetType.ENCODER).getName(), settings);
        }

        return Response.ok().build();
    }

    /**
     * Builds the power setting ids of the encoder with the option values each of them accepts.
     *
     * @return map of setting id to its option values.
     */
    private Map<String, Set<String>> allowedPowerSettings()
    {
        Map<String, Set<String>> allowed = new HashMap<>();
        JSONArray powerSettings = capabilities.get().getPowerSettings().orElse(new JSONArray());

        for (int i = 0; i < powerSettings.length(); i++)
        {
            JSONObject setting = powerSettings.optJSONObject(i);

            // Non-object entries are skipped. An entry without options maps to an empty set, so
            // the PUT handler rejects every value for it.
            if (setting == null)
                continue;

            Set<String> values = new HashSet<>();
            JSONArray options = setting.optJSONArray(OPTIONS);

            if (options != null)
            {
                for (int j = 0; j < options.length(); j++)
                {
                    JSONObject option = options.optJSONObject(j);

                    if (option != null)
                        values.add(option.optString(SETTING));
                }
            }

            // If two entries share an id, the later entry's option set replaces the earlier one.
            allowed.put(setting.optString(ID), values);
        }

        return allowed;
    }

    @POST
    @Path("/consumed/reset")
    @RequiresPermission(value = PermissionType.EDIT_POWER_SETTINGS, targetType = TargetType.ENCODER)
    public Response zeroPowerConsumed(@Context HttpServletRequest request, @Context InternalControlSession internalSession)
    {
        // If no control session is found, the request ends in 404 "encoder_offline" and no audit
        // record is written.
        Optional<Session> session = m_controlLookup.getSession(targetedPrincipals.get(TargetType.ENCODER).getName());

        if (session.isPresent())
        {
            // The audit record is written before the command is queued.
            AuditLog.log(AuditLogType.ENCODER_CHANGE,
                new EncoderChangeMetaData("POWER_CONSUMPTION_DATA_RESET",
                Collections.singleton(targetedPrincipals.get(TargetType.ENCODER)),
                (RBACPrincipal)securityContext.getUserPrincipal(), Optional.ofNullable(request)));

            // The 200 reply is built right after queueCommand returns and carries no result from
            // the encoder.
            internalSession.queueCommand(new RestApiCommand("/power/consumed/reset", "POST", null, "encoder"), session.get().sessionName);

            return Response.ok().build();
        }
        else
            throw RestErrorException.build(Status.NOT_FOUND, "encoder_offline");
    }
}
