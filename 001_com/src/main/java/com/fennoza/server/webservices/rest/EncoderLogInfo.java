/*
 * Converts encoder event records into LogInfo entries tagged with the encoder's name, storing
 * time, domain, primary key, params and type string under the constant keys declared here. Both
 * normalize overloads go through one builder, so list and single conversions produce identical
 * entries.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.data.EncoderEventData;
import com.fennoza.utils.logger.LogInfo;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class EncoderLogInfo extends LogInfo
{
    /**
     * Keys under which buildEncoderInfo stores each event field.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String ENCODER = "encoder";
    public static final String DOMAIN = "domain";
    public static final String PRIMARY_KEY = "primary_key";
    public static final String PARAMS = "params";
    public static final String TYPE_STRING = "type_string";
    
    /**
     * Private, so entries are created only through the normalize factories.
     */
    private EncoderLogInfo() {}
    
    /**
     * A null list gives an empty list; otherwise the result has one entry per event, in input
     * order.
     */
    public static List<EncoderLogInfo> normalize(String encoderName, List<EncoderEventData> logs)
    {
        if (logs != null)
            return logs.stream().map(builder(encoderName)).collect(Collectors.toList());
        else
            return Collections.emptyList();
    }
    
    public static EncoderLogInfo normalize(String encoderName, EncoderEventData log)
    {
        return builder(encoderName).apply(log);
    }
    
    /**
     * Captures the encoder name so every event passed through the function is tagged with it.
     */
    private static Function<EncoderEventData, EncoderLogInfo> builder(String encoderName)
    {
        return (e) -> buildEncoderInfo(encoderName, e);
    }
    
    private static EncoderLogInfo buildEncoderInfo(String encoderName, EncoderEventData logEntry)
    {
        EncoderLogInfo r = new EncoderLogInfo();
        r.setParameter(TIMESTAMP, logEntry.getTime());
        r.setParameter(ENCODER, encoderName);
        r.setParameter(DOMAIN, logEntry.getDomain());
        r.setParameter(PRIMARY_KEY, logEntry.getPrimaryKey());
        r.setParameter(PARAMS, logEntry.getParams());
        r.setParameter(TYPE_STRING, logEntry.getTypeString());
        return r;
    }
}
