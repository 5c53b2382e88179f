/*
 * Writes a LicenceEdition as a JSON object for Jackson, as named by the annotation on that enum:
 * identity and description fields, a nested restrictions object holding the edition's settings,
 * and an array of each extension that supports the edition.
 */
package com.fennoza.server.licensing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

public final class LicenceEditionSerializer extends JsonSerializer<LicenceEdition>
{
	public final void serialize(LicenceEdition value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		gen.writeStartObject();
		gen.writeFieldName("id");
		gen.writeString(value.getIdentifier());
		gen.writeFieldName("displayName");
		gen.writeString(value.getDisplayName());
		gen.writeFieldName("maxLicencesPerDevice");
		gen.writeNumber(value.getMaxLicencesPerDevice());
		gen.writeFieldName("shortDescription");
		gen.writeString(value.getShortDescription());
		gen.writeFieldName("longDescription");
		gen.writeString(value.getLongDescription());
		gen.writeFieldName("class");
		gen.writeString(value.getLicenceClass().getKey());
		gen.writeFieldName("level");
		gen.writeString(value.getLevel().getKey());
		gen.writeFieldName("restrictions");
		gen.writeStartObject();
		for(Map.Entry<String, String> entry : value.getSettings().entrySet())
		{
			gen.writeFieldName(entry.getKey());
			// Setting values are strings, so flags and numbers appear as JSON strings, for example
			// "max_height": "1080".
			gen.writeString(entry.getValue());
		}
		gen.writeEndObject();

		gen.writeArrayFieldStart("extensions");
		for(LicenceExtension extension : LicenceExtension.getAll())
		{
			if (extension.supports(value))
			{
				// Each extension is written with whatever serializer Jackson resolves for its
				// type.
				gen.writeObject(extension);
			}
		}
		gen.writeEndArray();

		gen.writeEndObject();
	}
}
