package com.fennoza.server.configuration.encoder.central;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Jackson builds instances through EncoderConfigurationElementDeserialiser, which reads the "type"
 * and "value" fields of a JSON object.
 */
@JsonDeserialize(using = EncoderConfigurationElementDeserialiser.class)
public class EncoderConfigurationElement {

    private ConfigurationDataType type;
    private Object value;

    public EncoderConfigurationElement(Object value, ConfigurationDataType type){
        this.value = value;
        this.type = type;
    }

    public ConfigurationDataType getType() {
        return type;
    }

    public void setType(ConfigurationDataType type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Turns the element tree into plain values. COMPOSITE becomes a JSONObject of flattened
     * children, COMPOSITE_LIST expects a List of name-to-element maps or elements, each flattened,
     * and every other type returns its value
     * as is. A null type or composite value throws NullPointerException.
     */
    public Object flatten(){
        switch (type){
            case COMPOSITE: {
                JSONObject o = new JSONObject();
                ((Map<String, EncoderConfigurationElement>) value).forEach((k,v) -> o.put(k, v.flatten()));
                return o;
            }
            case COMPOSITE_LIST: {
                return ((List<?>) value).stream().map(e -> e instanceof EncoderConfigurationElement
                        ? ((EncoderConfigurationElement) e).flatten()
                        : flattenMap((Map<String, EncoderConfigurationElement>) e)).collect(Collectors.toList());
            }
            default: return value;
        }
    }

    private static Object flattenMap(Map<String, EncoderConfigurationElement> m){
        JSONObject o = new JSONObject();
        m.forEach((k,v) -> o.put(k, v.flatten()));
        return o;
    }

}
