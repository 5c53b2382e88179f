/*
 * Response body that pairs a caller-supplied list of notification types with a set catalogue of
 * template tokens, exposed as "notification_types" and "template_tokens"; NON_EMPTY leaves out a
 * null or empty list.
 */
package com.fennoza.server.webservices.rest.model.alarm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class NotificationTypesResponse {
  /**
   * Rebuilt for every response. $SHORT_ID$ is limited to webhook messages, and $EVENT:%$ carries a
   * '%' parameter named EVENT_IDX, while the other five keep the default four message types.
   */
  private List<NotificationTemplateToken> templateTokens = Arrays.asList(
      new NotificationTemplateToken("$ENCODER_NAME$", "Encoder name"),
      new NotificationTemplateToken("$SERVER_NAME$", "Server name"),
      new NotificationTemplateToken("$ALERT_TITLE$", "Alert title"),
      new NotificationTemplateToken("$TIMESTAMP$", "Time of event"),
      new NotificationTemplateToken("$LAUNCH_URL$", "Launch URL"),
      new NotificationTemplateToken("$SHORT_ID$", "Rule reference", new String[] {"webhook"}),
      new NotificationTemplateToken("$EVENT:%$", "Event %", Collections.singletonList(new NotificationTemplateParameter('%', "EVENT_IDX")))
      );

  private List<NotificationType> notificationTypes;

  public NotificationTypesResponse(List<NotificationType> factories) {
    this.notificationTypes = factories;
  }

  @JsonProperty("notification_types")
  public List<NotificationType> getNotificationTypes() {
    return notificationTypes;
  }

  @JsonProperty("template_tokens")
  public List<NotificationTemplateToken> getTemplateTokens() {
    return templateTokens;
  }
}
