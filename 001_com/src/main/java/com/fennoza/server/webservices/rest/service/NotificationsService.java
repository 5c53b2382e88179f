/*
 * Lists the available notification types, taking no arguments or filter.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.alarm.NotificationType;

import java.util.List;

public interface NotificationsService {

    List<NotificationType> getNotificationTypes();
}
