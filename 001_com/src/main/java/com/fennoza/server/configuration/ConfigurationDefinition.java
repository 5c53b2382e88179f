/*
 * Holds named element definitions in the order they were added and serializes them as one JSON
 * object whose fields follow that order. Subclasses add entries through put, lookups go through
 * containsKey and getDefinition, and the nested Serializer walks the same map.
 */
package com.fennoza.server.configuration;

import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration definition used to describe a config group
 * Will be serialized into JSON
 */
@JsonSerialize(using = ConfigurationDefinition.Serializer.class)
public abstract class ConfigurationDefinition {
	
	/**
	 * The LinkedHashMap keeps insertion order. Putting an existing name replaces its definition
	 * but keeps the name's original position.
	 */
	protected Map<String, ElementDefinition<?>> elements;
	
	public ConfigurationDefinition()
	{
		elements = new LinkedHashMap<>();
	}
	
	protected <T> void put(String name, ElementDefinition<T> definition)
	{
		elements.put(name, definition);
	}
	
	public boolean containsKey(String name)
	{
		return elements.containsKey(name);
	}
	
	@JsonIgnore
	public ElementDefinition<?> getDefinition(String key)
	{
		return elements.get(key);
	}
	
	@JsonIgnore
	public Map<String, ElementDefinition<?>> getElements()
	{
		// Returns the live map, so changes a caller makes show up in later lookups and in
		// serialization.
		return elements;
	}
	
	/**
	 * Custom serializer to ensure order is respected on output
	 */
	public static class Serializer extends JsonSerializer<ConfigurationDefinition>
	{
		@Override
		public void serialize(ConfigurationDefinition definition, JsonGenerator gen, SerializerProvider serializers) throws IOException {
			gen.writeStartObject();
			for (Map.Entry< String, ElementDefinition<?> > entry : definition.elements.entrySet())
			{
				 // Each definition is written by whatever serializer Jackson resolves for its
				 // runtime type.
				 gen.writeObjectField(entry.getKey(), entry.getValue());
			}
			gen.writeEndObject();
		}
	}
}
