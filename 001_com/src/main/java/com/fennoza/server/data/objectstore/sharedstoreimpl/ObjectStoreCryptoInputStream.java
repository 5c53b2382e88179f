package com.fennoza.server.data.objectstore.sharedstoreimpl;

import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.StringUtils;
import org.jetbrains.annotations.NotNull;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;

/**
 * Reads the format ObjectStoreCryptoOutputStream writes: file tag, IV, then AES/CBC ciphertext
 * whose last decrypted bytes are the HMAC. The HMAC is compared only when the end of the input is
 * reached, so bytes returned before that point are not yet verified.
 */
public class ObjectStoreCryptoInputStream extends InputStream {
    /**
     * Ciphertext is pulled from the input in chunks of at most this size, one read per
     * decryptMoreData call.
     */
    private final byte[] decryptBuffer = new byte[4096];
    @NotNull
    private final Readable inputFile;
    /**
     * Decrypted bytes not yet handed out, starting at plaintextOffset. Null means a new chunk must
     * be decrypted before the next read.
     */
    private byte[] plaintextBuffer;
    private int plaintextOffset = 0;

    private final Mac hmac;

    /**
     * Set only after the stored MAC matched. From then on, a null plaintextBuffer means end of
     * stream.
     */
    private boolean verified = false;
    private final Cipher aes;

    public ObjectStoreCryptoInputStream(Path filePath,
                                        SecretKey encryptKey,
                                        SecretKey hmacKey,
                                        IndexData indexData,
                                        String mainStoreContext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException {
        // The channel is opened when this source is created, so a missing file fails the
        // constructor with its own IOException.
        this(new Readable() {
            FileChannel fileChannel;

            {
                try {
                    fileChannel = FileChannel.open(filePath, StandardOpenOption.READ);
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public int read(byte[] bytes) throws IOException {
                return fileChannel.read(ByteBuffer.wrap(bytes));
            }

            @Override
            public void close() throws IOException {
                fileChannel.close();
            }

            @Override
            public boolean isOpen() {
                return fileChannel.isOpen();
            }

            @Override
            public long available() throws IOException {
                // Bytes from the current position to the end of the file.
                return fileChannel.size() - fileChannel.position();
            }
        }, encryptKey, hmacKey, indexData, mainStoreContext);
    }

    public ObjectStoreCryptoInputStream(InputStream inputStream,
                                        SecretKey encryptKey,
                                        SecretKey hmacKey,
                                        IndexData indexData,
                                        String mainStoreContext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException {
        this(new Readable() {
            InputStream source = inputStream;

            @Override
            public int read(byte[] bytes) throws IOException {
                return source.read(bytes);
            }

            @Override
            public void close() throws IOException {
                source.close();
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public long available() throws IOException {
                return source.available();
            }
        }, encryptKey, hmacKey, indexData, mainStoreContext);
    }

    private ObjectStoreCryptoInputStream(Readable byteSource,
                                         SecretKey encryptKey,
                                         SecretKey hmacKey,
                                         IndexData indexData,
                                         String mainStoreContext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IOException {
        try {
            inputFile = byteSource;

            // The HMAC must be seeded with the store context and index data before the header
            // bytes, in the same order the output stream used. Any other order makes every
            // comparison fail.
            hmac = Mac.getInstance(ObjectStoreCryptoOutputStream.MAC_ALGO);
            hmac.init(hmacKey);
            ObjectStoreCryptoOutputStream.addIndexToHMAC(hmac, indexData, mainStoreContext);

            // The tag is read before the IV because that is the header order on disk. Both go into
            // the HMAC as they are read.
            validateFileTag();

            byte[] bytes = new byte[ObjectStoreCryptoOutputStream.IV_SIZE];
            readHeaderBytes(bytes);

            aes = Cipher.getInstance(ObjectStoreCryptoOutputStream.AES_ALGO);
            IvParameterSpec ivSpec = new IvParameterSpec(bytes);
            aes.init(Cipher.DECRYPT_MODE, encryptKey, ivSpec);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Any mismatch with FILE_TAG fails construction. Sizing the buffer by FILE_TAG.length() gives
     * its byte length only because the tag is ASCII.
     */
    private void validateFileTag() {
        try {
            byte[] fileTag = new byte[ObjectStoreCryptoOutputStream.FILE_TAG.length()];
            readHeaderBytes(fileTag);

            String tag = new String(fileTag, StandardCharsets.UTF_8);
            if (!StringUtils.equals(tag, ObjectStoreCryptoOutputStream.FILE_TAG)) {
                throw new IOException("File has wrong tag: " + tag);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A single read must return the whole header. A short read is treated as a broken header.
     */
    private void readHeaderBytes(byte[] bytes) {
        try {
            if (inputFile.read(bytes) != bytes.length) {
                throw new IOException("Failed to read header bytes.");
            }

            hmac.update(bytes);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an {@code int} in the range {@code 0} to {@code 255}. If no
     * byte is available because the end of the stream has been reached, the
     * value {@code -1} is returned.
     *
     * @throws IOException If the data cannot be read or decrypted, or if the HMAC does not match.
     */
    @Override
    public int read() throws IOException {
        byte[] oneByte = new byte[1];
        if (read(oneByte) == -1) {
            return -1;
        }

        return oneByte[0] & 0xFF;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into the buffer array
     * {@code b}. The number of bytes actually read is returned as an integer.
     *
     * <p> The {@code read(b)} method has the same effect as: <blockquote><pre>
     *     read(b, 0, b.length)
     * </pre></blockquote>
     *
     * @param b the buffer into which the data is read.
     * @return the total number of bytes read into the buffer, or {@code -1} if there is no more data because the end of the stream has been reached.
     * @throws IOException If the data cannot be read or decrypted, or if the HMAC does not match.
     * @see InputStream#read(byte[], int, int)
     */
    @Override
    public int read(@NotNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads up to {@code len} bytes of data from the input stream into an array of bytes.
     * An attempt is made to read as many as {@code len} bytes, but a smaller number may be read.
     * The number of bytes actually read is returned as an integer.
     *
     * <p> The first byte read is stored into element {@code b[off]}, the next one into {@code b[off+1]},
     * and so on. The number of bytes read is, at most, equal to {@code len}.
     *
     * @param b   the buffer into which the data is read.
     * @param off the start offset in array {@code b} at which the data is written.
     * @param len the maximum number of bytes to read.
     * @return the total number of bytes read into the buffer, or {@code -1} if there is no more data because the end of the stream has been reached.
     * @throws IOException If the data cannot be read or decrypted, or if the HMAC does not match.
     */
    @Override
    public int read(@NotNull byte[] b, int off, int len) throws IOException {
        // This is the only state that reports end of stream without touching the input.
        if (verified && plaintextBuffer == null) {
            return -1; //We have read the entire file, return EOF.
        }

        //If we have no plaintext to give back, request more bytes from the file.
        if (plaintextBuffer == null) {
            decryptMoreData();
        }

        //If the file decrypted successfully to create more plaintext, give that back, otherwise -1 EOF.
        if (plaintextBuffer != null) {
            return readFromPlaintextBuffer(b, off, len);
        }

        // Reached when decryption produced no output bytes, which Cipher.update reports as null.
        return -1;
    }

    /**
     * Hands out at most len bytes and keeps the offset so the next call resumes there. Example:
     * with 4096 buffered and len 1000, four calls return 1000 each and the fifth returns 96 and
     * clears the buffer. A read may therefore return fewer than len bytes mid-stream, so callers
     * must loop.
     */
    private int readFromPlaintextBuffer(@NotNull byte[] b, int off, int len) {
        //Copy minimum of what we have, and what they requested.
        //Either we give back what we have, or we give them 'len' number of bytes
        int bytesRead = Math.min(plaintextBuffer.length - plaintextOffset, len);

        //Copy bytes from our internal buffer to output buffer b
        System.arraycopy(plaintextBuffer, plaintextOffset, b, off, bytesRead);

        //Reset our buffer if we gave back everything.
        if (bytesRead < plaintextBuffer.length - plaintextOffset) {
            plaintextOffset += bytesRead;

        } else {
            //Reset our buffer so that we can load in more bytes.
            plaintextBuffer = null;
            plaintextOffset = 0;
        }

        //Return number of bytes we have copied.
        return bytesRead;
    }

    /**
     * The MAC's bytes sit at the end of the ciphertext. So a chunk joins the running HMAC only
     * while enough input remains that the MAC cannot be inside it yet. Otherwise the rest of the
     * input is finished and checked.
     */
    private void decryptMoreData() throws IOException {
        int encryptedBytesRead = inputFile.read(decryptBuffer);
        //If we have read from the file, try to decrypt it.
        plaintextBuffer = aes.update(decryptBuffer, 0, encryptedBytesRead); //This will return null if no blocks are complete.
        // Input-side estimate: size minus position for a file channel, InputStream.available for a
        // stream.
        int bytesAvail = (int) inputFile.available();

        //If there's enough to read any more bytes than there are in the last block + mac-bytes.
        // No guarantee but it should be close enough that there is the entire HMAC left in the input stream.
        if (aes.getOutputSize(bytesAvail) - aes.getBlockSize() >= hmac.getMacLength()) {
            //Add plaintext to HMAC
            hmac.update(plaintextBuffer);
        } else if (!verified) {
            //We have finished reading the file, it's time to verify the full HMAC.
            validateHmac(bytesAvail);
        }
    }

    /**
     * Finishes decryption, separates the stored MAC from the plaintext and compares it with the
     * computed one. Only a match sets verified. Bad padding, e.g. from a wrong key or altered
     * ciphertext, surfaces as IOException.
     */
    private void validateHmac(int bytesAvail) {
        try {
            try {
                byte[] finalBytes;

                //If there are any bytes left in the file, read them.
                if (bytesAvail > 0) {
                    byte[] encryptedFinalBytes = new byte[bytesAvail];
                    // All remaining ciphertext is taken in one read.
                    inputFile.read(encryptedFinalBytes);
                    finalBytes = aes.doFinal(encryptedFinalBytes);
                } else {
                    finalBytes = aes.doFinal();
                }

                //The stored HMAC may be split between plaintext and this block if the plaintext was an even number of blocks.
                //Build the complete MAC if that has occurred.
                byte[] storedMac = completeMacFromPlaintext(finalBytes);

                // The last plaintext is added here, after completeMacFromPlaintext has cut any MAC
                // bytes off it, so these two steps cannot swap.
                byte[] calculatedMac = hmac.doFinal(plaintextBuffer);

                int allBytesMatch = 1;
                for (int i = 0; i < calculatedMac.length; i++) {
                    allBytesMatch &= storedMac[i] == calculatedMac[i] ? 1 : 0; //No way to short-circuit and not leak timing usable for reverse engineering.
                }

                if (allBytesMatch == 0) {
                    Slf4jLoggerManager.getSystemLogger().warn("HMAC doesn't match for object from store. Could be corrupt or tampered with.");
                    throw new IOException("Failed to verify HMAC for object.");
                }
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                throw new IOException(e);
            }

            verified = true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * If the doFinal output is shorter than the MAC, the missing leading MAC bytes are the last
     * bytes of plaintextBuffer. They are moved into the MAC and removed from the plaintext.
     * Example with a 32-byte MAC: 20 final bytes means 12 come from the end of plaintextBuffer.
     * The final bytes must not exceed the MAC length.
     */
    private byte[] completeMacFromPlaintext(byte[] finalBytes) {
        byte[] mac = new byte[hmac.getMacLength()];

        int inOriginalBuffer;

        if ((inOriginalBuffer = hmac.getMacLength() - finalBytes.length) == 0) {
            return finalBytes; //We can return just the final block, no bytes come from plaintext.
        }

        //Copy the end of the current buffer where it ends, to the start of the MAC
        System.arraycopy(plaintextBuffer, plaintextBuffer.length - inOriginalBuffer, mac, 0, inOriginalBuffer);

        //Copy everything in final bytes after where the end of plaintext buffer was copied relative to the end of the mac buffer.
        System.arraycopy(finalBytes, 0, mac, inOriginalBuffer, finalBytes.length);

        //Shorten the plaintext buffer since those bytes are part of the mac instead.
        plaintextBuffer = Arrays.copyOfRange(plaintextBuffer, 0, plaintextBuffer.length - inOriginalBuffer);

        return mac;
    }

    /**
     * Skips over and discards up to {@code n} bytes of data from this input stream by making a
     * single read into a temporary buffer of {@code n} bytes, at most one decrypt buffer long.
     *
     * @param n the number of bytes to be skipped.
     * @return the number of bytes skipped, or {@code -1} if the end of the stream has been reached.
     * @throws IOException If the data cannot be read or decrypted, or if the HMAC does not match.
     */
    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are decrypted into a throwaway buffer, so they still feed the HMAC. Like
        // read, this may skip fewer than n.
        return read(new byte[(int) Math.max(0, Math.min(n, decryptBuffer.length))]);
    }

    /**
     * Returns an estimate of the number of plaintext bytes that can still be read from this
     * input stream, not counting the trailing MAC. Returns {@code 0} if the underlying input
     * is no longer open.
     *
     * @return an estimate of the number of bytes that can be read from this input stream.
     * @throws IOException if the size of the underlying input cannot be determined.
     */
    @Override
    public int available() throws IOException {
        if (!inputFile.isOpen()) {
            return 0;
        }

        // The MAC length is subtracted because the last decrypted bytes are the stored MAC, not
        // object data.
        int encryptedBytesAvail = (int) inputFile.available();
        //Our decrypted bytes will not contain padding or mac extra appended to the file.
        // The InputStream spec states we need to return an estimate of bytes avail
        return aes.getOutputSize(encryptedBytesAvail) - hmac.getMacLength();
    }

    /**
     * Closes this input stream and the underlying input.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        inputFile.close();
    }

    /**
     * Minimal byte source so a file channel and a plain InputStream can back the same decryption.
     * The stream-backed version always reports open.
     */
    interface Readable {
        int read(byte[] bytes) throws IOException;

        void close() throws IOException;

        boolean isOpen();

        long available() throws IOException;
    }

    /**
     * We do not support mark and reset.
     *
     * @return {@code false}
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    //Rethrows any throwable, including checked exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
