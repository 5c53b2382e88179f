/*
 * Bean for one system event, written as an element of the systemEvent data array. domainId and
 * paramsCount are hidden from the JSON and serve only as input, from which the archive service
 * fills domain and params. A null domain or null params is omitted, so an event with no params or
 * no resolvable domain shows neither field.
 */
package com.fennoza.server.data.archive.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemEventRecord {

    private long id;
    private String source;
    private String state;
    private long dateTime;
    private String type;
    /**
     * String form of a UUID; a non-empty value is parsed and looked up to build the domain field.
     */
    private String domainId;
    private DomainInfo domain;
    /**
     * Number of param rows belonging to this event in the params stream. The service reads exactly
     * this many when it is positive and leaves params null otherwise.
     */
    private int paramsCount;
    private List<SystemEventParamRecord> params;

    @JsonPropertyDescription("Internal ID of this Event")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @JsonPropertyDescription("User account initiating the Event")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonPropertyDescription("Current processing tate of this Event")
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @JsonPropertyDescription("Timestamp for this Event")
    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    @JsonPropertyDescription("The type of Event triggered")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JsonIgnore
    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    @JsonPropertyDescription("The Domain associated with this Event")
    public DomainInfo getDomain() {
        return domain;
    }

    public void setDomain(DomainInfo domain) {
        this.domain = domain;
    }

    @JsonIgnore
    public int getParamsCount() {
        return paramsCount;
    }

    public void setParamsCount(int paramsCount) {
        this.paramsCount = paramsCount;
    }

    @JsonPropertyDescription("Parameters associated with this Event")
    public List<SystemEventParamRecord> getParams() {
        return params;
    }

    public void setParams(List<SystemEventParamRecord> params) {
        this.params = params;
    }
}
