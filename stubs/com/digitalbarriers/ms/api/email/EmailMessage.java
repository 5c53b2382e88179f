// Stand-in for the Messaging Server library's com.digitalbarriers.ms.api.email.EmailMessage: the
// body of POST /ms/email: a plain body, or template parts whose $placeholders$ are filled from replacements.
package com.digitalbarriers.ms.api.email;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailMessage {
    @JsonProperty("to_list")
    private String[] toList;
    @JsonProperty("subject")
    private String subject;
    @JsonProperty("body")
    private String body;
    @JsonProperty("attachments")
    private List<Attachment> attachments = new ArrayList<>();
    @JsonProperty("parts")
    private List<Part> parts = new ArrayList<>();
    @JsonProperty("replacements")
    private Map<String, String> replacements;

    /** One body part of a templated mail (mime_type, encoding, templated, body). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Part {
        @JsonProperty("mime_type")
        public String mimeType;
        @JsonProperty("encoding")
        public String encoding;
        @JsonProperty("templated")
        public boolean templated;
        @JsonProperty("body")
        public String body;
    }

    public List<Part> getParts() {
        return parts;
    }

    public Map<String, String> getReplacements() {
        return replacements;
    }

    public String[] getToList() {
        return toList;
    }

    public void setToList(String[] toList) {
        this.toList = toList;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }
}
