/*
 * JAX-RS sub-resource locators that pass /encoder and /access requests on to the resource class
 * each method returns.
 */
package com.fennoza.server.webservices.rest;

import javax.ws.rs.Path;

public class LogsResource {

	@Path("/encoder")
	public Class<EncoderLogsResource> encoderLogs() {
		return EncoderLogsResource.class;
	}

	@Path("/access")
	public Class<AccessLogResource> accessLogs() {
		return AccessLogResource.class;
	}
}
