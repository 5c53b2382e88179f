/*
 * Writes one kind of record into a shared zip archive as two entries: a JSON schema describing an
 * array of the record type, then a JSON array of the records pulled from a supplier. write runs
 * the schema step before the data step. Each step opens and closes its own zip entry, so several
 * writers can run one after another on the same ZipOutputStream. Neither step closes the zip
 * stream itself.
 */
package com.fennoza.server.data.archive;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatabaseArchiveItemWriter<T> {
    private final SqlSupplier<T> data;
    private final Class<T> type;
    private final ZipOutputStream outputStream;
    private final String name;
    private final ObjectMapper mapper;

    public DatabaseArchiveItemWriter(SqlSupplier<T> data, Class<T> type, ZipOutputStream outputStream, String name) {
        this.data = data;
        this.type = type;
        this.outputStream = outputStream;
        this.name = name;
        this.mapper = new ObjectMapper();
        // Without this, writeValue and the generator's close would also close the ZipOutputStream,
        // ending the archive after its first entry.
        this.mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }

    public void write() {
        writeSchemaDef();
        writeData();
    }

    private void writeSchemaDef() {
        try {
            JsonSchemaGenerator jsonSchemaGenerator = new JsonSchemaGenerator(mapper);
            // The schema is built for an array of T because the data entry holds a JSON array of
            // T, not a single object.
            JsonSchema jsonSchema = jsonSchemaGenerator.generateSchema(TypeFactory.defaultInstance().constructArrayType(type));
            outputStream.putNextEntry(new ZipEntry(getSchemaFileName()));
            mapper.writeValue(outputStream, jsonSchema);
            outputStream.closeEntry();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void writeData() {
        try {
            outputStream.putNextEntry(new ZipEntry(getDataFileName()));
            try (JsonGenerator jsonGenerator = mapper.getFactory().createGenerator(outputStream, JsonEncoding.UTF8)) {
                jsonGenerator.writeStartArray();
                Object o;
                // Reads until the supplier returns null, so an empty source still yields the entry
                // [].
                while ((o = data.getNext()) != null) {
                    jsonGenerator.writeObject(o);
                }
                jsonGenerator.writeEndArray();

            }
            // The generator was closed by the try block just above, so its buffered output has
            // already gone into this entry before it is closed.
            outputStream.closeEntry();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected String getSchemaFileName() {
        // For the name "accessLog" this gives accessLog_schema.json, and the data entry becomes
        // accessLog_data.json.
        return String.format("%s_schema.json", name);
    }

    protected String getDataFileName() {
        return String.format("%s_data.json", name);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
