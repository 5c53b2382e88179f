package com.fennoza.server.data.objectstore.sharedstoreimpl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.NoSuchPaddingException;

/**
 * OutputStream which encrypts all bytes going into it with AES/CBC using a random IV for each file.
 * <p>
 * The file tag and IV are written in plain text, followed by the encrypted data and an encrypted
 * HMAC-SHA256 over the index data, the header and the plaintext.
 */
public class ObjectStoreCryptoOutputStream extends OutputStream {
    /**
     * AES block size. The IV follows the tag directly in the header.
     */
    static final int IV_SIZE = 16;
    /**
     * Written in plain text at the start of every file and checked byte for byte by the input
     * stream. Changing it makes existing files unreadable.
     */
    static final String FILE_TAG = "OBJSTOREV1";
    /**
     * MAC_ALGO and AES_ALGO are also used by ObjectStoreCryptoInputStream, so both sides always
     * agree.
     */
    static final String MAC_ALGO = "HMACSHA256";
    static final String AES_ALGO = "AES/CBC/PKCS5Padding";
    @NotNull
    private final Writable outputFile;
    private final Mac hmac;
    private Cipher aes;

    /**
     * The open options lack CREATE, so the file must already exist.
     */
    ObjectStoreCryptoOutputStream(Path filePath, SecretKey encryptKey, SecretKey hmacKey,
        IndexData indexData, String mainStoreContext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        this(new Writable() {
            FileChannel outputFile;

            {
                try {
                    outputFile = FileChannel.open(filePath, StandardOpenOption.READ, StandardOpenOption.WRITE);
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public void write(byte[] bytes) {
                try {
                    outputFile.write(ByteBuffer.wrap(bytes));
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public void close() throws IOException {
                outputFile.close();
            }

            @Override
            public void flush() {
            }
        }, encryptKey, hmacKey, indexData, mainStoreContext);
    }

    public ObjectStoreCryptoOutputStream(OutputStream outputStream, SecretKey encryptKey,
                                         SecretKey hmacKey, IndexData indexData, String mainStoreContext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        this(new Writable() {
            OutputStream target = outputStream;

            @Override
            public void write(byte[] bytes) {
                try {
                    target.write(bytes);
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public void close() throws IOException {
                target.close();
            }

            @Override
            public void flush() throws IOException {
                target.flush();
            }
        }, encryptKey, hmacKey, indexData, mainStoreContext);
    }

    /**
     * HMAC input order must match the reader: store context and index data, then tag, then IV,
     * then plaintext. Each file gets a fresh random IV.
     */
    private ObjectStoreCryptoOutputStream(Writable byteSink, SecretKey encryptKey, SecretKey hmacKey,
                                          IndexData indexData, String mainStoreContext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            byte[] bytes;

            hmac = Mac.getInstance(MAC_ALGO);
            hmac.init(hmacKey);

            addIndexToHMAC(hmac, indexData, mainStoreContext);

            outputFile = byteSink;

            bytes = new byte[IV_SIZE];
            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);

            aes = Cipher.getInstance(AES_ALGO);
            IvParameterSpec ivSpec = new IvParameterSpec(bytes);
            aes.init(Cipher.ENCRYPT_MODE, encryptKey, ivSpec);

            // Tag and IV stay in plain text because the reader needs the IV before it can decrypt
            // anything.
            writePlainTextBytes(FILE_TAG.getBytes(StandardCharsets.UTF_8));
            writePlainTextBytes(bytes);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void writePlainTextBytes(byte[] bytes) {
        hmac.update(bytes);
        outputFile.write(bytes);
    }

    /**
     * The plaintext, not the ciphertext, goes into the HMAC. The cipher may return fewer bytes
     * than given, since CBC holds back an incomplete block until more data or doFinal arrives.
     */
    private void writeBytesEncrypted(byte[] bytes, int off, int len) {
        hmac.update(bytes, off, len);

        byte[] encryptedBytes = aes.update(bytes, off, len);
        if (encryptedBytes != null) {
            outputFile.write(encryptedBytes);
        }
    }

    /**
     * Writes the specified byte to this output stream. The byte to be written is the eight low-order
     * bits of the argument {@code b}. The 24 high-order bits of {@code b} are ignored.
     *
     * @param b the {@code byte}.
     * @throws IOException if an I/O or encryption error occurs.
     */
    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b });
    }

    /**
     * Writes {@code b.length} bytes from the specified byte array to this output stream. This has
     * exactly the same effect as the call {@code write(b, 0, b.length)}.
     *
     * @param b the data.
     * @throws IOException if an I/O or encryption error occurs.
     * @see OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(@NotNull byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Encrypts {@code len} bytes from the specified byte array starting at offset {@code off} and
     * writes them to the underlying output, adding the plaintext to the HMAC.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     * @throws IOException if an I/O or encryption error occurs, or if the arguments are invalid.
     */
    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        try {
            writeBytesEncrypted(b, off, len);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Flushes the underlying output.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void flush() throws IOException {
        outputFile.flush();
    }

    /**
     * Writes the encrypted HMAC together with the final cipher block, then closes the underlying
     * output.
     *
     * @throws IOException if an I/O or encryption error occurs.
     */
    @Override
    public void close() throws IOException {
        // The MAC is encrypted together with the held-back block and padding, so the reader finds
        // it as the final decrypted bytes. Example: a 32-byte MAC plus 5 buffered bytes is 37,
        // padded to 48. The underlying output is closed even if this fails.
        try {
            byte[] mac = hmac.doFinal();

            outputFile.write(aes.doFinal(mac));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new IOException(e);
        } finally {
            outputFile.close();
        }
    }

    /**
     * The order of these fields and their UTF-8 encoding must stay in step with the input stream,
     * which calls this same method.
     */
    static void addIndexToHMAC(Mac hmac, IndexData indexData, String mainStoreContext) {
        addStringToHMAC(hmac, mainStoreContext);
        addStringToHMAC(hmac, indexData.getKeyId());
        addStringToHMAC(hmac, indexData.getMimeType());
        addStringToHMAC(hmac, indexData.getOwner().toString());
        addStringToHMAC(hmac, indexData.getPath());
    }

    static void addStringToHMAC(Mac hmac, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);

        hmac.update(bytes);
    }

    /**
     * Sink adapter. write reports failures through sneakyThrow instead of declaring IOException,
     * and the file-backed flush does nothing.
     */
    interface Writable {
        void write(byte[] bytes);

        void close() throws IOException;

        void flush() throws IOException;
    }

    //Rethrows any throwable, including checked exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
