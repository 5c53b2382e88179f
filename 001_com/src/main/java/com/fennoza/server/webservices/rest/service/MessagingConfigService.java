/*
 * Reads and replaces the stored settings for four message channels, SMS, mail, push and web hooks,
 * with push and web hooks sharing the BasicMessagingConfig type.
 */
package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.data.model.beans.BasicMessagingConfig;
import com.fennoza.server.data.model.beans.MailConfig;
import com.fennoza.server.data.model.beans.SmsConfig;

public interface MessagingConfigService {
    SmsConfig getSmsConfig();

    void setSmsConfig(SmsConfig smsConfig);

    MailConfig getMailConfig();

    void setMailConfig(MailConfig mailConfig);

    BasicMessagingConfig getPushConfig();

    void setPushConfig(BasicMessagingConfig pushConfig);

    BasicMessagingConfig getWebHookConfig();

    void setWebHookConfig(BasicMessagingConfig webHookConfig);
}
