/*
 * Returns the four notification channels as a fixed-size list from Arrays.asList, each with an
 * enabled flag. "tvi" is always enabled, while sms, email and webhook take their flags from
 * current server settings.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.server.data.model.beans.CardboardFishConfig;
import com.fennoza.server.data.model.beans.MailConfig;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.model.alarm.NotificationType;
import com.fennoza.server.webservices.rest.service.NotificationsService;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Context;

public class NotificationsServiceImpl implements NotificationsService {

	private final ServerSettingDAO serverSettingDAO;

	public NotificationsServiceImpl(@Context ServerSettingDAO serverSettingDAO) {
		this.serverSettingDAO = serverSettingDAO;
	}

	@Override
	public List<NotificationType> getNotificationTypes() {
		// Settings are read again on every call, so a change to the SMS, mail or webhook setting
		// shows up on the next request.
		CardboardFishConfig cardboardFishConfig = serverSettingDAO.getCardboardFishConfig();
		MailConfig mailConfig = serverSettingDAO.getMailConfig();

		return Arrays.asList(
				new NotificationType("tvi", "Alert system users or groups", true),
				new NotificationType("sms", "Send SMS to a specific number", cardboardFishConfig.isEnabled()),
				new NotificationType("email", "Send an email to a specific address", mailConfig.isEnabled()),
				new NotificationType("webhook", "Send a message to a Webhook", serverSettingDAO.getWebhookMessagingEnabled())
		);
	}

}
