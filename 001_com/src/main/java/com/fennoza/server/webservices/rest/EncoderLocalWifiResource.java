/*
 * Serves GET and PUT requests for an encoder's local Wi‑Fi access point settings, translating
 * between the REST local_wifi_* fields and the encoder's stored settings. Both methods first read
 * the local Wi‑Fi block from the encoder capabilities. If that block does not report
 * local_wifi_config_supported, GET returns an unsupported stub and PUT returns 304 Not Modified.
 * Otherwise the capabilities' comms setting version picks the storage layout: version 2 keeps the
 * access point inside a JSON string stored under the settings key named by wifi_comms_setting, and
 * any other version uses flat lwdl_* keys. Before touching anything, PUT checks the permissions
 * that permissionsFromSettings derives from the keys the request sends.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.logging.model.beans.PermissionDeniedMetaData;
import com.fennoza.server.logging.model.beans.RestAPIRequestMetaData;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.auth.PasswordUtils;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;

import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is created per request, so the injected fields below belong to the current request
 * only.
 */
@RequestScoped
public class EncoderLocalWifiResource
{
    /**
     * Loads full encoder settings and applies partial updates; only the PUT handler uses it.
     */
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;
    
    @Context
    ControlLookup m_controlLookup;
    
    /**
     * Resolved through the provider on each use, both for the permission check and for listing the
     * caller's actual permissions in the denial message.
     */
    @Context
    Provider<AccessControlProvider> m_acp;
    
    /**
     * Read only to attach request details to the permission-denied audit entry; it is wrapped in
     * Optional.ofNullable, so a null request is still accepted there.
     */
    @Context
    HttpServletRequest m_request;
    
    public EncoderLocalWifiResource() {
        
    }
    
    
    /**
     * Get Local Wifi Network Settigs
     * @param encoderName name of the encoder.
     * @return Response containing Local Wifi Settings JSON containing:
     * <br><br>
     * <b>JSON fields</b> (*optional fields):<br>
     *  local_wifi_network_ip (String)(optional)<br>
     *  local_wifi_ssid (String)(optional)<br>
     *  local_wifi_dhcp_enable (boolean)(optional)<br>
     *  local_wifi_wpa_psk (String)(optional)<br>
     *  local_wifi_timeout (int)(optional)<br>
     *  local_wifi_mode (On/Off/Switched) (optional)<br>
     *  local_wifi_enable_access_point (boolean)(optional)<br>
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    public Response getLocalWifiSettings(@PathParam(value="encoderName") String encoderName,
            @Context EncoderCapabilities encoderCaps,
            @Context EncoderSettings encoderSettings) 
    {
        
        // WebApplicationExceptions are rethrown unchanged. Anything else is logged and becomes a
        // 500, including a JSONException when a required capability key such as wifi_comms_setting
        // is missing.
        try 
        {
            // The capabilities block is the base of the response, so any extra capability flags it
            // carries reach the client alongside the fields added below.
            JSONObject wifiJson = encoderCaps.getLocalWifi().orElse(new JSONObject());
            if (wifiJson.optBoolean("local_wifi_config_supported", false))
            {
                // Version 2 stores the access point as JSON text inside one setting; every other
                // version uses individual lwdl_* settings.
                if (encoderCaps.getCommsSettingVersion() == 2)
                {
                    // wifi_comms_setting names the settings key that holds the comms JSON;
                    // getString throws if the capabilities lack it.
                    String name = wifiJson.getString("wifi_comms_setting");
                    JSONObject commSettings = new JSONObject(encoderSettings.getString(name));
                    // A comms setting without an access_point object yields an empty one, so the
                    // optX reads below fall back to empty strings, false and a timeout of 5.
                    JSONObject apSettings = Optional.ofNullable(commSettings.optJSONObject("access_point")).orElseGet(JSONObject::new);
                    
                    // Maps the stored mode to the REST value case-insensitively: "AP" gives On,
                    // "SWITCHED" gives Switched, and "INFRA", a missing mode or any other value
                    // gives Off. This is the inverse of the mapping in setLocalWifiSettings.
                    switch (commSettings.optString("mode").toLowerCase())
                    {
                        case "ap":
                            wifiJson.put("local_wifi_mode", "On");
                            break;
                        case "switched":
                            wifiJson.put("local_wifi_mode", "Switched");
                            break;
                        case "infra":
                        default:
                            wifiJson.put("local_wifi_mode", "Off");
                            break;
                    }
                    
                    wifiJson.put("local_wifi_network_ip", apSettings.optString("ip"));
                    wifiJson.put("local_wifi_ssid", apSettings.optString("ssid"));
                    wifiJson.put("local_wifi_wpa_psk", apSettings.optString("ssid_key"));
                    wifiJson.put("local_wifi_dhcp_enable", apSettings.optBoolean("dhcp"));
                    // optInt falls back to 5 when timeout is absent or not numeric.
                    wifiJson.put("local_wifi_timeout", apSettings.optInt("timeout", 5));
                    // The access point switch is a top-level setting in both layouts, not part of
                    // the comms JSON.
                    wifiJson.put("local_wifi_enable_access_point", encoderSettings.getBoolean("lwdl_switch"));
                    // The flag defaults to true unless the capabilities explicitly carry false.
                    wifiJson.put("download_password_supported", wifiJson.optBoolean("download_password_supported", true));
                    
                }
                else
                {
                    
                    
                    // A missing lwdl_mode counts as Off. A value other than Off, On or Switched
                    // matches no branch, so local_wifi_mode stays as the capabilities supplied it,
                    // possibly absent.
                    if (!encoderSettings.has("lwdl_mode") || StringUtils.equalsIgnoreCase(encoderSettings.getString("lwdl_mode"), "Off"))
                    {
                        wifiJson.put("local_wifi_mode", "Off");
                    }
                    else if (encoderSettings.getString("lwdl_mode").toLowerCase().equals("On".toLowerCase()))
                    {
                        wifiJson.put("local_wifi_mode", "On");
                    }
                    else if (encoderSettings.getString("lwdl_mode").toLowerCase().equals("Switched".toLowerCase()))
                    {
                        wifiJson.put("local_wifi_mode", "Switched");
                    }
                    
                    // Blank stored values are normalised to empty strings.
                    wifiJson.put("local_wifi_network_ip", StringUtils.defaultIfBlank(encoderSettings.getString("lwdl_network_ip"), ""));
                    wifiJson.put("local_wifi_ssid", StringUtils.defaultIfBlank(encoderSettings.getString("lwdl_ssid"), ""));
                    wifiJson.put("local_wifi_wpa_psk", StringUtils.defaultIfBlank(encoderSettings.getString("lwdl_wpa_psk"), ""));

                    // Reported true only when the capabilities allow DHCP configuration and the
                    // setting is enabled. getBoolean throws, giving a 500, if
                    // local_dhcp_config_supported is absent from the capabilities.
                    wifiJson.put("local_wifi_dhcp_enable", wifiJson.getBoolean("local_dhcp_config_supported") && encoderSettings.getBoolean("lwdl_dhcp_enable"));
                    wifiJson.put("local_wifi_password", ""); //For security reasons, this field is not sent back to the user
                    // For example, a stored 0 is reported as 5, while 30 is reported as 30.
                    wifiJson.put("local_wifi_timeout", encoderSettings.getInteger("lwdl_timeout") > 0 ? encoderSettings.getInteger("lwdl_timeout") : 5); //Default to 5 if not already set.
                    wifiJson.put("local_wifi_enable_access_point", encoderSettings.getBoolean("lwdl_switch"));
                    wifiJson.put("download_password_supported", wifiJson.optBoolean("download_password_supported", true));
                }
            }
            else
            {
                // Unsupported encoders get explicit false flags and no mode, network or key
                // fields.
                wifiJson.put("local_wifi_config_supported", false);
                wifiJson.put("local_dhcp_config_supported", false);;
                wifiJson.put("local_wifi_enable_access_point", false);
            }
            
            return Response.ok().entity(wifiJson.toString()).build();
        }
        catch (WebApplicationException e) {
            Slf4jLoggerManager.getSystemLogger().error("Web exception getting lwdl settings", e);
            throw e;
        }
        catch (Exception e){
            Slf4jLoggerManager.getSystemLogger().error("Error getting lwdl settings", e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, e);
        } 
        
    }
    
    /**
     * Post Local Wifi Network Settigs
     * 
     * @param encoderName name of the encoder.
     * @param settings Local Wifi Settings JSON containing:
     * <br><br>
     *     <b>JSON fields</b>:<br>
     *      local_wifi_network_ip (String)<br>
     *      local_wifi_ssid (String)<br>
     *      local_wifi_dhcp_enable (boolean)<br>
     *      local_wifi_wpa_psk (String)<br>
     *      local_wifi_timeout (int)<br>
     *      local_wifi_mode (On/Off/Switched)<br>
     *      local_wifi_enable_access_point (boolean)<br>
     * @return ok when the settings were applied, not modified when the encoder does not support wifi config
     */
    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setLocalWifiSettings(@PathParam(value="encoderName") String encoderName,
            @Context InternalControlSession controlSession,
            @Context EncoderCapabilities encoderCaps,
            @Context SecurityContext securityContext,
            @Context TargetedPrincipals targetedPrincipals,
            JSONObject settings) 
    {
        // The caller and the encoder targeted by this request are the two principals of the
        // permission check.
        RBACPrincipal usr = (RBACPrincipal) securityContext.getUserPrincipal();
        RBACPrincipal encoder = targetedPrincipals.get(TargetType.ENCODER);
        
        // Permissions depend on which keys the body carries. For example, a body holding only
        // local_wifi_enable_access_point needs just ENABLE_LOCAL_WIFI_AP.
        Collection<Permission.PermissionType> requiredPermissions = permissionsFromSettings(settings);
        
        // dynamic permission checking
        if (!m_acp.get().hasAllPermissions(usr, encoder, requiredPermissions)) {
            // The denial is audited with the caller, the target, the required permissions and
            // request metadata before the 403 is raised. This happens outside the try below, so
            // the system logger does not log the ForbiddenException.
            AuditLog.log(AuditLog.AuditLogType.PERMISSION_DENIED, new PermissionDeniedMetaData(usr, new RBACPrincipal[]{encoder}, requiredPermissions.toArray(new Permission.PermissionType[requiredPermissions.size()]), new RestAPIRequestMetaData(Optional.ofNullable(m_request))));
            throw new ForbiddenException(String.format("%s lacks some required permissions from %s on target %s, has %s",
                    usr.getName(), requiredPermissions.toString(), encoder.getName(),
                    m_acp.get().getPermissions(usr, encoder)));
        }
        
        try 
        {
            JSONObject wifiJson = encoderCaps.getLocalWifi().orElse(new JSONObject());
            // When the capabilities do not report support, nothing is updated and the handler logs
            // and returns 304.
            if (wifiJson.optBoolean("local_wifi_config_supported", false))
            {
                // Collects only the keys this request changes; it is the only object passed to
                // updateConfig.
                EncoderSettings updatedSettings = new EncoderSettings();
                
                if (encoderCaps.getCommsSettingVersion() == 2)
                {
                    // The current settings are loaded so the existing comms JSON can be edited in
                    // place, keeping all its keys other than access_point and mode. A failed load
                    // gives 404.
                    EncoderSettings encoderSettings = m_encoderConfig.getEncoderSettings(controlSession, encoderName).orElseThrow(() -> new NotFoundException("Failed to load encoder settings."));
                    String commSetting = (wifiJson.getString("wifi_comms_setting"));
                    JSONObject commSettings = new JSONObject(encoderSettings.getString(commSetting));
                    
                    // The access_point object is rebuilt from the request alone, so earlier values
                    // are not carried over. The validator receives these bounds: ssid 1 to 31, key
                    // 8 to 62, timeout 5 to 60. A missing timeout is read as -1 and a missing dhcp
                    // flag as false.
                    JSONObject apSettings = new JSONObject();
                    apSettings.put("ip", WebInputValidator.validateIPv4(settings.optString("local_wifi_network_ip")));
                    apSettings.put("ssid", WebInputValidator.validateStringLengthBetween(settings.optString("local_wifi_ssid"), 1, 31));
                    apSettings.put("ssid_key", WebInputValidator.validateStringLengthBetween(settings.optString("local_wifi_wpa_psk"), 8, 62));
                    apSettings.put("timeout", WebInputValidator.validateRange(settings.optInt("local_wifi_timeout", -1), 5, 60));
                    apSettings.put("dhcp", settings.optBoolean("local_wifi_dhcp_enable", false));
                    
                    commSettings.put("access_point", apSettings);
                    
                    // Inverse of the GET mapping: on gives AP, switched gives SWITCHED, and off, a
                    // missing mode or any other value gives INFRA. Omitting local_wifi_mode
                    // therefore stores INFRA.
                    switch (settings.optString("local_wifi_mode").toLowerCase())
                    {
                        case "on":
                            commSettings.put("mode", "AP");
                            break;
                        case "switched":
                            commSettings.put("mode", "SWITCHED");
                            break;
                        case "off":
                        default:
                            commSettings.put("mode", "INFRA");
                    }
                    
                    // The whole comms JSON is written back as a string under its original key.
                    updatedSettings.put(commSetting, commSettings.toString());
                    // lwdl_switch is included only when the request sends the key, which is the
                    // case gated by the separate ENABLE_LOCAL_WIFI_AP permission.
                    if (settings.has("local_wifi_enable_access_point"))
                    {
                        updatedSettings.put("lwdl_switch", settings.optBoolean("local_wifi_enable_access_point", false));
                    }
                }
                else
                {
                    // The legacy layout uses the same validation bounds as version 2 but writes
                    // each field to its own lwdl_* key.
                    updatedSettings.put("lwdl_network_ip", WebInputValidator.validateIPv4(settings.optString("local_wifi_network_ip")));
                    updatedSettings.put("lwdl_ssid", WebInputValidator.validateStringLengthBetween(settings.optString("local_wifi_ssid"), 1, 31));
                    updatedSettings.put("lwdl_wpa_psk", WebInputValidator.validateStringLengthBetween(settings.optString("local_wifi_wpa_psk"), 8, 62));
                    updatedSettings.put("lwdl_timeout", WebInputValidator.validateRange(settings.optInt("local_wifi_timeout", -1), 5, 60));
                    if (settings.has("local_wifi_enable_access_point"))
                    {
                        updatedSettings.put("lwdl_switch", settings.optBoolean("local_wifi_enable_access_point", false));
                    }
                    updatedSettings.put("lwdl_dhcp_enable", settings.optBoolean("local_wifi_dhcp_enable", false));
                    // always encrypt the password when updating it
                    String pass = settings.optString("local_wifi_password", "");
                    // An empty or absent password leaves lwdl_web_pass out of the update. A
                    // non-empty one is passed to the validator with a minimum length of 5, then
                    // encrypted by PasswordUtils with the encoder name followed by "LWDL" as its
                    // first argument.
                    if (!StringUtils.isEmpty(pass))
                    {
                        updatedSettings.put("lwdl_web_pass", PasswordUtils.encryptPassword(encoderName + "LWDL", WebInputValidator.validateMinStringLength(pass, 5)));
                    }
                }                
                
                // Reached only when the update was built; on success the handler returns 200 with
                // no body.
                m_encoderConfig.updateConfig(controlSession, encoderName, updatedSettings);
            }
            else
            {
                Slf4jLoggerManager.getSystemLogger().error("Encoder does not support wifi config. ");
                return Response.notModified().build();
            }
            
            return Response.ok().build();
        }
        catch (JSONException e)
        {
            // Malformed request or capability JSON gives 400. This catch sits before the generic
            // Exception catch, which would otherwise turn these errors into 500.
            Slf4jLoggerManager.getSystemLogger().error("Bad request. Problem reading request json.", e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        catch (WebApplicationException e) {
            Slf4jLoggerManager.getSystemLogger().error("Web exception setting lwdl settings", e);
            throw e;
        }
        catch (Exception e){
            Slf4jLoggerManager.getSystemLogger().error("Error setting lwdl settings", e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, e);
        } 
    }
    
    /**
     * Maps each key in the request body to the permission needed to change it, ignoring unknown
     * keys. The set removes duplicates, so a body editing ssid and mode needs
     * EDIT_LOCAL_WIFI_SETTINGS once. An empty body gives an empty set.
     */
    public static Collection<Permission.PermissionType> permissionsFromSettings (JSONObject settings)
    {
        HashSet<Permission.PermissionType> requiredPermissions = new HashSet<>();
        settings.keys().forEachRemaining((key) -> {
            switch (key) {
                case  "local_wifi_network_ip":
                case  "local_wifi_ssid":
                case  "local_wifi_wpa_psk":
                case  "local_wifi_timeout":
                case  "local_wifi_dhcp_enable":
                case  "local_wifi_password":
                case  "local_wifi_mode":
                    requiredPermissions.add(Permission.PermissionType.EDIT_LOCAL_WIFI_SETTINGS);
                    break;
                case "local_wifi_enable_access_point":
                    requiredPermissions.add(Permission.PermissionType.ENABLE_LOCAL_WIFI_AP);
                    break;
            }
        });
        return requiredPermissions;
    }
    
}
