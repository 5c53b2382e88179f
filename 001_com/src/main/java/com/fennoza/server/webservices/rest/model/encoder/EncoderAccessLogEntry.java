/*
 * Pulls six named parameters out of an EncoderLogInfo once, at construction, and offers them
 * through getters only, so an export writes the same fixed set of fields for every entry.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fennoza.server.webservices.rest.EncoderLogInfo;

/**
 * One encoder log entry as exported.
 */
public class EncoderAccessLogEntry
{
    private Object timestamp;
    private String encoder;
    private Object domain;
    private Object primaryKey;
    private Object params;
    private String typeString;

    public EncoderAccessLogEntry(EncoderLogInfo info)
    {
        // Timestamp, domain, primary key and params are kept as whatever object the log holds,
        // while encoder and type string go through getParameterString and come out as text.
        this.timestamp = info.getParameter(EncoderLogInfo.TIMESTAMP);
        this.encoder = info.getParameterString(EncoderLogInfo.ENCODER);
        this.domain = info.getParameter(EncoderLogInfo.DOMAIN);
        this.primaryKey = info.getParameter(EncoderLogInfo.PRIMARY_KEY);
        this.params = info.getParameter(EncoderLogInfo.PARAMS);
        this.typeString = info.getParameterString(EncoderLogInfo.TYPE_STRING);
    }

    public Object getTimestamp()
    {
        return timestamp;
    }

    public String getEncoder()
    {
        return encoder;
    }

    public Object getDomain()
    {
        return domain;
    }

    public Object getPrimaryKey()
    {
        return primaryKey;
    }

    public Object getParams()
    {
        return params;
    }

    public String getTypeString()
    {
        return typeString;
    }
}
