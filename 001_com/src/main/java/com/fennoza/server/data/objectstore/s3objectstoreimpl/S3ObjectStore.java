/*
 * Object store that keeps payloads of up to 5 MiB in an S3 bucket, using the SHA-256 signature of
 * owner, timestamp and content as the S3 key. On upload the bytes go through
 * ObjectStoreCryptoOutputStream with the AES and HMAC keys taken from the JWK set, and owner,
 * path, MIME type and key ID are saved as S3 user metadata. On download that metadata is read back
 * into IndexData and handed, with the same keys and signature, to ObjectStoreCryptoInputStream,
 * which becomes the caller's data stream.
 */
package com.fennoza.server.data.objectstore.s3objectstoreimpl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.fennoza.server.data.objectstore.Utils;
import com.fennoza.server.data.objectstore.sharedstoreimpl.IndexData;
import com.fennoza.server.data.objectstore.sharedstoreimpl.ObjectStoreCryptoInputStream;
import com.fennoza.server.data.objectstore.sharedstoreimpl.ObjectStoreCryptoOutputStream;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.data.objectstore.ObjectStoreBadIDException;
import com.fennoza.utils.data.objectstore.ObjectStoreException;
import com.fennoza.utils.data.objectstore.ObjectStoreResult;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.slf4j.Logger;
import lombok.SneakyThrows;

/**
 * Object store that uses the AWS S3 object storage system as persistent storage.
 */
public class S3ObjectStore implements ObjectStore {
    private final Logger log = Slf4jLoggerManager.getSystemLogger();
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, checked against the raw payload before it is wrapped.
     */
    private final static int MAX_OBJECT_SIZE = 5 * 1024 * 1024;

    private final AmazonS3 s3client;
    private final String bucketName;

    /**
     * Both keys are fixed for the life of the store and used for every upload and download.
     */
    private final SecretKey aesKey;
    private final SecretKey hmacKey;
    /**
     * ID of the AES key, saved with each object as the "keyId" metadata entry.
     */
    private final String keyId;

    public S3ObjectStore(JsonWebKeySet keySet, AmazonS3 s3client, String bucketName) {
        this.s3client = s3client;
        this.bucketName = bucketName;

        // Looks up symmetric ("oct") keys with algorithm "dir", one marked for "enc" and one for
        // "hmac". The key ID is left unspecified.
        final JsonWebKey aesJwk = keySet.findJsonWebKey(null, "oct", "enc", "dir");
        final JsonWebKey hmacJwk = keySet.findJsonWebKey(null, "oct", "hmac", "dir");

        this.aesKey = new SecretKeySpec(aesJwk.getKey().getEncoded(), "AES");
        this.hmacKey = new SecretKeySpec(hmacJwk.getKey().getEncoded(), "HMACSHA256");
        this.keyId = aesJwk.getKeyId();
    }

    @SneakyThrows
    @Override
    public String addObject(UUID owner, long timestamp, String mimeType, String base64FormattedObject) {
        try {
            // The MIME decoder accepts line-broken Base64. Input it cannot decode raises
            // IllegalArgumentException, which is logged and wrapped in ObjectStoreException.
            return addObject(owner, timestamp, mimeType, Base64.getMimeDecoder().decode(base64FormattedObject));
        } catch (IllegalArgumentException e) {
            log.warn("S3ObjectStore: Failed to add object", e);
            throw new ObjectStoreException(e);
        }
    }

    @SneakyThrows
    @Override
    public String addObject(UUID owner, long timestamp, String mimeType, byte[] object) {
        nullCheck(owner, "Owner can't be null.");
        nullCheck(mimeType, "mimeType can't be null.");
        nullCheck(object, "Object can't be null.");

        // Rejected before hashing, so an oversized payload does no digest or upload work.
        if (object.length > MAX_OBJECT_SIZE) {
            throw new ObjectStoreException("Object too large to store. " + object.length + " > " + MAX_OBJECT_SIZE);
        }

        // Only NoSuchAlgorithmException is wrapped here. Any other exception is rethrown
        // unchanged.
        final String signature;
        try {
            signature = Utils.generateObjectSignature(owner, timestamp, object);
        } catch (Exception e) {
            // generateObjectSignature rethrows NoSuchAlgorithmException without declaring it
            if (!(e instanceof NoSuchAlgorithmException)) {
                throw e;
            }
            log.warn("S3ObjectStore: Failed to generate sha signature for object", e);
            throw new ObjectStoreException(e);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            final IndexData indexData = new IndexData();
            indexData.setOwner(owner);
            // Every object is recorded under the fixed path "/".
            indexData.setPath("/");
            indexData.setMimeType(mimeType);
            indexData.setKeyId(keyId);

            final OutputStream encryptedStream =
                    new ObjectStoreCryptoOutputStream(byteArrayOutputStream, aesKey, hmacKey, indexData, signature);
            encryptedStream.write(object);
            // The wrapper is closed before the buffer is read, so any bytes it still holds are
            // written into the buffer first.
            encryptedStream.close();

            final byte[] sendableBytes = byteArrayOutputStream.toByteArray();
            ObjectMetadata objectMetadata = indexDataToMetaData(indexData);
            // The length of the wrapped bytes, not of the raw payload, is what gets uploaded, so
            // the S3 client is told that size up front.
            objectMetadata.setContentLength(sendableBytes.length);

            // The S3 key is the bare signature. Storing the same owner, timestamp and content
            // again writes to the same key.
            s3client.putObject(bucketName, signature, new ByteArrayInputStream(sendableBytes), objectMetadata);
        } catch (AmazonServiceException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException | IOException e) {
            log.warn("S3ObjectStore: Failed to add object", e);
            throw new ObjectStoreException(e);
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException ignored) {
            }
        }

        // The caller receives "SHA256:" plus the signature, which is the form getObject expects.
        return Utils.buildID(signature);
    }

    @Override
    public ObjectStoreResult getObject(String id) {
        // A valid ID is 7 prefix characters plus 64 hex characters, 71 in all. Null and any other
        // length fail this check and throw ObjectStoreBadIDException.
        if (id != null && id.length() == Utils.ID_PREFIX.length() + 64 && id.startsWith(Utils.ID_PREFIX)) {
            try {
                String signature = id.substring(Utils.ID_PREFIX.length());
                S3Object s3Object = s3client.getObject(bucketName, signature);

                // The whole stored object is read into memory before the crypto stream is built
                // over it.
                byte[] storedBytes = IOUtils.toByteArray(s3Object.getObjectContent());
                IndexData indexData = metaDataToIndexData(s3Object.getObjectMetadata(), signature);

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(storedBytes);
                ObjectStoreCryptoInputStream inputStream =
                        new ObjectStoreCryptoInputStream(byteArrayInputStream, aesKey, hmacKey, indexData, signature);

                ObjectStoreResult result = new ObjectStoreResult();
                result.setData(inputStream);
                result.setOwner(indexData.getOwner());
                result.setMimeType(indexData.getMimeType());

                return result;

            } catch (AmazonServiceException ase) {
                // A missing object is reported as null rather than as an error.
                if (ase.getStatusCode() == 404) {
                    return null;
                }
                log.warn("S3ObjectStore: Failed to retrieve object", ase);
                throw new ObjectStoreException(ase);
            } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                    | InvalidKeyException e) {
                log.warn("S3ObjectStore: Failed to retrieve object", e);
                throw new ObjectStoreException(e);
            }
        } else {
            Slf4jLoggerManager.getSystemLogger().warn("S3ObjectStore: Got object request with a bad ID: {}", id);
            throw new ObjectStoreBadIDException();
        }
    }


    /**
     * The key ID comes from the store's own field, which matches the value set on indexData in
     * addObject.
     */
    private ObjectMetadata indexDataToMetaData(IndexData indexData) {
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.addUserMetadata("owner", indexData.getOwner().toString());
        metadata.addUserMetadata("path", indexData.getPath());
        metadata.addUserMetadata("mimeType", indexData.getMimeType());
        metadata.addUserMetadata("keyId", keyId);
        return metadata;
    }

    private IndexData metaDataToIndexData(ObjectMetadata objectMetadata, String ofSignature) {
        Map<String, String> metaData = objectMetadata.getUserMetadata();

        // All four entries must be present. Otherwise an ObjectStoreException naming the signature
        // is thrown, and no crypto stream is built.
        if (metaData.containsKey("owner") &&
                metaData.containsKey("path") &&
                metaData.containsKey("mimeType") &&
                metaData.containsKey("keyId")) {

            IndexData id = new IndexData();
            id.setOwner(UUID.fromString(metaData.get("owner")));
            id.setPath(metaData.get("path"));
            id.setMimeType(metaData.get("mimeType"));
            id.setKeyId(metaData.get("keyId"));

            return id;
        }

        throw new ObjectStoreException("S3ObjectStore: Could not retrieve the index data for " + ofSignature);
    }

    private void nullCheck(Object obj, String errorMessage) {
        if (obj == null) {
            throw new ObjectStoreException(errorMessage);
        }
    }
}
