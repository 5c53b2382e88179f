/*
 * Jackson body for the messaging server's email request. Null fields are left out of the JSON, so
 * an unset subject or replacements map sends no key at all.
 */
package com.fennoza.server.cams.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * An email sent through the messaging server (POST /ms/email): recipients, subject, the template
 * parts and the $token$ replacements to apply to templated parts.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailMessage {
    /**
     * Written as a JSON array of addresses.
     */
    @JsonProperty("to_list")
    private String[] toList;

    @JsonProperty("subject")
    private String subject;

    @JsonProperty("parts")
    private List<EmailPart> parts;

    @JsonProperty("replacements")
    private Map<String, String> replacements;

    public String[] getToList() {
        return toList;
    }

    /**
     * Takes one address or several joined with commas.
     */
    public void setToList(String addresses) {
        this.toList = addresses == null || addresses.isEmpty() ? new String[0] : addresses.split(",");
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<EmailPart> getParts() {
        return parts;
    }

    public void setParts(List<EmailPart> parts) {
        this.parts = parts;
    }

    public Map<String, String> getReplacements() {
        return replacements;
    }

    public void setReplacements(Map<String, String> replacements) {
        this.replacements = replacements;
    }
}
