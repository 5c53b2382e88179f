package com.fennoza.server.protocol;

import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ProtocolUnit;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.XMLProcessor;
import com.fennoza.protocol.xml.commands.Authenticate;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.Hello;
import com.fennoza.utils.auth.PasswordUtils;

import javax.crypto.Mac;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** A SCRAM-SHA256 login over the control port, which the tree's client (BASIC only) lacks. */
final class ScramClient {
    private ScramClient() {
    }

    /** Logs in and returns the server's last authenticate answer. */
    static Response login(String user, String password) throws Exception {
        // Every read below is bounded by the 20000 ms timeout, so a silent server ends the login
        // with a SocketTimeoutException instead of hanging.
        try (Socket socket = new Socket("127.0.0.1", 9300)) {
            socket.setSoTimeout(20000);
            XMLProcessor in = new XMLProcessor();
            Hello hello = new Hello();
            hello.setRole("manager");
            hello.setClientVersion("7.1.0");
            // The Hello goes out with no sender, and the name in the server's Hello answer becomes
            // the sender of every later command.
            String name = ((Hello) exchange(socket, in, hello, null).createCommand()).getName();
            exchange(socket, in, auth("supported_auth_modules", "SCRAM-SHA256"), name);
            byte[] nonce = PasswordUtils.generateSalt();
            Map<String, String> first = ((Authenticate) exchange(socket, in, auth("scram_username", user,
                    "scram_gs2-cbind-flag", "n", "scram_nonce", Base64.getEncoder().encodeToString(nonce)), name).createCommand())
                    .getAuthenticationData();
            // A key missing from the answer gives null, and the decode then fails; a non-numeric
            // scram_iterations fails in parseInt.
            byte[] salt = Base64.getDecoder().decode(first.get("scram_salt"));
            byte[] nonces = Base64.getDecoder().decode(first.get("scram_nonce"));
            String iterations = first.get("scram_iterations");
            Mac salted = PasswordUtils.generateHmac(PasswordUtils.rfc5802Hi(password, salt, Integer.parseInt(iterations)));
            byte[] clientKey = salted.doFinal("Client Key".getBytes(StandardCharsets.UTF_8));
            String authMessage = user + "n";
            // The signing key is rfc5802H of the client key, which comes back as Base64 and is
            // decoded. The signed bytes are authMessage, the server's raw nonce bytes, the salt
            // and the iteration digits, in that order. The proof is the client key XORed with that
            // signature.
            byte[] signed = PasswordUtils.generateHmac(Base64.getDecoder().decode(PasswordUtils.rfc5802H(clientKey)))
                    .doFinal(concat(authMessage.getBytes(StandardCharsets.UTF_8), nonces, salt, iterations.getBytes(StandardCharsets.UTF_8)));
            // The nonce is echoed as the exact Base64 text the server sent, not re-encoded from
            // the decoded bytes.
            return exchange(socket, in, auth("scram_nonce", first.get("scram_nonce"),
                    "scram_proof", Base64.getEncoder().encodeToString(PasswordUtils.xor(clientKey, signed))), name);
        }
    }

    /**
     * Arguments are key/value pairs in order; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Authenticate auth(String... pairs) {
        Authenticate a = new Authenticate();
        a.setVersion(300);
        for (int i = 0; i < pairs.length; i += 2) {
            a.addAuthenticationData(pairs[i], pairs[i + 1]);
        }
        return a;
    }

    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Sends a command and reads until its response arrives. */
    private static Response exchange(Socket socket, XMLProcessor in, Command command, String from) throws Exception {
        socket.getOutputStream().write(new Message(command, "server", from).createMessage().getBytes(StandardCharsets.UTF_8));
        InputStream stream = socket.getInputStream();
        byte[] buffer = new byte[8192];
        for (ProtocolUnit unit; ; ) {
            // Units already parsed from an earlier read are drained first, because one read can
            // carry more than the awaited answer; anything that is not a Response is dropped.
            while ((unit = in.getNext()) != null) {
                if (unit instanceof Response) {
                    return (Response) unit;
                }
            }
            // End of stream before any Response arrives ends the login with EOFException.
            int n = stream.read(buffer);
            if (n < 0) {
                throw new java.io.EOFException();
            }
            in.parseBytes(buffer, 0, n);
        }
    }
}
