/*
 * Read-only pair of a one-character placeholder and the value name it stands for inside a
 * notification template token.
 */
package com.fennoza.server.webservices.rest.model.alarm;

public class NotificationTemplateParameter {
  private char token;
  private String value;

  public NotificationTemplateParameter(char token, String value) {
    this.token = token;
    this.value = value;
  }

  public char getToken() {
    return token;
  }

  public String getValue() {
    return value;
  }
}
