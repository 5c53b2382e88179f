/*
 * Maps a rule action to JSON whose keys use underscores, such as to_list and content_type, through
 * JsonProperty on each getter and setter pair; subject and content keep their Java names.
 */
package com.fennoza.server.webservices.rest.model.maintenance;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action of a maintenance CAMS rule: where and how the notification is sent.
 */
public class CamsAction
{
    private List<String> toList;
    private String notificationType;
    private String subject;
    private String content;
    private String contentType;
    private Boolean checkCertificate;
    /**
     * A String to Object map, so values may be text, numbers, lists or nested maps as the JSON
     * carries them.
     */
    private Map<String, Object> metaData;

    public CamsAction()
    {
        // Created here so addMetaData works on a fresh action; a later setMetaData replaces the
        // whole map, and passing null there makes addMetaData throw NullPointerException.
        this.metaData = new HashMap<>();
    }

    @JsonProperty("to_list")
    public List<String> getToList()
    {
        return toList;
    }

    @JsonProperty("to_list")
    public void setToList(List<String> toList)
    {
        this.toList = toList;
    }

    @JsonProperty("notification_type")
    public String getNotificationType()
    {
        return notificationType;
    }

    @JsonProperty("notification_type")
    public void setNotificationType(String notificationType)
    {
        this.notificationType = notificationType;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    @JsonProperty("content_type")
    public String getContentType()
    {
        return contentType;
    }

    @JsonProperty("content_type")
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * The JSON key certificate_check differs from the Java name checkCertificate; as a Boolean it
     * stays null when the key is absent.
     */
    @JsonProperty("certificate_check")
    public Boolean getCheckCertificate()
    {
        return checkCertificate;
    }

    @JsonProperty("certificate_check")
    public void setCheckCertificate(Boolean checkCertificate)
    {
        this.checkCertificate = checkCertificate;
    }

    @JsonProperty("meta_data")
    public Map<String, Object> getMetaData()
    {
        return metaData;
    }

    @JsonProperty("meta_data")
    public void setMetaData(Map<String, Object> metaData)
    {
        this.metaData = metaData;
    }

    /**
     * Puts into whatever map is current, so a key given twice keeps only the last value.
     */
    public void addMetaData(String key, Object value)
    {
        metaData.put(key, value);
    }
}
