/*
 * Serves and manages the server's RSA keys: it downloads an encryption pack, reports key
 * fingerprints, returns the public keys, regenerates both key pairs, or stores uploaded ones. Keys
 * are read from and written to EncryptionKeysDAO by EVKeyName, with two generations, v1 and v4,
 * kept side by side. Both write operations require MANAGE_ENCRYPTION_KEYS and record the
 * requester's username with each key. Regeneration also closes all control sessions and shuts the
 * server down.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EncryptionPackFile;
import com.fennoza.server.Bootstrap;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EncryptionService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.jose4j.jwt.JwtClaims;
import org.json.JSONObject;

/**
 * The Class EncryptionPackResource.
 */
@RequestScoped
public class EncryptionPackResource {
	@Context
	private EncryptionKeysDAO encryptionKeysDB;
	@Context
	private EncryptionService encryptionService;
	@Context
	private ClusterServer clusterServer;
	@Context
	private ServerSettingDAO serverSettingDB;
	@Context
	private Controller controller; 

	/**
	 * Gets the server's encryption pack as a file download.
	 *
	 * @return the encryption pack bytes
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response encryptionPack() {
		// Any failure here, including a missing key or a settings error, is reported as 404 rather
		// than 500.
		final ResponseBuilder response;
		try{ 
			String pubKeyV4 = encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
			String serverEncryptionPackId = serverSettingDB.getServerEncryptionPackId();
			ByteArrayOutputStream keypackOut = new ByteArrayOutputStream();
			EncryptionPackFile pack = new EncryptionPackFile();
			// With legacy encryption enabled, the v1 public key is written into the pack alongside
			// the v4 key.
			if(encryptionService.legacyEncryptionEnabled()) {
				final String pubKeyV1 = encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY);
				pack.writeEncryptionPackIncludingLegacy(serverEncryptionPackId, pubKeyV1, pubKeyV4, keypackOut);
			} else { 
				pack.writeEncryptionPack(serverEncryptionPackId, pubKeyV4, keypackOut);
			}
			response = Response.ok(keypackOut.toByteArray());
			// Makes clients save the body as a file named encryption.pack.
			response.header("Content-Disposition", "attachment; filename=encryption.pack");
		}catch (Exception e) {
			throw new NotFoundException("Encryption pack not found.");
		}
		return response.build();
	}
	
	@Path("/fingerprint")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response encryptionFingerPrint() {
		Response response;
		try {
			final String pubKeyV1 = encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY);
			final String pubKeyV4 = encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
			// Returns 404 unless a non-empty v1 key is stored and the allow_secure_tcp property is
			// exactly "true". This NotFoundException is not caught by the catch below.
			if (pubKeyV1 == null || pubKeyV1.isEmpty() || !Configuration.getProperty("allow_secure_tcp").equals("true")) {
				throw new NotFoundException("Encryption not enabled.");
			}
			Map<String,String> keyPair = new HashMap<>();
			keyPair.put("fingerprint", CryptoUtils.generateKeyFingerprint(pubKeyV1, EVKeyName.LOCAL_PUBLIC_RSA_KEY));
			// Fall back to the v1 key when no v4 key is stored
			final String fingerprintKeyV4 = (pubKeyV4 == null || pubKeyV4.isEmpty()) ? pubKeyV1 : pubKeyV4;
			// The v4 fingerprint is always generated under the v4 key name, even when the fallback
			// passes the v1 key text.
			keyPair.put("fingerprint_v4", CryptoUtils.generateKeyFingerprint(fingerprintKeyV4, EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4));
			response = Response.ok(keyPair).build();
		}  catch(SQLException | NoSuchAlgorithmException | InvalidKeySpecException  e) {
			Slf4jLoggerManager.getSystemLogger().warn("Caught exception while generating key fingerprint.", e);
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
		}
		return response;
	}

	@Path("/publickeys")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPublicKey(@Context JwtClaims claims) {
		Response response;
		try {
			final String pubKeyV1 = encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY);
			final String pubKeyV4 = encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
			JSONObject publicKeys = new JSONObject();
			// The JSON keys are the EVKeyName string forms. org.json's put removes a key when its
			// value is null, so a missing key is simply absent from the response.
			publicKeys.put(EVKeyName.LOCAL_PUBLIC_RSA_KEY.toString(), pubKeyV1);
			publicKeys.put(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4.toString(), pubKeyV4);
			response =  Response.ok(publicKeys).build();
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when getting public keys", e);
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
		}
		return response;
	}

	@Path("/changekeys")
	@RequiresPermission(value = Permission.PermissionType.MANAGE_ENCRYPTION_KEYS, targetType = TargetedPrincipals.TargetType.SYSTEM)
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response changekeys(@Context SecurityContext securityContext) {
		// Refuses with 409 while more than one cluster node is counted, before any key is
		// generated.
		if(clusterServer.getClusterNodeCount() > 1) {
			throw RestErrorException.build(Response.Status.CONFLICT, "multiple_nodes_active");
		}
		try {
			final String usernameOfRequester = securityContext.getUserPrincipal().getName();
			// Generate and store v1 keys
			final Map<EVKeyName, String> pubAndPriKey = CryptoUtils.generateEncodedRSAKeyPair();
			// The v1 pair is stored before the v4 pair, so a failure partway through can leave the
			// v1 pair already replaced.
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PUBLIC_RSA_KEY, pubAndPriKey.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY));
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PRIVATE_RSA_KEY, pubAndPriKey.get(EVKeyName.LOCAL_PRIVATE_RSA_KEY));
			// Generate and store v4 keys
			final Map<EVKeyName, String> pubAndPriKeyV4 = CryptoUtils.generateEncodedRSAKeyPairV4();
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4, pubAndPriKeyV4.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4));
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4, pubAndPriKeyV4.get(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4));
			
			// Runs only after all four keys are stored: it closes every control session and starts
			// a server shutdown before replying 200.
			controller.closeAllControlSessions();
			Bootstrap.shutdown(3000, 0);
			return Response.ok().build();
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when changing keys", e);
			throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
		}
	}

	@Path("/uploadkeys")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.MANAGE_ENCRYPTION_KEYS, targetType = TargetedPrincipals.TargetType.SYSTEM)
	public Response uploadkeys(@Context SecurityContext securityContext, Map<String, String> pubAndPriKeys) {
		try {			
			final String usernameOfRequester = securityContext.getUserPrincipal().getName();
			// Store v1 keys
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PUBLIC_RSA_KEY, pubAndPriKeys.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY.toString()));
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PRIVATE_RSA_KEY, pubAndPriKeys.get(EVKeyName.LOCAL_PRIVATE_RSA_KEY.toString()));
			// Upload v4 keys

			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4, pubAndPriKeys.get(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4.toString()));
			encryptionKeysDB.add(usernameOfRequester, EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4, pubAndPriKeys.get(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4.toString()));
			// Unlike changekeys, this neither checks the node count nor closes sessions or shuts
			// down.
			return Response.ok().build();
		} catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().error("Error when changing keys", e);
			// A failure is logged and returns a bare 500 with no error body.
			return Response.serverError().build();
		}
	}
}
