/*
 * Mutable holder that a store fills when an object is read: the content as a stream, plus its
 * owner and MIME type, each null until set.
 */
package com.fennoza.utils.data.objectstore;

import java.io.InputStream;
import java.util.UUID;

/**
 * An object read from an ObjectStore: its content, owner and MIME type.
 */
public class ObjectStoreResult {
    /**
     * Kept as given; this class never opens, reads or closes the stream, so whoever calls getData
     * deals with it.
     */
    private InputStream data;
    private UUID owner;
    private String mimeType;

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
