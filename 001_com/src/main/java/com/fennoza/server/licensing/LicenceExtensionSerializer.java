/*
 * Writes an extension as a flat JSON object with its constant name as id, its localised display
 * name, its per-device licence cap and whether it is switched.
 */
package com.fennoza.server.licensing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public final class LicenceExtensionSerializer extends JsonSerializer<LicenceExtension> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void serialize(final LicenceExtension extension, JsonGenerator json, final SerializerProvider provider) throws IOException {
		json.writeStartObject();

		json.writeFieldName("id");
		// The id is the enum name, such as "EDGE_RECORDING", not the key "archive_record".
		json.writeString(extension.name());

		json.writeFieldName("displayName");
		json.writeString(extension.getDisplayName());

		json.writeFieldName("maxLicencesPerDevice");
		json.writeNumber(extension.getMaxLicences());

		json.writeFieldName("switchedExtension");
		json.writeBoolean(extension.isSwitchedExtension());

		json.writeEndObject();
	}
}
