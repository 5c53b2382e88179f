/*
 * An immutable audit payload set entirely by its constructor, with no checks or defaults.
 */
package com.fennoza.server.logging.model.beans;

/**
 * A stream created, updated or deleted on an encoder, with whether it is enabled.
 */
public class StreamChangeMetaData {
    private final String operation;
    private final String encoder;
    private final String stream;
    /**
     * A Boolean rather than a boolean, so it can be null. Unlike StreamOperationMetaData, this
     * class carries no NON_NULL annotation that would drop a null value.
     */
    private final Boolean enabled;

    public StreamChangeMetaData( final String operation, final String encoder, final String stream, final Boolean enabled ) {
        this.operation = operation;
        this.encoder = encoder;
        this.stream = stream;
        this.enabled = enabled;
    }

    public String getOperation() {
        return operation;
    }

    public String getEncoder() {
        return encoder;
    }

    public String getStream() {
        return stream;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
