/*
 * Reads and writes the encoder's serial pass-through settings over REST. GET builds a flat JSON
 * object from the stored "pass_thru_*" settings, plus the ports that can carry pass-through as
 * chosen by EncoderPortsResource.getAvailablePortsWithUsage. PUT copies the same fields from the
 * request into a partial EncoderSettings and applies it. On both sides, data bits, stop bits and
 * parity are handled only when the capabilities report serial version 2.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.json.OrgJSONUtils;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Encoder pass thru serial ports settings
 *
 */
@RequestScoped
public class EncoderOtherDevicesResource
{

	
	@Context
	EncoderConfigCommandExecutor m_encoderConfig;

	@Context
	ControlLookup m_controlLookup;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/")
	public Response getOtherDevicesConfig(@PathParam("encoderName") String encoderName, @Context EncoderCapabilities capabilities, @Context EncoderSettings settings)
	{
		JSONObject result = new JSONObject();

		result.put("pass_thru_mode", settings.getString("pass_thru_mode"));
		result.put("pass_thru_serial_port", settings.getString("pass_thru_serial_port"));
		result.put("pass_thru_baud_rate", settings.getInteger("pass_thru_baud_rate"));
		result.put("pass_thru_send_many", settings.getBoolean("pass_thru_send_many"));
		
		// Other serial versions have no data bits, stop bits or parity here, so those keys are
		// omitted.
		if (capabilities.getSerialVersion() == 2)
		{
			result.put("pass_thru_data_bits", settings.getInteger("pass_thru_data_bits"));
			result.put("pass_thru_stop_bits", settings.getInteger("pass_thru_stop_bits"));
			result.put("pass_thru_parity", settings.getString("pass_thru_parity"));
		}

		// Keeps the ports whose "values" array lists "Pass-thru", each annotated with its current
		// user if there is one.
		JSONArray ports = EncoderPortsResource.getAvailablePortsWithUsage(settings, capabilities, port -> OrgJSONUtils.contains(port.optJSONArray("values"), "Pass-thru"));
		result.put("serial_pass_thru_ports", ports);
		result.put("serial_pass_thru_has_send_many", capabilities.getSerialPassThruHasSendMany());
		
		return Response.ok().entity(result.toString()).build();
	}
	
	/**
	 * Needs EDIT_PASSTHRU_SETTINGS on the target encoder; responds 200 with the request body
	 * echoed back.
	 */
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/")
	@RequiresPermission(value = Permission.PermissionType.EDIT_PASSTHRU_SETTINGS, targetType = TargetedPrincipals.TargetType.ENCODER)
	public Response setOtherDevicesConfig(@PathParam("encoderName") String encoderName, @Context InternalControlSession client, @Context EncoderCapabilities capabilities, JSONObject data)
	{
		EncoderSettings config = new EncoderSettings();

		String mode = data.optString("pass_thru_mode", null);
		String serialPort = data.optString("pass_thru_serial_port", null);
		
		// A serial port is required unless the mode is exactly "OFF". A missing mode also counts
		// as not off, so a request with no mode and no port is rejected with 400
		// "serial_port_required".
		if(!"OFF".equals(mode) && StringUtils.isBlank(serialPort))
		{
			throw RestErrorException.build(Response.Status.BAD_REQUEST, "serial_port_required");
		}
		
		// Mode and port are always put into the update, as null when absent from the request.
		config.put("pass_thru_mode", mode);
		config.put("pass_thru_serial_port", serialPort);
		
		// Baud rate and send-many are left out of the update when the request omits them.
		if(data.has("pass_thru_baud_rate"))
		{
			config.put("pass_thru_baud_rate", data.optInt("pass_thru_baud_rate"));
		}
		
		if(data.has("pass_thru_send_many"))
		{
			config.put("pass_thru_send_many", data.optBoolean("pass_thru_send_many"));
		}
		
		if (capabilities.getSerialVersion() == 2)
		{
			// Written whenever version 2 applies; a missing field is sent as 0 or as an empty
			// string.
			config.put("pass_thru_data_bits", data.optInt("pass_thru_data_bits"));
			config.put("pass_thru_stop_bits", data.optInt("pass_thru_stop_bits"));
			config.put("pass_thru_parity", data.optString("pass_thru_parity"));
		}
		
		m_encoderConfig.updateConfig(client, encoderName, config);

		return Response.ok().entity(data).build();
	}
	
}
