/*
 * Helpers shared by the object stores. They normalise MIME types, derive a content signature from
 * owner, timestamp and bytes, and turn that signature into a prefixed object ID.
 */
package com.fennoza.server.data.objectstore;

import com.fennoza.utils.data.objectstore.ObjectStoreException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.google.common.primitives.Longs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;

public class Utils {
    public final static String ID_PREFIX = "SHA256:";

    /**
     * Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain". A string that
     * cannot be parsed is logged and rethrown as ObjectStoreException.
     */
    public static String cleanMimeType(String mimeType) {
        try {
            MimeType type = new MimeType(mimeType);
            return type.getBaseType();
        } catch (MimeTypeParseException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Invalid mime type: '{}'", mimeType, e);
            throw new ObjectStoreException("Invalid mime type.", e);
        }
    }

    @SneakyThrows
    public static String generateObjectSignature(UUID owner, long timestamp, byte[] content) {
        // The digest covers the owner's 36-character UUID text, then the 8 big-endian bytes of the
        // timestamp, then the content. Identical inputs always give the same 64 lowercase hex
        // characters.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] ownerBytes = owner.toString().getBytes(StandardCharsets.UTF_8);
        md.update(ownerBytes);
        md.update(Longs.toByteArray(timestamp));
        return Hex.encodeHexString(md.digest(content));
    }

    @NotNull
    public static String buildID(String signature) {
        return ID_PREFIX + signature;
    }
}
