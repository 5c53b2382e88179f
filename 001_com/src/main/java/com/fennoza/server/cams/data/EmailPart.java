/*
 * Immutable copy of one MailTemplatePart, taken when the part is built and written by Jackson
 * under snake_case keys. Later changes to the template part do not reach it.
 */
package com.fennoza.server.cams.data;

import com.fennoza.server.webservices.rest.model.MailTemplatePart;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One MIME part of an email built from a mail template part.
 */
public class EmailPart {
    @JsonProperty("mime_type")
    private final String mimeType;

    @JsonProperty("encoding")
    private final String encoding;

    /**
     * When true, the messaging server applies the message's $token$ replacements to this body;
     * when false, the body is sent as is.
     */
    @JsonProperty("templated")
    private final boolean templated;

    @JsonProperty("body")
    private final String body;

    public EmailPart(MailTemplatePart part) {
        this.mimeType = part.getMimeType();
        this.encoding = part.getEncoding();
        this.templated = part.isTemplated();
        this.body = part.getBody();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isTemplated() {
        return templated;
    }

    public String getBody() {
        return body;
    }
}
