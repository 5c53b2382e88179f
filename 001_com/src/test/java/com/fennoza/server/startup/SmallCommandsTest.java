/*
 * Runs the main methods of CryptoUtils, PasswordUtils and EncoderCapabilities in this JVM, with
 * System.in replaced by given text and System.out captured, then checks what they print. The key
 * pair is checked by use rather than by form: the printed private key signs some bytes and the
 * printed public key must verify them. The password check decrypts each printed value with the
 * user name it was entered with.
 */
package com.fennoza.server.startup;

import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.server.webservices.data.EncoderCapabilities;
import com.fennoza.utils.auth.PasswordUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The small commands (CryptoUtils, PasswordUtils, EncoderCapabilities) run through their main methods. */
public class SmallCommandsTest {

    private static String run(String input, Main main) throws Exception {
        // The real streams are kept and restored in finally, so a main that throws does not leave
        // later tests writing into the buffer.
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Lets the lambdas call main methods that throw checked exceptions.
     */
    private interface Main {
        void run() throws Exception;
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // When nothing matches, the failure message is the whole captured output.
        assertTrue(text, m.find());
        return m.group(1);
    }

    @Test
    public void cryptoUtilsPrintsAMatchingRsaKeyPair() throws Exception {
        String out = run("", () -> CryptoUtils.main(new String[0]));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        Signature signer = Signature.getInstance("SHA256withRSA");
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
        signer.initSign(rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(find("Private RSA Key: (\\S+)", out)))));
        signer.update(new byte[] {1, 2, 3});
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(rsa.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(find("Public RSA Key: (\\S+)", out)))));
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void passwordUtilsEncryptsEachPasswordReadUntilInputEnds() throws Exception {
        // Input alternates user name and password lines, and each encrypted password must decrypt
        // with its own user name, in input order.
        String out = run("alice\nS3cret\nbob\nother\n", () -> PasswordUtils.main(new String[0]));
        Matcher m = Pattern.compile("Encrypted password: (\\S+)").matcher(out);
        assertTrue(m.find());
        assertEquals("S3cret", PasswordUtils.decryptPassword("alice", m.group(1)));
        assertTrue(m.find());
        assertEquals("other", PasswordUtils.decryptPassword("bob", m.group(1)));
    }

    @Test
    public void encoderCapabilitiesPrintsItsModelList() throws Exception {
        // trim removes surrounding whitespace such as a line end, leaving the model list to
        // compare exactly.
        assertEquals("HDS600;MINICAM;SD Minicam;HDR700", run("", () -> EncoderCapabilities.main(new String[0])).trim());
    }
}
