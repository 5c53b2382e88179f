/*
 * Models one mail template: id, version, type, scope, language code, subject and an ordered list
 * of MailTemplatePart. NON_NULL output omits any field left null. The copy constructor lets a
 * caller derive a variant without touching the source's list.
 */
package com.fennoza.server.webservices.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A mail template of one type for one scope and language, with a subject and MIME parts.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MultipartMailTemplate
{
    private UUID id;
    private UUID version;
    private TemplateType type;
    private UUID scope;
    private String languageCode;
    private String subject;
    private List<MailTemplatePart> parts;

    public MultipartMailTemplate()
    {
        // Starts with an empty list so a new template can take parts without a null check.
        this.parts = new ArrayList<>();
    }

    /**
     * Copies the fields; the part list is a new list holding the same parts.
     */
    public MultipartMailTemplate(MultipartMailTemplate other)
    {
        this.id = other.id;
        this.version = other.version;
        this.type = other.type;
        this.scope = other.scope;
        this.languageCode = other.languageCode;
        this.subject = other.subject;
        // A shallow copy: adding or removing parts in the copy leaves the original list alone, but
        // editing a shared part changes both templates. A null list stays null.
        this.parts = other.parts == null ? null : new ArrayList<>(other.parts);
    }

    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public UUID getVersion()
    {
        return version;
    }

    public void setVersion(UUID version)
    {
        this.version = version;
    }

    public TemplateType getType()
    {
        return type;
    }

    public void setType(TemplateType type)
    {
        this.type = type;
    }

    public UUID getScope()
    {
        return scope;
    }

    public void setScope(UUID scope)
    {
        this.scope = scope;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public List<MailTemplatePart> getParts()
    {
        return parts;
    }

    public void setParts(List<MailTemplatePart> parts)
    {
        this.parts = parts;
    }

    /**
     * The three kinds of template. JSON carries each one by its constant name, for example
     * "PASSWORD_RESET".
     */
    public enum TemplateType
    {
        NEW_USER,
        PASSWORD_RESET,
        EMAIL_CHANGED
    }
}
