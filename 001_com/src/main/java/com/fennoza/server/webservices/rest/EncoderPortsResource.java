/*
 * Exposes the encoder's serial ports over REST, both as raw capabilities and annotated with which
 * feature currently uses each port. getAvailablePortsWithUsage is the shared core. It walks the
 * ports a PortInterrogator reports from settings and capabilities, joins each to its capability
 * description by name, attaches the port's user and applies a caller-supplied filter. The
 * pass-through resource reuses it with its own filter.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.PortInterrogator;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Map;
import java.util.function.Predicate;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles the REST API requests for the encoders config
 */
@RequestScoped
public class EncoderPortsResource
{

	@Context
	EncoderConfigCommandExecutor m_encoderConfig;

	@Context
	ControlLookup m_controlLookup;

	/**
	 * Returns the serial version and, when the capabilities define them, the raw "ports" array;
	 * without them the key is omitted.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/")
	@RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
	public Response getEncoderPorts(@Context EncoderCapabilities capabilities)
	{
		JSONObject ports = new JSONObject();
		ports.put("serial_version", capabilities.getSerialVersion());
		capabilities.getAvailablePorts().ifPresent(p -> ports.put("ports", p));

		return Response.ok().entity(ports.toString()).build();
	}

	/**
	 * Lists ports with their usage, skipping those whose description sets "list_in_port_usage" to
	 * false; a missing flag counts as true. Failures other than WebApplicationException are logged
	 * and give an empty 500 response.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/usage")
	@RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
	public Response getEncoderPortsWithUsage(@PathParam("encoderName") String encoderName, @Context EncoderCapabilities capabilities, @Context EncoderSettings settings)
	{
		try
		{
			JSONObject response = new JSONObject();
			JSONArray ports = getAvailablePortsWithUsage(settings, capabilities, port -> port.optBoolean("list_in_port_usage", true));
			response.put("ports", ports);
			return Response.ok().entity(response.toString()).build();

		} catch (WebApplicationException wae) {
			Slf4jLoggerManager.getSystemLogger().error("WebApplicationException getting encoder ports with usage", wae);
			throw wae;

		} catch (Exception ex) {
			Slf4jLoggerManager.getSystemLogger().error("Error getting encoder ports with usage", ex);
			return Response.serverError().build();
		}
	}

	/**
	 * Output follows the interrogator's port order, and ports it reports that are absent from the
	 * capability list are dropped. Each kept description gains "port_user", taken from the user's
	 * description, when the interrogator names a user.
	 */
	public static JSONArray getAvailablePortsWithUsage(EncoderSettings settings, EncoderCapabilities capabilities, Predicate<JSONObject> portFilter)
	{
		PortInterrogator interrogator = new PortInterrogator(settings, capabilities);
		JSONArray allPorts = capabilities.getAvailablePorts().orElse(new JSONArray());
		JSONArray supportedPorts = new JSONArray();

		// Indexes the capability port descriptions by their "name" for the lookup below.
		Map<String, JSONObject> portMap = OrgJSONUtils.toMap(p -> p.optString("name"), p -> true, allPorts);

		for (String port : interrogator.getAvailablePorts())
		{
			JSONObject details = portMap.get(port);
			if (details != null)
			{
				interrogator.getPortUser(port).ifPresent(user -> OrgJSONUtils.put(details, "port_user", user.getDesc()));

				// Keep only the ports accepted by the filter
				if (portFilter.test(details))
				{
					supportedPorts.put(details);
				}
			}
		}

		return supportedPorts;
	}
}
