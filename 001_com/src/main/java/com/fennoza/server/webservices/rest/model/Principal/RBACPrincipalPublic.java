/*
 * Flattens an RBACPrincipal into public fields (name, type string, comment, domain) and attaches
 * lists of alarm rules and streams. Each constructor starts both lists empty, so addAlarmRule
 * works straight after construction. The fields are public and also have getters and setters, so
 * they can be changed either way.
 */
package com.fennoza.server.webservices.rest.model.Principal;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.streams.EVStream;

import java.util.ArrayList;
import java.util.List;

public class RBACPrincipalPublic {

    public String name;
    
    public String type;
    
    public String comment;
    
    public String domain;

    public List<AlarmRulePublic> alarmRules;

    public List<EVStream> streams;

    /**
     * Sets every string to empty and both lists to empty, so a bean built this way has no nulls.
     */
    public RBACPrincipalPublic()
    {
        alarmRules = new ArrayList<>();
        streams = new ArrayList<>();
        name = "";
        type = "";
        comment = "";
        domain = "";
    }

    /**
     * Copies only name, type and comment from the principal and takes the domain from the caller.
     * The type is stored as its type string, not as the type object.
     */
    public RBACPrincipalPublic(RBACPrincipal principal, String domain)
    {
        alarmRules = new ArrayList<>();
        streams = new ArrayList<>();
        name = principal.getName();
        type = principal.getType().getTypeString();
        comment = principal.getComment();
        this.domain = domain;
    }

    public RBACPrincipalPublic(String name, String type, String comment, String domain)
    {
        alarmRules = new ArrayList<>();
        streams = new ArrayList<>();
        this.name = name;
        this.type = type;
        this.comment = comment;
        this.domain = domain;
    }

    /**
     * The chained constructor first makes an empty list, which is then replaced by the given list.
     * If that list is null, a later addAlarmRule throws NullPointerException.
     */
    public RBACPrincipalPublic(String name, String type, String comment, String domain, List<AlarmRulePublic> alarmRules)
    {
        this(name, type, comment, domain);
        this.alarmRules = alarmRules;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AlarmRulePublic> getAlarmRules() {
        return alarmRules;
    }

    public void setAlarmRules(List<AlarmRulePublic> alarmRules) {
        this.alarmRules = alarmRules;
    }

    /**
     * Appends to whatever list is current, which may be one passed in through setAlarmRules or the
     * five-argument constructor.
     */
    public void addAlarmRule(AlarmRulePublic arp)
    {
        alarmRules.add(arp);
    }

    public List<EVStream> getStreams() {
        return streams;
    }

    public void setStreams(List<EVStream> streams) {
        this.streams = streams;
    }
}
