/*
 * Returns the notification types known to NotificationsService, wrapped in a
 * NotificationTypesResponse, as JSON on a single GET.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.webservices.rest.model.alarm.NotificationTypesResponse;
import com.fennoza.server.webservices.rest.service.NotificationsService;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

public class NotificationTypesResource {

	@Context
	private NotificationsService service;

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	public NotificationTypesResponse getNotificationTypes() {
		return new NotificationTypesResponse(this.service.getNotificationTypes());
	}

}
