/*
 * Turns one JSON object into a PolicyElement for Jackson. The object is first read into a plain
 * map, and its value is then converted according to the "type" entry. That value is passed, with
 * the type, locked flag and optional format, to the checking constructor. Composite and
 * composite-list values recurse through buildPolicyElement for every sub-element, so nesting can
 * go to any depth. Any failure while building is rethrown as a JsonMappingException tied to the
 * parser.
 */
package com.fennoza.server.configuration.policy;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PolicyElementDeserialiser extends JsonDeserializer<Object>
{
    private final static ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Object deserialize(JsonParser jsonParser, DeserializationContext context)
            throws IOException
    {
        // Jackson maps nested objects to maps, arrays to lists and whole numbers to Integer or
        // Long by size. getValue then converts these per type.
        HashMap<String, Object> incoming = jsonParser.readValueAs(new TypeReference<HashMap<String, Object>>() {});

        try
        {
            return buildPolicyElement(jsonParser, incoming);
        }
        catch (Exception e)
        {
            throw new JsonMappingException(jsonParser, "PolicyElement deserialise threw exception.", e);
        }
    }

    @NotNull
    private PolicyElement buildPolicyElement(JsonParser jsonParser, Map<String, Object> incoming)
    {
        String format = (String) incoming.get("format");
        // A missing format gives null. An unknown name makes valueOf throw
        // IllegalArgumentException, which deserialize wraps.
        PolicyFormat policyFormat = format == null ? null : PolicyFormat.valueOf(format);
        // A missing "type" or "locked" entry fails here with a NullPointerException, and a null
        // value from getValue makes the constructor throw. Both failures end up wrapped by
        // deserialize.
        return new PolicyElement(getValue(jsonParser, incoming),
                ConfigurationDataType.valueOf((String) incoming.get("type")),
                (boolean) incoming.get("locked"),
                policyFormat);
    }

    private Object getValue(JsonParser jsonParser, Map<String, Object> incoming)
    {
        String type = "";
        Object object;

        // Returning null makes buildPolicyElement's constructor reject the element, because a
        // value is required.
        if (!incoming.containsKey("value") || !incoming.containsKey("type"))
            return null;

        object = incoming.get("value");
        type = (String) incoming.get("type");

        try
        {
            switch (ConfigurationDataType.valueOf(type))
            {
                case NUMBER:
                    // JSON whole numbers arrive as Integer, and the cast widens them to Long
                    // because PolicyElement accepts Long numbers. For example, 30 becomes 30L.
                    return (long) (int) object;
                case BOOLEAN:
                    return object;
                case STRING_LIST:
                    return objectMapper.convertValue(object, new TypeReference<List<String>>() {});
                case TIMERANGE_LIST:
                    return objectMapper.convertValue(object, TimeRangeList.class);
                case STRING:
                case HEX_STRING:
                    return object;
                case COMPOSITE_LIST:
                    List<Map<String, Object>> complexList = objectMapper.convertValue(object, new TypeReference<List<Map<String, Object>>>()
                    {
                    });
                    LinkedList<Map<String, PolicyElement>> elementLinkedList = new LinkedList<>();
                    complexList.forEach(list ->
                    {
                        Map<String, PolicyElement> elementMap = new LinkedHashMap<>();
                        if (list == null)
                            throw new IllegalArgumentException("Sub-element of composite element is not a map.");
                        // Each list entry is a map from key to sub-element object. Every
                        // sub-element becomes its own PolicyElement, and key order is kept.
                        list.forEach((subKey, subValue) -> elementMap.put(subKey, (buildPolicyElement(jsonParser, (Map<String, Object>) subValue))));
                        elementLinkedList.add(elementMap);
                    });
                    return elementLinkedList;
                case COMPOSITE:
                    Map<String, Object> complexMap = (Map<String, Object>) object;
                    Map<String, PolicyElement> processedMap = new LinkedHashMap<>();
                    complexMap.forEach((subKey, subValue) ->
                    {
                        // Every sub-value must itself be a JSON object describing a full element
                        // with value, type and locked entries.
                        if (!(subValue instanceof Map))
                            throw new IllegalArgumentException("Sub-element of composite element is not a map.");
                        processedMap.put(subKey, buildPolicyElement(jsonParser, (Map<String, Object>) subValue));
                    });
                    return processedMap;
            }
        }
        catch (NullPointerException | IllegalArgumentException e)
        {
            // Parse problems, including ones raised by nested elements, are logged and turned into
            // a null value, which the calling constructor then rejects.
            Slf4jLoggerManager.getSystemLogger().warn("PolicyElementDeserialiser can NOT parse type of {}", type);
            return null;
        }

        // Reached by any type without a case above. It gives null, so the element is rejected.
        return null;
    }
}
