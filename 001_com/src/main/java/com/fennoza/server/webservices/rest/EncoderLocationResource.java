/*
 * Serves GET and PUT requests for an encoder's position source, which is either a GPS device on a
 * serial port or a fixed latitude and longitude. GET merges the location capabilities with the
 * stored settings and splits the stored "lat,lon" string. It adds GPS port details only when the
 * licence has DYNAMIC_LOCATION and the caller holds EDIT_GPS_SETTINGS. PUT builds a partial
 * settings update that enables at most one source, checking the chosen port through
 * PortInterrogator or the coordinates against their ranges. Each port has a virtual name shown to
 * clients and a mapping stored on the encoder; mapPortName converts on write and GET converts
 * back.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.PortInterrogator;
import com.fennoza.server.encoders.PortUser;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceFeature;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequestScoped
public class EncoderLocationResource
{
    /**
     * Applies the partial settings update built in PUT.
     */
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;
    
    @Context
    ControlLookup m_controlLookup;
    
    /**
     * Used in GET for the EDIT_GPS_SETTINGS check that decides whether GPS fields are returned.
     */
    @Context
    Provider<AccessControlProvider> m_acp;
    
    public EncoderLocationResource() {
    }
    
    
    /**
     * Get Encoder GPS and Static Location Settigs
     * @param encoderName name of the encoder.
     * @return Response containing EncoderLocationSettings JSON containing:
     * <br><br>
     * <b>JSON fields</b> (*only included if Edition supports DYNAMIC_LOCATION feature and user has EDIT_GPS_SETTINGS permission):<br>
     *      available_gps_ports JSONArray* (An array of available serial port names). Convenience use. <br>
     *      &nbsp&nbspeach entry contains:<br>
     *      &nbsp&nbsp&nbsp&nbspname: port name (String)(required)<br>
     *      &nbsp&nbsp&nbsp&nbspfriendly_name: user friendly port name (eg COM port says "Dante Card")  (String)(optional)<br>
     *      &nbsp&nbsp&nbsp&nbspbaud_rates: list of supported baud rates [9600,115200,etc](JSON array of integers) (required)<br>
     *      &nbsp&nbsp&nbsp&nbspenabled: true = port may be used for GPS, false = port in use by another cap (boolean)*<br>
     *      enable_gps: enable gps device (boolean)*<br>
     *      gps_baud_rate: selected baud rate (int)*<br>
     * <br>
     *      enable_static_location: enable static lat/lon (boolean)<br>
     *      static_lat: user set latitude (-90 - 90).(Decimal)<br>
     *      static_lon: user set longitude (-180 - 180) (Decimal)<br>
     *      <br><br>
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    @RequiresPermission(value=Permission.PermissionType.MONITOR_ENCODERS, targetType=TargetType.ENCODER)
    public Response getEncoderLocationSettings(@PathParam(value="encoderName") String encoderName,
            @Context EncoderCapabilities encoderCaps,
            @Context Licence encoderLicence,
            @Context SecurityContext securityContext,
            @Context TargetedPrincipals targetedPrincipals,
            @Context EncoderSettings encoderSettings) 
    {
        
        try 
        {
            // The capabilities are the base of the response and supply the available_gps_ports
            // list that is filtered below.
            JSONObject locSettings = encoderCaps.getLocationSettings().orElse(new JSONObject());
            
            PortInterrogator portInterrogator = new PortInterrogator(encoderSettings, encoderCaps);
            // Capabilities keyed by port name; a listed port without an entry here is dropped from
            // the returned list.
            Map<String, JSONObject> caps = portInterrogator.getAvailablePortsCapabillities();
            
            
            RBACPrincipal usr = (RBACPrincipal) securityContext.getUserPrincipal();
            RBACPrincipal encoder = targetedPrincipals.get(TargetType.ENCODER);
            // GPS fields need both conditions. Otherwise the response adds encoder_supports_gps
            // false and keeps any available_gps_ports list from the capabilities unfiltered.
            if (encoderLicence.getEdition().getFeatures().contains(LicenceFeature.DYNAMIC_LOCATION) && m_acp.get().hasAllPermissions(usr, encoder, Collections.singleton(PermissionType.EDIT_GPS_SETTINGS)))
            {
                locSettings.put("enable_gps", encoderSettings.getBoolean("use_gps_device"));
                // Written in encoder form first; it is replaced below by the virtual name of a
                // port whose mapping matches.
                locSettings.put("gps_serial_port", encoderSettings.getString("gps_serial_port"));
                locSettings.put("gps_baud_rate", encoderSettings.getInteger("gps_baud_rate"));
                
                JSONArray gpsCapsList = new JSONArray();
                JSONArray availableGps = locSettings.optJSONArray("available_gps_ports");
                if (availableGps != null)
                {
                    for (int i = 0; i < availableGps.length(); i++)
                    {
                        JSONObject gpsPort = availableGps.getJSONObject(i);
                        String name = gpsPort.getString("name");
                        
                        JSONObject caps1;
                        if ((caps1 = caps.get(name)) != null)
                        {
                            // Each kept port gets its baud rates, its friendly name and whether
                            // PORT_USER_GPS may use it.
                            gpsPort.put("baud_rates", caps1.getJSONArray("baud_rates"));
                            gpsPort.put("friendly_name", caps1.optString("friendly_name"));
                            gpsPort.put("enabled", portInterrogator.canUsePort(name, PortUser.PORT_USER_GPS));
                            gpsCapsList.put(gpsPort);
                        }
                        
                        // The mapping check runs for every listed port, including those dropped
                        // above. For example, a port named COM1 whose mapping equals the stored
                        // gps_serial_port makes the response report COM1.
                        String mapping = gpsPort.optString("mapping");
                        if (StringUtils.equals(mapping, encoderSettings.getString("gps_serial_port")))
                        {
                            locSettings.put("gps_serial_port", gpsPort.getString("name"));
                        }
                    }
                    
                    // Replaces the capability list with only the ports that had capabilities.
                    locSettings.put("available_gps_ports", gpsCapsList);
                }
            }
            else
            {
                locSettings.put("encoder_supports_gps", false);
            }
            

            
            // The static location is stored as one "lat,lon" string; an empty value means it is
            // disabled.
            String locationSetting = encoderSettings.getString("location");
            if (StringUtils.isNotEmpty(locationSetting) && locationSetting.contains(","))
            {
                // For example, "26.3579,-80.1234" gives static_lat 26.3579 and static_lon
                // -80.1234. Any parts after the second are ignored.
                String[] latLon = locationSetting.split(",");                    
                locSettings.put("enable_static_location", true);
                // A non-numeric part keeps enable_static_location true but reports both
                // coordinates as 0.
                try
                {
                    locSettings.put("static_lat", Double.parseDouble(latLon[0]));
                    locSettings.put("static_lon", Double.parseDouble(latLon[1]));
                }
                catch (NumberFormatException e1)
                {
                    Slf4jLoggerManager.getSystemLogger().info("Failed to parse lat,lon from settings, set to 0.");
                    locSettings.put("static_lat", Double.valueOf(0));
                    locSettings.put("static_lon", Double.valueOf(0));
                }
            }
            else
            {
                // A disabled location still reports zero coordinates, so both fields are always
                // present.
                locSettings.put("enable_static_location", false);
                locSettings.put("static_lat", Double.valueOf(0));
                locSettings.put("static_lon", Double.valueOf(0));
            }
            
            return Response.ok().entity(locSettings.toString()).build();
        }
        catch (WebApplicationException e) {
            Slf4jLoggerManager.getSystemLogger().error("Web exception getting location settings", e);
            throw e;
        }
        catch (Exception e){
            Slf4jLoggerManager.getSystemLogger().error("Error getting location settings", e);
            throw new ServerErrorException(Response.Status.INTERNAL_SERVER_ERROR, e);
        } 
        
    }
    
    /**
     * Post EncoderLocation Settings JSON 
     * 
     * <br><br>Only one set of settings will be applied, GPS takes precedence over Static Lat / Lon when both are enabled.
     * 
     * @param request: <b>JSON fields</b>:<br>
     *      enable_gps: enable gps device (boolean)<br>
     *      &nbsp&nbspgps_baud_rate: rate for selected serial port (required only if enable_gps == true)<br>
     *      <br>
     *      enable_static_location: enable static lat/lon (boolean)<br>
     *      &nbsp&nbspstatic_lat: user set latitude for static position. Expected format: (+ or -)DDD.dddd (eg 26.3579 or -80.1234) <br>
     *      &nbsp&nbspstatic_lon: user set longitude (Same format as above)<br>
     */
    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value=Permission.PermissionType.MODIFY_LOCATION, targetType=TargetType.ENCODER)
    public Response setEncoderLocationSettings(@PathParam(value="encoderName") String encoderName,
            @Context InternalControlSession controlSession,
            @Context EncoderCapabilities capabilities,
            @Context EncoderSettings encoderSettings,
            JSONObject request) {
        
        try 
        {
            // Holds only the keys this request changes and is passed to updateConfig as the whole
            // update.
            EncoderSettings settings = new EncoderSettings();
            // GPS is checked first, so when both flags are true the static location is cleared and
            // ignored.
            if (request.optBoolean("enable_gps"))
            {
                // An empty port name skips validation and leaves the port and baud rate out of the
                // update, while GPS is still enabled.
                String portName = request.optString("gps_serial_port");

                if (StringUtils.isNotEmpty(portName))
                {   
                    PortInterrogator interrogator = new PortInterrogator(encoderSettings, capabilities);
                    // The client's virtual name is resolved through the interrogator, falling back
                    // to the name itself, before the existence and availability checks.
                    String portMapping = interrogator.getPort(portName).orElse(portName);
                    
                    if (!interrogator.getAvailablePorts().contains(portMapping))
                    {
                        Slf4jLoggerManager.getSystemLogger().warn("Cannot use gps on port. Port port does not exist. Encoder: {} port: {}",
                                encoderName, portMapping);
                        // An unknown port gives 400 with code unknown_port.
                        throw RestErrorException.build(Status.BAD_REQUEST, "unknown_port");
                    }
                    
                    // A port that GPS may not use gives 400 with code port_in_use.
                    if (!interrogator.canUsePort(portMapping, PortUser.PORT_USER_GPS))
                    {
                        Slf4jLoggerManager.getSystemLogger().warn("Cannot use gps on port. Port is already in use. Encoder: {} port: {}",
                                encoderName, portMapping);
                        throw RestErrorException.build(Status.BAD_REQUEST, "port_in_use");
                    }
                    
                    // The stored value comes from the capability mapping via mapPortName, and GET
                    // translates it back.
                    String portEncoderName = mapPortName(portName, capabilities); 
                    settings.put("gps_serial_port", portEncoderName);
                    // getInt throws JSONException when gps_baud_rate is missing or not numeric,
                    // which is caught below as a 400.
                    settings.put("gps_baud_rate", request.getInt("gps_baud_rate"));
                }
                else
                {
                    settings.remove("gps_serial_port");
                }
                settings.put("use_gps_device", true);
                
                // always clear static setting
                settings.put("location", "");
            }
            else if (request.optBoolean("enable_static_location"))
            {
                // The coordinates are read as strings. A missing one is empty, Double.parseDouble
                // then fails, and the request ends in 400 with code static_lat_lon_parse.
                String lat = request.optString("static_lat");
                String lon = request.optString("static_lon");
                   
                // Range.between is inclusive, so -90 and 90 are accepted and 90.5 is rejected.
                Range<Double> latRange = Range.between(-90.0, 90.0);
                if (!latRange.contains(Double.parseDouble(lat)))
                {
                    Slf4jLoggerManager.getSystemLogger().error("Static lat outside expected range. Actual: {} Expected: {}",
                            lat, latRange);
                    throw new TVICommandException("invalid_parameter", Status.BAD_REQUEST);
                }
                
                // The longitude bounds are inclusive as well, from -180 to 180.
                Range<Double> lonRange = Range.between(-180.0, 180.0);
                if (!lonRange.contains(Double.parseDouble(lon)))
                {
                    Slf4jLoggerManager.getSystemLogger().error("Static lon outside expected range. Actual: {} Expected: {}",
                            lon, lonRange);
                    throw new WebApplicationException("invalid_parameter", Status.BAD_REQUEST);
                }
                
                settings.put("use_gps_device", false);
                settings.remove("gps_serial_port");
                // The client's text is stored as given; for example "+26.3579" and "-80.1234"
                // become "+26.3579,-80.1234", which GET parses back with Double.parseDouble.
                settings.put("location", String.format("%s,%s", lat, lon));
                
            }
            else
            {
                // With neither source enabled, GPS is switched off and the stored location is
                // cleared.
                settings.put("use_gps_device", false);
                settings.remove("gps_serial_port");
                settings.put("location", "");
            }
                
            // Reached only after validation passed; success returns 200 with no body.
            m_encoderConfig.updateConfig(controlSession, encoderName, settings);
            
            return Response.ok().build();
        }
        catch (WebApplicationException e) {
            // WebApplicationExceptions raised above, such as the longitude range error, are
            // rethrown after logging.
            Slf4jLoggerManager.getSystemLogger().error("Web exception getting location settings", e);
            throw e;
        }
        catch (JSONException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Failed to parse request.", e);
            return Response.status(Status.BAD_REQUEST).build();
        }
        catch (NumberFormatException e)
        {
            // Coordinate parse failures become 400 with code static_lat_lon_parse.
            Slf4jLoggerManager.getSystemLogger().error("Failed to parse lat/lon", e);
            throw RestErrorException.build(Status.BAD_REQUEST, "static_lat_lon_parse");         
        }
        catch (Exception e){
            // Other failures return a plain 500 response instead of throwing.
            Slf4jLoggerManager.getSystemLogger().error("Error getting location settings", e);
            return Response.serverError().build();
        } 
    }
    
    /**
     * Returns the encoder name of a port mapping
     * @param portName virtual port name (COM0, COM1..)
     * @return the port mapping as seen by the encoder (Dante Controller name, AES Card, etc.)
     */
    private String mapPortName(String portName, EncoderCapabilities encoderCaps)
    {             
        // Looks the virtual name up in the capability port list. For example,
        // {"name":"COM1","mapping":"X"} turns COM1 into X. An unlisted port, an empty mapping or a
        // missing port list returns the name unchanged.
        JSONObject locSettings = encoderCaps.getLocationSettings().orElse(new JSONObject());

        JSONArray availableGps = locSettings.optJSONArray("available_gps_ports");
        if (availableGps != null)
        {
            // Keys the entries by their name field so the port can be looked up directly.
            Map<String, JSONObject> portsMap = OrgJSONUtils.toMap((JSONObject x) -> x.optString("name"), availableGps);
            JSONObject portJson = portsMap.getOrDefault(portName, new JSONObject());
            String mapping = portJson.optString("mapping", "");
            if (StringUtils.isEmpty(mapping))
            {
                return portName;
            }
            else
            {
                return mapping;
            }
        }
        else
        {
            return portName;
        }
    }
    
}
