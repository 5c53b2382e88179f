/*
 * A mutable bean for the per-object record, with a getter and setter for each value so it can be
 * written to and read from JSON. All fields start null. Nothing here computes or checks the HMAC.
 */
package com.fennoza.server.data.objectstore.sharedstoreimpl;

import java.util.UUID;

/**
 * What the object store records beside each stored object: its owner, the path it was stored
 * under, its MIME type and the id of the key it was encrypted with. Saved as JSON index files and
 * covered by the object's HMAC.
 */
public class IndexData {
    private UUID owner;
    private String path;
    private String mimeType;
    /**
     * A key identifier kept as a String; the key itself is not a field of this class.
     */
    private String keyId;

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
}
