package com.fennoza.utils.data.objectstore;

import java.util.UUID;

/**
 * A store of binary objects (such as images sent by encoders), each kept with its owner and MIME
 * type and addressed by the id the store returns.
 */
public interface ObjectStore {
    /**
     * Stores an object given as Base64 text.
     *
     * @return the id of the stored object
     */
    String addObject(UUID owner, long timestamp, String mimeType, String base64FormattedObject);

    /**
     * @return the id of the stored object
     */
    String addObject(UUID owner, long timestamp, String mimeType, byte[] object);

    /**
     * @return the object, or null when there is none with that id
     */
    ObjectStoreResult getObject(String id);
}
