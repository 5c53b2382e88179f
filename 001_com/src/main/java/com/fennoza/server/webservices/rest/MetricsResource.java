/*
 * Serves stored metrics as JSON to callers holding MONITOR_METRICS on the system, either for a
 * chosen comma-separated list of names or for all of them. A second endpoint lists the known
 * metric names. Both methods fetch the database from MetricsManager on each call and answer 500
 * with metrics_db_error when none is available.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.metrics.MetricsDatabase;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONObject;

@RequestScoped
public class MetricsResource {

	@Context
	MetricsManager metricsManager;
	
	/**
	 * The from parameter defaults to -1 when absent and is passed unchanged to the database.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = PermissionType.MONITOR_METRICS, targetType = TargetType.SYSTEM)
	public JSONObject getMetrics(@QueryParam("metrics") String metrics,
	                             @QueryParam("from") @DefaultValue("-1") long from) {
		MetricsDatabase metricsDatabase = metricsManager.getDatabase();
		
		if(metricsDatabase == null)
			throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "metrics_db_error");
		
		if(metrics != null) {
			// Names are split on commas and trimmed, so metrics=cpu, mem asks for cpu and mem.
			// Without the parameter every metric is returned.
			List<String> metricsList = Arrays.asList(metrics.split(",")).stream().map(String::trim).collect(Collectors.toList());
			return metricsDatabase.getMetrics(metricsList, from);
		}
		else
			return metricsDatabase.getAllMetrics(from);
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = PermissionType.MONITOR_METRICS, targetType = TargetType.SYSTEM)
	@Path("names")
	public List<String> getMetricsNames() {
		MetricsDatabase metricsDatabase = metricsManager.getDatabase();
		
		if(metricsDatabase == null)
			throw RestErrorException.build(Status.INTERNAL_SERVER_ERROR, "metrics_db_error");
		
		return metricsDatabase.getMetricNames();
	}
	
}
