/*
 * Issues and checks OAuth bearer tokens for the REST layer. The client, refresh, password, TOTP
 * and emergency flows each require a non-blank client id, and all but the client flow look up a
 * principal and pass it to LoginManager. Each successful flow returns a JWT access token signed
 * with the key store's private access key. User flows also return a refresh token: an unsigned JWT
 * wrapped in a direct AES-256-CBC-HMAC-SHA-512 JWE. validateAccessToken checks the signature and
 * expiry, then repeats the login for user tokens. Every reading of the current time comes from
 * contextTimeSource, so issuing and parsing share one clock.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.LoginResult;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.OauthAccessResponse;
import com.fennoza.server.webservices.rest.model.OauthTokenIntrospectionResponse;
import com.fennoza.server.webservices.rest.model.OauthTokenValidationResult;
import com.fennoza.server.webservices.rest.service.OauthFailedException;
import com.fennoza.server.webservices.rest.service.OauthKeyStore;
import com.fennoza.server.webservices.rest.service.OauthService;
import com.fennoza.server.webservices.rest.service.OauthTokenValidationFailedException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OauthServiceImpl implements OauthService {
  private static final Logger log = LoggerFactory.getLogger(OauthService.class);

  private LoginManager loginManager;
  private PrincipalManagementProvider principalManagementProvider;
  private String issuer;
  private SignatureAlgorithm signatureAlgorithm;
  private OauthKeyStore keyStore;
  /**
   * Lifetime in seconds of each issued access token; it is also echoed as expires_in.
   */
  private int accessExpirySeconds;
  /**
   * Lifetime in seconds of each newly created refresh token.
   */
  private int refreshExpirySeconds;
  /**
   * When a refresh token has fewer seconds than this left, refreshFlow issues a replacement
   * instead of returning the old one.
   */
  private int refreshMinRemainingSeconds;
  /**
   * Gives the current time as epoch milliseconds, which Joda DateTime reads from a Long.
   */
  private Supplier<Long> contextTimeSource;

  public OauthServiceImpl(LoginManager loginManager,
                          PrincipalManagementProvider principalManagementProvider,
                          String issuer,
                          SignatureAlgorithm signatureAlgorithm, OauthKeyStore keyStore,
                          int accessExpirySeconds,
                          int refreshExpirySeconds,
                          int refreshMinRemainingSeconds,
                          Supplier<Long> contextTimeSource) {
    this.loginManager = loginManager;
    this.principalManagementProvider = principalManagementProvider;
    this.issuer = issuer;
    this.signatureAlgorithm = signatureAlgorithm;
    this.keyStore = keyStore;
    this.accessExpirySeconds = accessExpirySeconds;
    this.refreshExpirySeconds = refreshExpirySeconds;
    this.refreshMinRemainingSeconds = refreshMinRemainingSeconds;
    this.contextTimeSource = contextTimeSource;
  }

  @Override
  public OauthAccessResponse clientFlow(String clientId, String scope) throws OauthFailedException {
    // Only the client id is checked, and the result carries an access token of type app with no
    // refresh token.
    if (StringUtils.isBlank(clientId))
      throw new OauthFailedException("missing_client_id");

    DateTime now = new DateTime(contextTimeSource.get());
    return buildClientResponse(now, clientId, scope);
  }

  @Override
  public OauthAccessResponse refreshFlow(String encryptedRefreshToken, String clientId, String scope) throws OauthFailedException {
    if (StringUtils.isBlank(clientId))
      throw new OauthFailedException("missing_client_id");

    String refreshToken;
    try {
      // Only direct key use with AES-256-CBC-HMAC-SHA-512 is accepted, so a token naming any other
      // algorithm fails with JoseException before decryption.
      JsonWebEncryption jwe = new JsonWebEncryption();
      jwe.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, KeyManagementAlgorithmIdentifiers.DIRECT));
      jwe.setContentEncryptionAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, ContentEncryptionAlgorithmIdentifiers.AES_256_CBC_HMAC_SHA_512));
      jwe.setCompactSerialization(encryptedRefreshToken);
      // The key is chosen by the kid header that createRefreshToken wrote. Decrypting also checks
      // the HMAC tag, so a tampered token fails here.
      Key key = keyStore.resolveRefreshKey(jwe.getKeyIdHeaderValue());
      jwe.setKey(key);
      refreshToken = jwe.getPlaintextString();
    } catch (JoseException e) {
      log.debug("Failed to validate refresh token.", e);
      throw new OauthFailedException("refresh_token_failed", e);
    }

    Jwt<?, Claims> token;
    try {
      // parseClaimsJwt expects an unsigned JWT, matching createRefreshToken, which never signs.
      // Its clock checks exp and nbf against contextTimeSource.
      token = Jwts.parser().setClock(() -> new DateTime(contextTimeSource.get()).toDate()).parseClaimsJwt(refreshToken);
    } catch (ExpiredJwtException ex) {
      throw new OauthFailedException("refresh_token_expired");
    } catch (JwtException | IllegalArgumentException ex) {
      throw new OauthFailedException("refresh_token_parse_failed", ex);
    }

    Object type = token.getBody().get("type");
    // A missing type claim or any value other than refresh_token is rejected.
    if (!"refresh_token".equals(type))
      throw new OauthFailedException("not_a_refresh_token");

    String storedClientId = (String) token.getBody().get("clientId");
    // The client presenting the token must be the one it was issued to. A token with a blank
    // stored client id always ends in wrong_client_id.
    if (!StringUtils.isBlank(storedClientId) && storedClientId.equals(clientId)) {
      String username = token.getBody().getSubject();
      if (StringUtils.isBlank(username)) throw new OauthFailedException("username_missing");
      RBACPrincipal principal = principalManagementProvider.getPrincipal(username).orElseThrow(() -> new OauthFailedException("failed"));

      // Login without credentials. A non-OK code becomes the lowercased enum name as the error.
      LoginResult login = loginManager.login(principal);
      if (login.getCode() != LoginResult.Code.OK) {
        throw new OauthFailedException(login.getCode().name().toLowerCase());
      }

      DateTime now = new DateTime(contextTimeSource.get());
      DateTime expiry = new DateTime(token.getBody().getExpiration());
      // By default the same encrypted string goes back to the caller unchanged.
      String newRefreshToken = encryptedRefreshToken;
      // Rotation example: with refreshMinRemainingSeconds 3600 and expiry 1800 seconds away, 1800
      // < 3600, so a new token is created. The isAfter test covers a now already past expiry,
      // where the duration would be negative.
      if (now.isAfter(expiry) || new Duration(now, expiry).getStandardSeconds() < refreshMinRemainingSeconds)
        newRefreshToken = createRefreshToken(now, username, clientId, scope);
      return buildUserResponse(now, clientId, scope, principal, newRefreshToken);
    }

    throw new OauthFailedException("wrong_client_id");
  }

  @Override
  public OauthAccessResponse passwordFlow(String username, String password, String clientId, String scope) throws OauthFailedException {
    if (StringUtils.isBlank(clientId))
      throw new OauthFailedException("missing_client_id");

    // An unknown username gives the plain error failed. Otherwise a failed password check gives
    // the lowercased login code.
    RBACPrincipal principal = principalManagementProvider.getPrincipal(username).orElseThrow(() -> new OauthFailedException("failed"));
    LoginResult login = loginManager.login(principal, password);
    if (login.getCode() != LoginResult.Code.OK) {
      throw new OauthFailedException(login.getCode().name().toLowerCase());
    }

    DateTime now = new DateTime(contextTimeSource.get());
    // Every password login mints a fresh refresh token bound to this client id and scope.
    return buildUserResponse(now, clientId, scope, principal, createRefreshToken(now, username, clientId, scope));
  }

  @Override
  public OauthAccessResponse totpV1Flow(String username, String password, Integer totp, String clientId, String scope) throws OauthFailedException {
    if (StringUtils.isBlank(clientId))
      throw new OauthFailedException("missing_client_id");

    RBACPrincipal principal = principalManagementProvider.getPrincipal(username).orElseThrow(() -> new OauthFailedException("failed"));
    // The TOTP code is handed to LoginManager together with the password. The rest matches
    // passwordFlow.
    LoginResult login = loginManager.login(principal, password, totp);
    if (login.getCode() != LoginResult.Code.OK) {
      throw new OauthFailedException(login.getCode().name().toLowerCase());
    }

    DateTime now = new DateTime(contextTimeSource.get());
    return buildUserResponse(now, clientId, scope, principal, createRefreshToken(now, username, clientId, scope));
  }

  @Override
  public OauthAccessResponse totpV1EmergencyFlow(String username, String emailAddress, String emergencyCode, String clientId, String scope) throws OauthFailedException {
    if (StringUtils.isBlank(clientId))
      throw new OauthFailedException("missing_client_id");

    RBACPrincipal principal = principalManagementProvider.getPrincipal(username).orElseThrow(() -> new OauthFailedException("failed"));
    // Email address and emergency code take the place of password and TOTP in the login call.
    LoginResult login = loginManager.login(principal, emailAddress, emergencyCode);
    if (login.getCode() != LoginResult.Code.OK) {
      throw new OauthFailedException(login.getCode().name().toLowerCase());
    }

    DateTime now = new DateTime(contextTimeSource.get());
    return buildUserResponse(now, clientId, scope, principal, createRefreshToken(now, username, clientId, scope));
  }

  @Override
  public OauthTokenIntrospectionResponse introspect(String token, String tokenTypeHint) {
    // Starts inactive, so any validation failure yields a response whose only content is
    // active=false.
    OauthTokenIntrospectionResponse response = new OauthTokenIntrospectionResponse(false);
    OauthTokenValidationResult result = OauthTokenValidationResult.OK;
    Jws<Claims> jws = null;
    try {
      jws = validateAccessToken(token);
    } catch (OauthTokenValidationFailedException e) {
      result = e.getResult();
    }

    if (result == OauthTokenValidationResult.OK && jws != null) {
      response.setActive(true);
      response.setClientId(jws.getBody().get("clientId", String.class));
      response.setIssuer(jws.getBody().getIssuer());
      response.setTokenType("Bearer");
      // Dates are in milliseconds and divided to whole seconds, for example 90500 ms becomes 90.
      response.setExpirationTime(jws.getBody().getExpiration().getTime() / 1000);
      response.setIssuedTime(jws.getBody().getIssuedAt().getTime() / 1000);
      response.setNotBefore(jws.getBody().getNotBefore().getTime() / 1000);
      response.setSubject(jws.getBody().getSubject());
    }

    return response;
  }

  @Override
  public Jws<Claims> validateAccessToken(String jwtToken) throws OauthTokenValidationFailedException {
    Jws<Claims> token;
    try {
      // The key store acts as the signing key resolver, picking the public key by the kid header
      // set in createBaseAccessTokenBuilder.
      token = Jwts.parser().setClock(() -> new DateTime(contextTimeSource.get()).toDate()).setSigningKeyResolver(keyStore).parseClaimsJws(jwtToken);
    } catch (ExpiredJwtException ex) {
      throw new OauthTokenValidationFailedException(OauthTokenValidationResult.EXPIRED);
    } catch (JwtException | IllegalArgumentException ex) {
      throw new OauthTokenValidationFailedException(OauthTokenValidationResult.INVALID, ex);
    }

    String type = token.getBody().get("type", String.class);
    // App tokens pass with no further check. User tokens repeat the login on each validation, so
    // an access token stops working once LoginManager rejects the principal.
    switch (type) {
      case "app":
        break;
      case "user":
        String username = token.getBody().getSubject();
        Optional<RBACPrincipal> principal = principalManagementProvider.getPrincipal(username);
        if (principal.isPresent()) {
          LoginResult result = loginManager.login(principal.get());
          if (result.getCode() != LoginResult.Code.OK) {
            throw new OauthTokenValidationFailedException(OauthTokenValidationResult.LOGIN_FAILED, result.getCode().name().toLowerCase());
          }
          // The principal object is stored in the parsed claims under principal, so callers of
          // this method can read it from the returned token.
          token.getBody().put("principal", principal.get());
        } else {
          throw new OauthTokenValidationFailedException(OauthTokenValidationResult.LOGIN_FAILED);
        }
        break;
      default:
        throw new OauthTokenValidationFailedException(OauthTokenValidationResult.UNKNOWN_TOKEN_TYPE);
    }
    return token;
  }

  @NotNull
  private OauthAccessResponse buildClientResponse(DateTime now, String clientId, String scope) {
    OauthAccessResponse response = new OauthAccessResponse();
    response.setAccessToken(createClientAccessToken(now, clientId, scope));
    response.setTokenType("Bearer");
    response.setExpiresIn(accessExpirySeconds);
    response.setScope(scope);
    return response;
  }

  @NotNull
  private String createClientAccessToken(DateTime now, String clientId, String scope) {
    // For client tokens both the subject and the clientId claim are the client id.
    JwtBuilder access = createBaseAccessTokenBuilder(now, clientId, scope, clientId);
    access.claim("type", "app");
    return access.compact();
  }

  @NotNull
  private OauthAccessResponse buildUserResponse(DateTime now, String clientId, String scope, RBACPrincipal principal, String refreshToken) {
    OauthAccessResponse response = new OauthAccessResponse();
    response.setAccessToken(createUserAccessToken(now, principal, clientId, scope));
    response.setTokenType("Bearer");
    response.setExpiresIn(accessExpirySeconds);
    response.setRefreshToken(refreshToken);
    response.setScope(scope);
    return response;
  }

  @NotNull
  private String createUserAccessToken(DateTime now, RBACPrincipal principal, String clientId, String scope) {
    // User tokens carry the principal's name as subject plus its uuid as a string claim.
    JwtBuilder access = createBaseAccessTokenBuilder(now, principal.getName(), scope, clientId);
    access.claim("type", "user");
    access.claim("uuid", principal.getUuid().toString());
    return access.compact();
  }

  @NotNull
  private JwtBuilder createBaseAccessTokenBuilder(DateTime now, String subject, String scope, String clientId) {
    // iat and nbf are both now, and exp is now plus accessExpirySeconds, for example 300 gives
    // five minutes. The kid header lets validateAccessToken find the matching verification key.
    JwtBuilder access = Jwts.builder()
      .setSubject(subject)
      .setIssuedAt(now.toDate())
      .setIssuer(issuer)
      .setNotBefore(now.toDate())
      .setExpiration(now.plusSeconds(accessExpirySeconds).toDate())
      .setHeaderParam("kid", keyStore.getAccessKeyId())
      .signWith(signatureAlgorithm, keyStore.getAccessPrivateKey());

    // A blank scope or client id leaves the claim out, so introspect may report a null client id.
    if (!StringUtils.isBlank(scope))
      access.claim("scope", scope);

    if (!StringUtils.isBlank(clientId))
      access.claim("clientId", clientId);

    return access;
  }

  /**
   * Builds an unsigned JWT, encrypts it directly with the refresh key, and records the refresh key
   * id in the kid header for refreshFlow. Its clientId claim is what refreshFlow later compares
   * with the caller's client id.
   */
  private String createRefreshToken(DateTime now, String username, String clientId, String scope) throws OauthFailedException {
    try {
      JwtBuilder refreshToken = Jwts.builder()
        .setSubject(username)
        .setIssuedAt(now.toDate())
        .setNotBefore(now.toDate())
        .setExpiration(now.plusSeconds(refreshExpirySeconds).toDate())
        .claim("type", "refresh_token");

      if (!StringUtils.isBlank(scope))
        refreshToken.claim("scope", scope);

      if (!StringUtils.isBlank(clientId))
        refreshToken.claim("clientId", clientId);

      String token = refreshToken.compact();

      JsonWebEncryption jwe = new JsonWebEncryption();
      jwe.setPlaintext(token);
      jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.DIRECT);
      jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_256_CBC_HMAC_SHA_512);
      jwe.setKeyIdHeaderValue(keyStore.getRefreshKeyId());
      jwe.setKey(keyStore.getRefreshKey());

      return jwe.getCompactSerialization();
    } catch (JoseException e) {
      log.warn("Failed to create refresh token.", e);
      // The cause is only logged, and the caller sees the generic refresh_token_failed code.
      throw new OauthFailedException("refresh_token_failed");
    }
  }

  @Override
  public JsonWebKeySet getWebKeySet() {
    // Returns the key store's key set, the published form of the keys used for access tokens.
    return keyStore.getKeys();
  }
}
