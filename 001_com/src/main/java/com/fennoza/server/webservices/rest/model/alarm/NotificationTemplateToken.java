/*
 * Describes one notification template token: its text, a description, an optional list of
 * placeholder parameters and the message types it may appear in. Each public constructor delegates
 * to the private one, which stores the parameters Optional as given.
 */
package com.fennoza.server.webservices.rest.model.alarm;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Optional;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class NotificationTemplateToken {
  private String token;
  private String description;
  private Optional<List<NotificationTemplateParameter>> parameters;
  /**
   * Each instance gets its own array of these four types, and only the array-taking constructor
   * replaces it.
   */
  private String[] supportedMesssageTypes = new String[] {"tvi", "sms", "email", "webhook"};

  public NotificationTemplateToken(String token, String description, List<NotificationTemplateParameter> notifyParams) {
    // A null list becomes Optional.empty, so this path never stores a null parameters field.
    this(token, description, Optional.ofNullable(notifyParams));
  }

  public NotificationTemplateToken(String token, String description) {
    this(token, description, Optional.empty());
  }

  public NotificationTemplateToken(String token, String description, String[] supportedMessageTypes) {
    this(token, description, Optional.empty());

    // Runs after the field initializer, so the caller's array replaces the default by reference,
    // without copying.
    this.supportedMesssageTypes = supportedMessageTypes;
  }

  private NotificationTemplateToken(String token, String description, Optional<List<NotificationTemplateParameter>> parameters) {
    this.token = token;
    this.description = description;
    this.parameters = parameters;
  }

  public String getDescription() {
    return description;
  }

  public Optional<List<NotificationTemplateParameter>> getParameters() {
    return parameters;
  }

  public String getToken() {
    return token;
  }

  public String[] getSupportedMessageTypes() {
    return supportedMesssageTypes;
  }
}
