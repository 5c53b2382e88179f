/*
 * Signals an object id the store could not have issued; its message is always "Bad object id".
 */
package com.fennoza.utils.data.objectstore;

/**
 * Raised when an object id is not one the store could have issued.
 */
public class ObjectStoreBadIDException extends ObjectStoreException {
    private static final long serialVersionUID = 1L;

    public ObjectStoreBadIDException() {
        super("Bad object id");
    }
}
