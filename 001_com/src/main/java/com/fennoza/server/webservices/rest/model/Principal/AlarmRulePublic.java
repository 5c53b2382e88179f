/*
 * Holds one alarm rule's type, title, reference id, id and notification subjects as a mutable bean
 * with a no-argument constructor and setters. The title has two accessor pairs, getTitle/setTitle
 * and getRuleTitle/setRuleTitle, and both read and write the same ruleTitle field, so a change
 * through one pair is visible through the other.
 */
package com.fennoza.server.webservices.rest.model.Principal;

import java.util.List;

public class AlarmRulePublic
{
    private String type;
    private String ruleTitle;
    private String refId;
    private String id;
    private List<String> notificationSubjects;

    public AlarmRulePublic()
    {
    }

    public AlarmRulePublic(String type, String ruleTitle, String refId, String id, List<String> notificationSubjects)
    {
        this.type = type;
        this.ruleTitle = ruleTitle;
        this.refId = refId;
        this.id = id;
        // The caller's list is stored by reference without copying, so later changes the caller
        // makes to it show up here.
        this.notificationSubjects = notificationSubjects;
    }

    public String getTitle()
    {
        return ruleTitle;
    }

    public void setTitle(String title)
    {
        this.ruleTitle = title;
    }

    public String getRefId()
    {
        return refId;
    }

    public void setRefId(String refId)
    {
        this.refId = refId;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getRuleTitle()
    {
        return ruleTitle;
    }

    public void setRuleTitle(String ruleTitle)
    {
        this.ruleTitle = ruleTitle;
    }

    public List<String> getNotificationSubjects()
    {
        return notificationSubjects;
    }

    public void setNotificationSubjects(List<String> notificationSubjects)
    {
        this.notificationSubjects = notificationSubjects;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
