// Stand-in for the maker's shared security library class com.digitalbarriers.utils.security.JWTManager:
// signs and checks RS256 JSON Web Tokens with jose4j. Each node makes its own RSA key pair, named by its key id
// (the node UUID); tokens from other nodes are checked with the public key the resolver finds for their key id.
package com.digitalbarriers.utils.security;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;

public class JWTManager {

    private static final float DEFAULT_EXPIRY_MINUTES = 15.0f;

    private final String keyId;
    private final RsaJsonWebKey key;
    private final Function<String, RSAPublicKey> keyResolver;
    private final JwtConsumer consumer;

    public JWTManager(String keyId, Function<String, RSAPublicKey> keyResolver) throws JoseException {
        this.keyId = keyId;
        this.keyResolver = keyResolver;
        this.key = RsaJwkGenerator.generateJwk(2048);
        this.key.setKeyId(keyId);
        this.consumer = new JwtConsumerBuilder()
                .setRequireExpirationTime()
                .setAllowedClockSkewInSeconds(30)
                .setSkipDefaultAudienceValidation()
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256)
                .setVerificationKeyResolver((jws, nestingContext) -> {
                    String kid = jws.getKeyIdHeaderValue();
                    if (kid == null || kid.equals(this.keyId)) {
                        return key.getRsaPublicKey();
                    }
                    RSAPublicKey other = this.keyResolver.apply(kid);
                    if (other == null) {
                        throw new UnresolvableKeyException("No public key for key id " + kid);
                    }
                    return other;
                })
                .build();
    }

    public RSAPublicKey getPublicKey() {
        return key.getRsaPublicKey();
    }

    /**
     * Claims with a fresh token id, issued now, for the subject (if not null), expiring in 15 minutes.
     */
    public JwtClaims getDefaultClaims(String subject) {
        JwtClaims claims = new JwtClaims();
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        if (subject != null) {
            claims.setSubject(subject);
        }
        claims.setExpirationTimeMinutesInTheFuture(DEFAULT_EXPIRY_MINUTES);
        return claims;
    }

    /**
     * The claims as an RS256 signature under this node's key; the caller serialises it.
     */
    public JsonWebSignature signatureClaims(JwtClaims claims) {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(keyId);
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws;
    }

    public String createJWTFromClaims(Map<String, Object> claims, String subject, float minutes) {
        JwtClaims jwtClaims = getDefaultClaims(null);
        if (claims != null) {
            claims.forEach((name, value) -> jwtClaims.setClaim(name, toJsonValue(value)));
        }
        if (subject != null) {
            jwtClaims.setSubject(subject);
        }
        jwtClaims.setExpirationTimeMinutesInTheFuture(minutes);
        try {
            return signatureClaims(jwtClaims).getCompactSerialization();
        } catch (JoseException e) {
            throw new IllegalStateException("Failed to sign JWT", e);
        }
    }

    public String createJWTFromClaims(Map<String, Object> claims, float minutes) {
        return createJWTFromClaims(claims, null, minutes);
    }

    public String createJWTFromClaims(String subject, float minutes) {
        return createJWTFromClaims(null, subject, minutes);
    }

    /**
     * The claims of a token signed by this node (or by a node whose key the resolver knows), or null when the
     * token is malformed, badly signed or expired.
     */
    public JwtClaims getClaims(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        try {
            return consumer.processToClaims(token);
        } catch (InvalidJwtException | RuntimeException e) {
            return null;
        }
    }

    // jose4j writes only JSON-native values; enums, UUIDs and the like go in as strings.
    private static Object toJsonValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), toJsonValue(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(toJsonValue(v)));
            return list;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }
}
