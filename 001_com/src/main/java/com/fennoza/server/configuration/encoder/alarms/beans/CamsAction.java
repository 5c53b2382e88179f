/*
 * Jackson-mapped description of what CAMS does when a rule fires: the recipients, action and
 * notification types, and message subject and content. It also holds the webhook content type and
 * certificate check, the server and default encoder ids, and nested metadata. Every field has an
 * explicit snake_case JSON name, so renaming a Java field does not change the wire format, while
 * changing an annotation does.
 */
package com.fennoza.server.configuration.encoder.alarms.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

public class CamsAction {
    @JsonProperty("to_list")
    List<String> toList;

    @JsonProperty("type")
    String type;

    @JsonProperty("notification_type")
    String notificationType;

    @JsonProperty("subject")
    String subject;

    @JsonProperty("content")
    String content;

    @JsonProperty("initial_state")
    String initialState;

    /**
     * Nested object serialized under meta_data; null unless set.
     */
    @JsonProperty("meta_data")
    CamsActionMetaData metaData;

    @JsonProperty("content_type")
    private String contentType;

    /**
     * Boxed, so it stays null when the JSON omits it rather than becoming false.
     */
    @JsonProperty("certificate_check")
    private Boolean certificateCheck;

    /**
     * Jackson reads and writes the UUID fields in their standard textual form.
     */
    @JsonProperty("server_uuid")
    private UUID serverUuid;

    @JsonProperty("default_encoder_uuid")
    private UUID defaultEncoderUuid;

    /**
     * Being a primitive int, the field holds 0 after construction and after reading JSON that
     * omits default_encoder_input.
     */
    @JsonProperty(value = "default_encoder_input", defaultValue = "-1")
    private int defaultEncoderInput;

    public CamsAction() { }

    public List<String> getToList() {
        return toList;
    }

    public void setToList(List<String> toList) {
        this.toList = toList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInitialState() {
        return initialState;
    }

    public void setInitialState(String initialState) {
        this.initialState = initialState;
    }

    public CamsActionMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(CamsActionMetaData metaData) {
        this.metaData = metaData;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCertificateCheck(Boolean certificateCheck) {
        this.certificateCheck = certificateCheck;
    }

    public String getContentType() { return contentType; }

    public Boolean getCertificateCheck() { return certificateCheck; }

    public void setServerUuid(UUID serverUuid) { this.serverUuid = serverUuid; }

    public UUID getServerUuid() { return serverUuid; }

    public void setDefaultEncoderUuid(UUID defaultEncoderUuid) { this.defaultEncoderUuid = defaultEncoderUuid; }

    public UUID getDefaultEncoderUuid() { return defaultEncoderUuid; }

    public int getDefaultEncoderInput() { return defaultEncoderInput; }

    public void setDefaultEncoderInput(int defaultEncoderInput) { this.defaultEncoderInput = defaultEncoderInput; }
}
