/*
 * Turns a JSON object with "type" and "value" fields into an EncoderConfigurationElement,
 * converting the value according to the ConfigurationDataType named by "type". Composite types
 * recurse through buildEncoderConfigurationElement. Nested maps become nested elements in key
 * order, and lists of such maps become lists of name-to-element maps, which are the shapes flatten
 * reads back. A value that cannot be converted is logged and leaves the element with a null value.
 * A missing or unknown top-level type makes deserialize fail with a JsonMappingException.
 */
package com.fennoza.server.configuration.encoder.central;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.policy.beans.TimeRangeList;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EncoderConfigurationElementDeserialiser extends JsonDeserializer {

    /**
     * One mapper, held in a static field, serves every call for the list and time-range
     * conversions below.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        // The whole JSON object is read as a map first, so nested objects and arrays arrive as
        // plain maps and lists that getValue then converts.
        HashMap<String, Object> encoderConfigurationElement = (HashMap)jsonParser.readValueAs(new TypeReference<HashMap<String, Object>>(){});
        try {
            return buildEncoderConfigurationElement(encoderConfigurationElement);
        } catch (Exception e) {
            // Any failure, including a missing or unknown "type" thrown by valueOf in
            // buildEncoderConfigurationElement, becomes a mapping error tied to the parser's
            // position.
            throw new JsonMappingException(jsonParser, "EncoderConfigurationElement deserialise threw exception.", e);
        }
    }

    @NotNull
    private EncoderConfigurationElement buildEncoderConfigurationElement(Map<String, Object> encoderConfigurationElement) {
        // getValue runs before valueOf here. A bad type is therefore first logged as a null value
        // and then thrown by valueOf. Inside a composite, that exception is caught by the
        // enclosing getValue, which nulls the whole parent value.
        return new EncoderConfigurationElement(getValue(encoderConfigurationElement),
                                               ConfigurationDataType.valueOf((String)encoderConfigurationElement.get("type")));
    }

    private Object getValue(Map<String, Object> encoderConfigurationElement) {
        // Without both keys no conversion is attempted.
        if (!encoderConfigurationElement.containsKey("value") || !encoderConfigurationElement.containsKey("type")){return null;}
        Object value = encoderConfigurationElement.get("value");
        String typeString = (String) encoderConfigurationElement.get("type");

        try {
            switch (ConfigurationDataType.valueOf(typeString)){
                case BOOLEAN: return value;
                case SIMPLE_DATE: try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                    // Strict parsing rejects out-of-range fields, such as month 13, instead of
                    // rolling them over into the next year.
                    format.setLenient(false);
                    return format.parse(value.toString());
                } catch (ParseException parseException) {
                    // Rethrown as IllegalArgumentException so the catch below logs it and returns
                    // null. A null value fails at toString and takes the same path.
                    throw new IllegalArgumentException("Element is not a valid Date");
                }
                case STRING_LIST: return objectMapper.convertValue(value,
                                                                   new TypeReference<List<String>>(){});
                case STRING: return value;
                case HEX_STRING: return value;
                // Jackson reads whole numbers that fit in an int as Integer and larger ones as
                // Long, and both end up as Long. A decimal fails the Integer cast and yields null.
                case NUMBER: return (value instanceof Long) ? value : new Long((Integer)value);
                case COMPOSITE: {
                    Map<String, Object> map = (Map<String, Object>)value;
                    Map<String, Object> compositeEncoderConfigurationElement = new LinkedHashMap<>();
                    map.forEach((k,v) -> {
                        if (v instanceof Map) {
                            compositeEncoderConfigurationElement.put(k,
                                                                     buildEncoderConfigurationElement((Map<String, Object>) v));
                        } else {
                            // One non-map child rejects the whole composite, which then gets a
                            // null value.
                            throw new IllegalArgumentException("Sub-element of composite element is not a map.");
                        }
                    });
                    return compositeEncoderConfigurationElement;
                }
                case COMPOSITE_LIST:{
                    List<Map<String, Object>> compositeElement = objectMapper.convertValue(value,
                            new TypeReference<List<Map<String, Object>>>(){});

                    List<Map<String, EncoderConfigurationElement>> compositeElements = new LinkedList<>();

                    compositeElement.forEach(list -> {
                        Map<String, EncoderConfigurationElement> map = new LinkedHashMap<>();
                        // A JSON null entry in the list is rejected the same way, and a non-map
                        // child value fails its cast.
                        if (list != null) {
                            list.forEach((k, v) -> { map.put(k, buildEncoderConfigurationElement((Map<String, Object>) v));});
                            compositeElements.add(map);
                        }else{
                            throw new IllegalArgumentException("Sub-element of composite element is not a map.");
                        }
                    });
                    return compositeElements;
                }
                case TIMERANGE_LIST: return objectMapper.convertValue(value, TimeRangeList.class);
            }
        }catch (NullPointerException | IllegalArgumentException | ClassCastException e){
            // unrecognised type or invalid value
            Slf4jLoggerManager.getSystemLogger().warn("EncoderConfigurationElementDeserialiser can NOT parse type of {}", typeString);
        }
        // Reached after the catch, and also by any type that has no case above.
        return null;
    }
}
