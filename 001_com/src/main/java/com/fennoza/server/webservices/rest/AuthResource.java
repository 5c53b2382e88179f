/*
 * Exposes two localhost-only endpoints under /auth/ that skip JWT authentication: one returns the
 * server UUID, and the other performs a signed reset of a user's password and two-factor setup.
 * The reset first requires a loopback caller and that this node is flock leader. It then verifies
 * an RSA signature over the request re-serialized without its signature, using a PEM public key
 * from the classpath. Only after verification succeeds and the user is found are the password and
 * 2FA reset, and the new password is returned. The listed checked exceptions are logged and become
 * HTTP 500, while failed checks return their own 400, 401 or 404.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.postgres.bean.cluster.PgLocalClusterStatus;
import com.fennoza.postgres.constants.flock.PgFlockClusterRole;
import com.fennoza.postgres.error.cluster.PgClusterProcessException;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.UUID;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.auth.TfaServiceException;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACAmbiguousIdentifierException;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.Reset;
import com.fennoza.server.webservices.rest.model.ResetResponse;
import com.fennoza.server.webservices.rest.model.ServerStatusInfo;
import com.fennoza.server.webservices.rest.service.AuthService;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Request scoped, so the injected servlet request and services belong to the current call.
 */
@RequestScoped
@Path("/auth/")
public class AuthResource {

    @Context
    AuthService authService;
    @Context
    PrincipalManagementProvider pmp;

    @Context
    HttpServletRequest request;

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    public Response reset(Reset reset) {
        try {
            //If internal reset call is not originating from the same device reject it
            InetAddress destination = ((org.eclipse.jetty.server.Request) request).getRemoteInetSocketAddress().getAddress();
            if(!destination.isLoopbackAddress()) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "method can only be called from localhost");
            }

            //If node is not flock leader return error
            PgLocalClusterStatus clusterStatus = PgFlockFactory.getLocalCluster().status();
            // The status lookup can throw PgClusterProcessException, which ends as a 500.
            if (clusterStatus.getFlockRole() != PgFlockClusterRole.LEADER) {
                throw RestErrorException.build(Response.Status.BAD_REQUEST, "server must be flock leader");
            }

            byte[] signature = Base64.decode(reset.getSignature());
            // The signature is cleared before serialization, so the verified bytes are the JSON of
            // this object with its signature field nulled. The signer must sign exactly that
            // serialization, including field order and how the null field is written.
            reset.setSignature(null);

            // The key is read from the classpath on every call, from reset/keys/ plus the
            // reset_public_key_path property.
            PublicKey pubKey = getPublicKey(getClass().getClassLoader().getResourceAsStream(
                    "reset/keys/" + Configuration.getProperty("reset_public_key_path")));

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.registerModules(new JsonOrgModule());
            // This local shadows the servlet request field; it is the body text whose bytes are
            // verified.
            String request = objectMapper.writeValueAsString(reset);

            // A mismatch returns 401 before any user data is read or changed.
            if (!verifySig(request.getBytes(), pubKey, signature)) {
                throw RestErrorException.build(Response.Status.UNAUTHORIZED, "authentication failed");
            }

            String username = reset.getUsername();
            // An ambiguous name throws RBACAmbiguousIdentifierException, which becomes a 500.
            Optional<RBACPrincipal> principal = pmp.getPrincipal(username);

            if(!principal.isPresent()) {
                throw RestErrorException.build(Response.Status.NOT_FOUND, "user not found");
            }

            ResetResponse response = new ResetResponse();
            response.setPassword(authService.resetPassword(username));
            authService.reset2Fa(principal.get().getUuid());

            return Response.ok(response).build();
        } catch (TfaServiceException | PgClusterProcessException | EVLoginException
                | PasswordValidationException | IOException
                | NoSuchAlgorithmException | InvalidKeySpecException
                | InvalidKeyException | SignatureException
                | RBACAmbiguousIdentifierException e) {
            // Checked exceptions rethrown unchecked from getPublicKey are also caught here,
            // because catch matching uses the runtime type.
            Slf4jLoggerManager.getSystemLogger().warn("exception", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    @Path("/server/")
    public Response getServerUuid() {

        //If call is not originating from the same device reject it
        InetAddress destination = ((org.eclipse.jetty.server.Request) request).getRemoteInetSocketAddress().getAddress();
        // Same loopback-only rule as reset but with no signature, so any local process can read
        // the server UUID.
        if(!destination.isLoopbackAddress()) {
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "method can only be called from localhost");
        }

        ServerStatusInfo serverStatusInfo = new ServerStatusInfo();
        serverStatusInfo.uuid = UUID.getServerUUID().toString();

        return Response.ok(serverStatusInfo).build();
    }

    /**
     * Reads the first PEM block as an X.509 SubjectPublicKeyInfo and builds an RSA key from it.
     * Closing the PemReader also closes the wrapped reader and stream.
     */
    private static PublicKey getPublicKey(InputStream publicKey) {
        try {
            PublicKey pubKey;
            try (PemReader pemReader = new PemReader(new InputStreamReader(publicKey))) {
                PemObject object = pemReader.readPemObject();
                byte[] content = object.getContent();

                X509EncodedKeySpec spec =
                        new X509EncodedKeySpec(content);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                pubKey = factory.generatePublic(spec);
            }

            return pubKey;
        } catch (Throwable t) {
            // Rethrows checked exceptions such as InvalidKeySpecException unchanged without
            // declaring them.
            throw sneakyThrow(t);
        }
    }

    private static boolean verifySig(byte[] data, PublicKey key,
            byte[] sig) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        // Checks a PKCS#1 v1.5 RSA signature over the SHA-256 digest of data. It returns false on
        // a mismatch and throws SignatureException if sig is not properly encoded.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initVerify(key);
        signer.update(data);

        return (signer.verify(sig));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
