package com.fennoza.server.data.objectstore.discardingstoreimpl;

import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.data.objectstore.ObjectStoreResult;

import java.util.UUID;

/**
 * This implementation of an object store ignores all objects sent to it.
 *
 * This implementation doesn't store any objects.
 *
 * It doesn't retrieve any objects.
 */
public class DiscardingObjectStore implements ObjectStore {

    /**
     * Both add methods return null instead of an ID.
     */
    @Override
    public String addObject(UUID owner, long timestamp, String mimeType, String base64FormattedObject) {
        return null;
    }

    @Override
    public String addObject(UUID owner, long timestamp, String mimeType, byte[] object) {
        return null;
    }

    /**
     * Always returns null, which is also how the S3 store reports an object that does not exist.
     */
    @Override
    public ObjectStoreResult getObject(String objectId) {
        return null;
    }
}
