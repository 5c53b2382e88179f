/*
 * Represents a named, scoped policy whose settings are a map of keyed PolicyElement values, any of
 * which may hold a nested map of further elements. Jackson reads and writes it, skipping unknown
 * input keys and null fields. The copy constructor gives the copy its own map and PolicyElement
 * objects, though the element values themselves are shared with the source. equals and hashCode
 * compare the same seven fields, and flattened turns the element tree into a plain JSONObject of
 * values.
 */
package com.fennoza.server.configuration.policy;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.webservices.rest.model.policies.ScopeInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Policy
{
    protected UUID Id;
    protected UUID version;
    protected ScopeInfo scope;
    protected String name;
    protected String description;
    protected PolicyType type;
    protected Map<String, PolicyElement> elements;

    public Policy()
    {
    }

    public Policy(Policy source)
    {
        this.Id = source.Id;
        this.scope = source.scope;
        this.name = source.name;
        this.description = source.description;
        this.type = source.type;

        // LinkedHashMap keeps the source's key order. The source must have a non-null element map,
        // or getElements().entrySet() throws.
        Map<String, PolicyElement> localElements = new LinkedHashMap<>();

        for (Map.Entry<String, PolicyElement> policyElementEntry : source.getElements().entrySet())
        {
            // Goes through the four-argument constructor, so each value is checked against its
            // type again and may throw IllegalArgumentException.
            localElements.put(policyElementEntry.getKey(),
                              new PolicyElement(policyElementEntry.getValue().getValue(),
                                                policyElementEntry.getValue().getType(),
                                                policyElementEntry.getValue().isLocked(),
                                                policyElementEntry.getValue().getFormat()));
        }

        this.elements = localElements;
    }

    public UUID getId()
    {
        return Id;
    }

    public void setId(UUID id)
    {
        Id = id;
    }

    public UUID getVersion()
    {
        return version;
    }

    public void setVersion(UUID version)
    {
        this.version = version;
    }

    public ScopeInfo getScope()
    {
        return scope;
    }

    public void setScope(ScopeInfo scope)
    {
        this.scope = scope;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public PolicyType getType()
    {
        return type;
    }

    public void setType(PolicyType type)
    {
        this.type = type;
    }

    public Map<String, PolicyElement> getElements()
    {
        return elements;
    }

    public void setElements(Map<String, PolicyElement> elements)
    {
        this.elements = elements;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Policy policy = (Policy) o;

        if (Id != null ? !Id.equals(policy.Id) : policy.Id != null) return false;
        if (version != null ? !version.equals(policy.version) : policy.version != null) return false;
        if (scope != null ? !scope.equals(policy.scope) : policy.scope != null) return false;
        if (name != null ? !name.equals(policy.name) : policy.name != null) return false;
        if (description != null ? !description.equals(policy.description) : policy.description != null) return false;
        if (type != policy.type) return false;
        return elements != null ? elements.equals(policy.elements) : policy.elements == null;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, combined with the usual multiply-by-31 scheme, so equal
        // policies always hash equally.
        int result = Id != null ? Id.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (scope != null ? scope.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (elements != null ? elements.hashCode() : 0);
        return result;
    }

    /**
     * Requires elements to be non-null. An empty map yields an empty JSONObject.
     */
    public JSONObject flattened()
    {
        return flatten(this.elements);
    }

    private JSONObject flatten(Map<String, PolicyElement> elements)
    {
        JSONObject object = new JSONObject();

        // Each key keeps its raw value except COMPOSITE ones, whose value is a map of sub-elements
        // that is flattened in turn. For example, {a: STRING "x", b: COMPOSITE {c: NUMBER 5}}
        // becomes {"a":"x","b":{"c":5}}.
        elements.forEach((key, value) -> {
            Object policyValue = value.getValue();
            if (value.getType() == ConfigurationDataType.COMPOSITE)
            {
                // A raw Map cast is needed because the value is stored as Object. PolicyElement's
                // constructor guarantees the value is a Map for COMPOSITE.
                Map subElements = (Map) value.getValue();
                policyValue = flatten(subElements);
            }
            object.put(key, policyValue);
        });

        return object;
    }
}
