/*
 * Unchecked failure for storing or reading objects, so the ObjectStore methods can throw it
 * without declaring it; catching this type also catches ObjectStoreBadIDException.
 */
package com.fennoza.utils.data.objectstore;

/**
 * Raised when an object cannot be stored or read. Unchecked, as the stores raise it from the
 * ObjectStore methods, which declare nothing.
 */
public class ObjectStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ObjectStoreException() {
        super();
    }

    public ObjectStoreException(String message) {
        super(message);
    }

    /**
     * When only a cause is given, the message becomes the cause's toString, as RuntimeException
     * does.
     */
    public ObjectStoreException(Throwable cause) {
        super(cause);
    }

    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
