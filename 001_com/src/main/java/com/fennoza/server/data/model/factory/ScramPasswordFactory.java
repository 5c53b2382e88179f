/*
 * Builds ScramPassword records from a plaintext password: PasswordUtils derives a salted password
 * from the salt and pass count, which keys an HMAC that yields a client key and a server key. The
 * record keeps the Base64 server key, the rfc5802H digest of the client key, the Base64 salt and
 * the pass count.
 */
package com.fennoza.server.data.model.factory;

import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.utils.auth.PasswordUtils;

import java.util.UUID;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;
import java.security.GeneralSecurityException;
import java.io.UnsupportedEncodingException;

public class ScramPasswordFactory {
    @NotNull
    public static ScramPassword getScramPassword(UUID userId, String password, byte[] salt, int saltPasses) throws GeneralSecurityException, UnsupportedEncodingException {
        try {
            byte[] saltedPassword = PasswordUtils.rfc5802Hi(password, salt, saltPasses);
            Mac mac = PasswordUtils.generateHmac(saltedPassword);
            mac.update("Client Key".getBytes("UTF8"));
            // doFinal returns the MAC and resets the Mac, so the same keyed instance can compute
            // the second label below independently.
            byte[] clientKey = mac.doFinal();
            mac.update("Server Key".getBytes("UTF8"));
            byte[] serverKey = mac.doFinal();

            return new ScramPassword(userId, Base64.encodeBase64String(serverKey), PasswordUtils.rfc5802H(clientKey), Base64.encodeBase64String(salt), saltPasses);
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, so checked exceptions reach callers as
            // themselves rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    public static ScramPassword hash(UUID userId, String password) throws GeneralSecurityException, UnsupportedEncodingException {
        // A new salt is made on every call, so hashing one password twice gives different records;
        // the pass count is fixed at 4096.
        return getScramPassword(userId, password, PasswordUtils.generateSalt(), 4096);
    }

    // Rethrows any throwable without wrapping it or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
