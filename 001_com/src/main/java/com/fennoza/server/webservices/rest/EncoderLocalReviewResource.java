/*
 * Reads and writes an encoder's local review network settings: the local IP link, DVR Ethernet and
 * WLAN addressing, WLAN credentials and multicast target. The GET copies values from the injected
 * EncoderSettings into a flat JSON object, turns null strings into empty ones and adds local
 * review data from EncoderCapabilities. The PUT copies only the keys present in the request body
 * into a new EncoderSettings and hands it to EncoderConfigCommandExecutor with the caller's
 * control session. Both wrap any failure in a 500.
 */
package com.fennoza.server.webservices.rest;

import static com.fennoza.protocol.security.access_control.Permission.PermissionType.EDIT_LOCAL_WIFI_SETTINGS;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.MONITOR_ENCODERS;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.ENCODER;

import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encoder local review settings resource.
 */
@RequestScoped
public class EncoderLocalReviewResource {

  /**
   * Sends the partial settings to the encoder in setLocalReviewConfig.
   */
  @Context
  EncoderConfigCommandExecutor m_encoderConfig;

  @Context
  ControlLookup m_controlLookup;

  /**
   * Get the local review settings from an encoder.
   *
   * @param encoderName
   *     Name of the encoder.
   * @param capabilities
   *     Encoder capabilities.
   * @param settings
   *     Encoder settings.
   * @param securityContext
   *     The caller's permissions on the encoder.
   * @return The local review settings in json form.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = MONITOR_ENCODERS, targetType = ENCODER)
  public Response getLocalReviewConfig(@PathParam("encoderName") String encoderName,
      @Context EncoderCapabilities capabilities,
      @Context EncoderSettings settings,
      @Context SecurityContext securityContext) {
    try {
      JSONObject result = new JSONObject();

      // Read from the injected settings; a null interface is returned as an empty string below.
      String localIpIf = settings.getString("local_ip_interface");
      boolean enableLocalIpLink = settings.getBoolean("enable_local_ip_link");

      // Interface "None" means the link is disabled,
      // set settings state accordingly.
      if (enableLocalIpLink && "None".equals(localIpIf)) {
        enableLocalIpLink = false;
      }

      result.put("local_ip_interface", localIpIf == null ? "" :
          localIpIf);
      result.put("enable_local_ip_link", enableLocalIpLink);

      // Booleans and the port are put without the null checks that the string fields get.
      result.put("dvr_ethernet_dhcp",
          settings.getBoolean("dvr_ethernet_dhcp"));
      result.put("dvr_wlan_dhcp",
          settings.getBoolean("dvr_wlan_dhcp"));

      String dvrEthernetIpAddr = settings.getString("dvr_ethernet_ip_addr");
      result.put("dvr_ethernet_ip_addr",
          dvrEthernetIpAddr == null ?
              "" : dvrEthernetIpAddr);

      String dvrWlanIpAddr = settings.getString("dvr_wlan_ip_addr");
      result.put("dvr_wlan_ip_addr", dvrWlanIpAddr == null ? "" :
          dvrWlanIpAddr);

      String dvrEthernetNetMask = settings.getString("dvr_ethernet_net_mask");
      result.put("dvr_ethernet_net_mask",
          dvrEthernetNetMask == null ?
              "" : dvrEthernetNetMask);

      String dvrWlanNetMask = settings.getString("dvr_wlan_net_mask");
      result.put("dvr_wlan_net_mask",
          dvrWlanNetMask == null ? "" :
              dvrWlanNetMask);

      String dvrEthernetGateway = settings.getString("dvr_ethernet_gateway");
      result.put("dvr_ethernet_gateway",
          dvrEthernetGateway == null ? "" : dvrEthernetGateway);

      String dvrWlanGateway = settings.getString("dvr_wlan_gateway");
      result.put("dvr_wlan_gateway",
          dvrWlanGateway == null ? "" :
              dvrWlanGateway);

      String dvrWlanSsid = settings.getString("dvr_wlan_ssid");
      result.put("dvr_wlan_ssid", dvrWlanSsid == null ? "" : dvrWlanSsid);

      // The key goes only to callers who may also change it, others get an empty string.
      String dvrWlanPsk = settings.getString("dvr_wlan_wpa_psk");
      result.put("dvr_wlan_wpa_psk", dvrWlanPsk == null
          || !securityContext.isUserInRole(EDIT_LOCAL_WIFI_SETTINGS.name()) ? "" : dvrWlanPsk);

      String multicastGroup = settings.getString("multicast_group");
      result.put("multicast_group", multicastGroup == null ? "" : multicastGroup);

      result.put("multicast_port", settings.getInteger("multicast_port"));

      result.put("local_review",
          capabilities.getLocalReview());
      // Missing interface lists become empty arrays, so these keys are always present in the
      // response.
      result.put("local_review_interfaces",
          capabilities.getLocalReviewInterfaces().orElse(new JSONArray()));
      result.put("local_review_interfaces_strings",
          capabilities.getLocalReviewInterfacesStrings().orElse(new JSONArray()));

      return Response.ok().entity(result.toString()).build();
    } catch (Exception e) {
      // Every exception, including a failed settings lookup, becomes a 500 carrying the cause.
      throw new ServerErrorException("Failed to load local review settings.",
          Response.Status.INTERNAL_SERVER_ERROR, e);
    }
  }


  /**
   * Set the local review settings on an encoder.
   *
   * @param encoderName
   *     Name of the encoder.
   * @param session
   *     Encoder connection information.
   * @param body
   *     Updated information in json form.
   * @return HTTP response status code.
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  @RequiresPermission(value = EDIT_LOCAL_WIFI_SETTINGS, targetType = ENCODER)
  public Response setLocalReviewConfig(@PathParam("encoderName") String encoderName,
      @Context InternalControlSession session,
      JSONObject body) {

    try {
      // Starts empty so that only the keys sent in the body reach the encoder.
      EncoderSettings settings = new EncoderSettings();

      if (body.has("local_ip_interface")) {
        // A key with the wrong type makes getString, getBoolean or getInt throw, which ends in the
        // 500 below rather than a 400.
        settings.put("local_ip_interface", body.getString("local_ip_interface"));
      }

      if (body.has("enable_local_ip_link")) {
        settings.put("enable_local_ip_link",
            body.getBoolean(
                "enable_local_ip_link"));
      }
      if (body.has("dvr_ethernet_dhcp")) {
        settings.put("dvr_ethernet_dhcp", body.getBoolean("dvr_ethernet_dhcp"));
      }

      if (body.has("dvr_wlan_dhcp")) {
        settings.put("dvr_wlan_dhcp",
            body.getBoolean("dvr_wlan_dhcp"));
      }

      if (body.has("dvr_ethernet_ip_addr")) {
        settings.put("dvr_ethernet_ip_addr",
            body.getString(
                "dvr_ethernet_ip_addr"));
      }

      if (body.has("dvr_wlan_ip_addr")) {
        settings.put("dvr_wlan_ip_addr",
            body.getString(
                "dvr_wlan_ip_addr"));
      }

      if (body.has("dvr_ethernet_net_mask")) {
        settings.put("dvr_ethernet_net_mask",
            body.getString("dvr_ethernet_net_mask"));
      }

      if (body.has("dvr_wlan_net_mask")) {
        settings.put("dvr_wlan_net_mask", body.getString("dvr_wlan_net_mask"));
      }

      if (body.has("dvr_ethernet_gateway")) {
        settings.put("dvr_ethernet_gateway", body.getString("dvr_ethernet_gateway"));
      }

      if (body.has("dvr_wlan_gateway")) {
        settings.put("dvr_wlan_gateway",
            body.getString(
                "dvr_wlan_gateway"));
      }

      if (body.has("dvr_wlan_ssid")) {
        settings.put("dvr_wlan_ssid",
            body.getString("dvr_wlan_ssid"));
      }
      if (body.has("dvr_wlan_wpa_psk")) {
        // The key is accepted from any caller who passes the EDIT_LOCAL_WIFI_SETTINGS check, the
        // same role that the GET requires before returning it.
        settings.put("dvr_wlan_wpa_psk",
            body.getString(
                "dvr_wlan_wpa_psk"));
      }

      if (body.has("multicast_group")) {
        settings.put("multicast_group",
            body.getString(
                "multicast_group"));
      }

      if (body.has("multicast_port")) {
        settings.put("multicast_port",
            body.getInt(
                "multicast_port"));
      }

      // Sent through the caller's control session for the named encoder.
      m_encoderConfig.updateConfig(session, encoderName, settings);

      // The response echoes the request body unchanged, not the settings as stored on the encoder.
      return Response.ok().entity(body.toString()).build();
    } catch (Exception e) {
      throw new ServerErrorException("Failed to set local review settings.",
          Response.Status.INTERNAL_SERVER_ERROR, e);
    }
  }
}
