/*
 * Carries one receiver between the web UI and the server as plain properties; the empty
 * constructor starts the two lists empty so callers can add to them at once, while the setters may
 * swap in other lists or null.
 */
package com.fennoza.server.webservices.rest.model.maintenance;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A maintenance event receiver as the web UI sees it: who is told (type and recipient), about which
 * events, and whether the events are included or excluded (ruleType).
 */
public class MaintenanceEventReceiver
{
    private UUID id;
    /**
     * A text reference kept alongside the UUID id; the two are set independently and nothing here
     * ties them together.
     */
    private String refId;
    private String type;
    private String recipient;
    private List<String> events;
    private List<String> domains;
    /**
     * A Boolean, so null, meaning not given, differs from an explicit false.
     */
    private Boolean checkCertificate;
    /**
     * Free text whose value decides whether events lists the events to include or to exclude;
     * nothing here checks which words are used.
     */
    private String ruleType;

    public MaintenanceEventReceiver()
    {
        this.events = new ArrayList<>();
        this.domains = new ArrayList<>();
    }

    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    public String getRefId()
    {
        return refId;
    }

    public void setRefId(String refId)
    {
        this.refId = refId;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public void setRecipient(String recipient)
    {
        this.recipient = recipient;
    }

    public List<String> getEvents()
    {
        return events;
    }

    public void setEvents(List<String> events)
    {
        this.events = events;
    }

    public List<String> getDomains()
    {
        return domains;
    }

    public void setDomains(List<String> domains)
    {
        this.domains = domains;
    }

    public Boolean getCheckCertificate()
    {
        return checkCertificate;
    }

    public void setCheckCertificate(Boolean checkCertificate)
    {
        this.checkCertificate = checkCertificate;
    }

    public String getRuleType()
    {
        return ruleType;
    }

    public void setRuleType(String ruleType)
    {
        this.ruleType = ruleType;
    }
}
