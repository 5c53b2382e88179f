/*
 * Serves the /ssl/ REST endpoints for the web server's TLS setup, each gated on the MANAGE_SSL
 * system permission. status reports from stored settings whether a Let's Encrypt, manual or
 * self-signed certificate is in use. getCsr makes a fresh 4096-bit RSA key pair, returns the key
 * and a signed PKCS#10 request as PEM, and saves the request with its domain, which getExistingCsr
 * later reads back. uploadCertificate takes a PEM key and certificate chain and checks that one
 * certificate matches the key. It then stores them through the CertificateStore, records expiry
 * and domain, and restarts the web server's SSL listener.
 */
package com.fennoza.server.webservices.rest;

import static com.digitalbarriers.utils.rest.RestErrorException.build;
import static com.fennoza.server.webservices.rest.util.ErrorCode.ERROR_NO_DOMAIN;
import static com.fennoza.server.webservices.rest.util.ErrorCode.ERROR_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.acme.CertificateStore;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.server.webservices.rest.util.Certificate;
import com.fennoza.server.webservices.rest.util.Csr;
import com.fennoza.server.webservices.rest.util.CsrForm;
import com.fennoza.server.webservices.rest.util.ExistingCsr;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import java.security.NoSuchAlgorithmException;

@Path("/ssl/")
@RequestScoped
public class ConfigureSslResource {

	private static final Logger LOG = Slf4jLoggerManager.getSystemLogger();

	/**
	 * PEM type labels: getCsr writes blocks under these headers and uploadCertificate compares
	 * parsed block types against them, so the unencrypted key that getCsr returns is accepted
	 * as-is on upload.
	 */
	public final static String PRIVATE_KEY = "PRIVATE KEY";
	public final static String CERTIFICATE = "CERTIFICATE";
	public final static String ENCRYPTED_PRIVATE_KEY = "ENCRYPTED PRIVATE KEY";
	public final static String CERTIFICATE_REQUEST = "CERTIFICATE REQUEST";
	public final static String RSA = "RSA";
	/**
	 * Key size in bits for pairs made by makeKeyPair; RSA names both the generator and the
	 * KeyFactory that rebuilds uploaded keys.
	 */
	public final static int KEYSIZE = 4096;


	private final ServerSettingDAO serverSettingDAO;
	private CertificateStore certificateStore;
	
	/**
	 * Both collaborators come from the request context; uploadCertificate writes through the
	 * injected DAO, while status, getCsr and getExistingCsr obtain one from AppDataManager.
	 */
	public ConfigureSslResource(@Context CertificateStore certificateStore, @Context ServerSettingDAO serverSettingDAO) {
		this.certificateStore = certificateStore;
		this.serverSettingDAO = serverSettingDAO;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = PermissionType.MANAGE_SSL, targetType = TargetType.SYSTEM)
	public JSONObject status() {
		
		try {
			ServerSettingDAO db = AppDataManager.getInstance().getServerSettingsDB();
			JSONObject response = new JSONObject();

			// A stored expiry marks an uploaded or issued certificate as active; with none, the
			// response reports self_signed and leaves out domain, email and expiry.
			ZonedDateTime expiry = db.getSslExpiry();
			if (expiry != null) {
				// SSL Certificate currently applied to web server.
				if (db.isSslAutoRenewal() == true) {
					response.put("type", "lets_encrypt");
				} else {
					response.put("type", "manual");
				}
				response.put("domain", db.getSslDomain());
				response.put("email", db.getSslEmail());
				// Expiry is sent as epoch milliseconds built from whole seconds, so any fraction
				// of a second is dropped: an expiry at epoch second 100 becomes 100000.
				response.put("expires", TimeUnit.SECONDS.toMillis(expiry.toEpochSecond()));
			} else {
				// Self signed certificate currently applied.
				response.put("type", "self_signed");
			}

			return response;
		}
		catch (SQLException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to read SSL settings from database.", e);
			throw build(INTERNAL_SERVER_ERROR, "database_failure");
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to create SSL status response.", e);
			throw build(INTERNAL_SERVER_ERROR, "database_failure");
		}
	}

	@POST
	@Path("/manual/csr")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = PermissionType.MANAGE_SSL, targetType = TargetType.SYSTEM)
	public Csr getCsr(CsrForm form) throws NoSuchAlgorithmException {
		Csr r = new Csr();

		KeyPair pair = makeKeyPair();		
		X500Name x500name;
		// x500Name() yields null when the form lacks the details for a subject name; the response
		// then carries only ERROR_NO_DOMAIN, with no key or CSR.
		if ((x500name = form.x500Name()) == null)
		{
			//Unable to generate an X500Name from this form, missing details
			r.err = ERROR_NO_DOMAIN;
		}
		else
		{
			try {
				//Valid x500Name from form
				byte[] csr = generateCsr(x500name, pair);
				
				{
					//Generate Private key PEM portion
					PemObject privateKeyPemObject = new PemObject(PRIVATE_KEY, pair.getPrivate().getEncoded());
					// The private key's encoded bytes go under the PRIVATE KEY header; closing the
					// PemWriter flushes the block into the StringWriter before its text is read.
					StringWriter stringWriter = new StringWriter();
					PemWriter pemWriter = new PemWriter(stringWriter);
					pemWriter.writeObject(privateKeyPemObject);
					pemWriter.close();
					stringWriter.close();
					r.private_key = stringWriter.toString();
					
					//Generate CSR PEM portion
					PemObject certPemObject = new PemObject(CERTIFICATE_REQUEST, csr);
					StringWriter certWriter = new StringWriter();
					PemWriter pemWriter2 = new PemWriter(certWriter);
					pemWriter2.writeObject(certPemObject);
					pemWriter2.close();
					certWriter.close();
					r.csr = certWriter.toString();
					
					//Store CSR and Date into Server Settings
					ServerSettingDAO db = AppDataManager.getInstance().getServerSettingsDB();
					// Only the CSR text and the requested domain are passed for storage, so the
					// private key reaches the caller only in this response and must be kept for
					// the later upload.
					db.setCSR(r.csr, form.domain);
				}
			}
			catch (java.io.IOException | SQLException | OperatorCreationException e) {
				LOG.warn("Unable to store CSR details.", e);
			}
		}

		return r;
	}

	@POST
	@Path("/manual/upload")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = PermissionType.MANAGE_SSL, targetType = TargetType.SYSTEM)
	public Response uploadCertificate(Certificate rc) {

		// The order of these checks decides which error a request with several gaps gets:
		// certificate first, then key, then domain.
		if (rc == null || StringUtils.isEmpty(rc.certificate)) {
			// A certificate is mandatory
			throw build(BAD_REQUEST, "missing_cert");
		}

		if (StringUtils.isEmpty(rc.private_key)) {

			throw build(BAD_REQUEST, "missing_key");
		}
		
		if (StringUtils.isEmpty(rc.domain) == true)
		{
			throw build(BAD_REQUEST, "missing_domain");
		}

		// Parse and validate private key
		try {
			PrivateKey key;
			PemReader pem = new PemReader(new StringReader(rc.private_key));
			PemObject po = pem.readPemObject();

			// Only the first PEM block of private_key is read. An unencrypted PKCS#8 block is
			// loaded directly as an RSA key. An encrypted block is decrypted with the
			// web_server_key_password configuration property, using the algorithm named inside the
			// block. Any other type, or no block at all, gets invalid_key_format.
			if (po != null && PRIVATE_KEY.equals(po.getType())) {

				KeyFactory keyFactory = KeyFactory.getInstance(RSA);
				key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(po.getContent()));
			} else if (po != null && ENCRYPTED_PRIVATE_KEY.equals(po.getType())) {
				
				EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(po.getContent());
				Cipher cipher = Cipher.getInstance(encryptedPrivateKeyInfo.getAlgName());
				PBEKeySpec pbeKeySpec = new PBEKeySpec(Configuration.getProperty("web_server_key_password").toCharArray());
				SecretKeyFactory secFac = SecretKeyFactory.getInstance(encryptedPrivateKeyInfo.getAlgName());
				Key pbeKey = secFac.generateSecret(pbeKeySpec);
				cipher.init(Cipher.DECRYPT_MODE, pbeKey, encryptedPrivateKeyInfo.getAlgParameters());

				KeyFactory keyFactory = KeyFactory.getInstance(RSA);
				key = keyFactory.generatePrivate(encryptedPrivateKeyInfo.getKeySpec(cipher));
			} else {
				// unrecognised key type
				throw build(BAD_REQUEST, "invalid_key_format");
			}

			// Parse and validate certificate/s
			CertificateFactory X509factory = CertificateFactory.getInstance("X.509");
			List<X509Certificate> certs = new LinkedList<X509Certificate>();
			pem = new PemReader(new StringReader(rc.certificate));
			po = null;
			boolean privateKeyMatched = false;
			ZonedDateTime certExpiry = null;
			String domainName = "n/a";

			// Every PEM block in the certificate text must be a CERTIFICATE; the first block of
			// another type fails the whole upload.
			while ((po = pem.readPemObject()) != null) {
				if (!CERTIFICATE.equals(po.getType())) {
					throw build(BAD_REQUEST, "invalid_cert_format");
				}

				X509Certificate cert = (X509Certificate) X509factory.generateCertificate(new ByteArrayInputStream(po.getContent()));
				
				//This cert matches the private key
				if (SSLUtils.matchPrivateKeyToCert(cert, key) == true) {
					privateKeyMatched = true;
					// The notAfter instant is expressed in the server's default time zone.
					certExpiry = ZonedDateTime.ofInstant(cert.getNotAfter().toInstant(),
							ZonedDateTime.now().getZone());
					domainName = SSLUtils.getCommonName(cert);
				}

				certs.add(cert);
			}

			// Text with no PEM blocks leaves the list empty and is reported as a bad certificate
			// format rather than a key mismatch.
			if (certs.isEmpty()) {
				throw build(BAD_REQUEST, "invalid_cert_format");
			}

			if (!privateKeyMatched) {
				// The private key does not match the cert.
				throw build(BAD_REQUEST, "key_mismatch");
			}
			
			// Any failure while storing the key and chain or saving expiry and domain is reported
			// as store_failed, and the web server is then not restarted.
			try{
				certificateStore.store(key, certs);

				serverSettingDAO.setSslExpiry(certExpiry);
				serverSettingDAO.setSslDomain(domainName);
			} catch (Exception e)
			{
				throw build(INTERNAL_SERVER_ERROR, "store_failed");
			}

			// The restart happens only after storage succeeded, and whether HTTPS is forced
			// follows the stored HSTS setting.
			boolean forceHttps = AppDataManager.getInstance().getServerSettingsDB().getHstsHeadersEnabled();
			NetworkServer.getInstance().restartWebServerSSL(forceHttps);			
		} catch (IOException | GeneralSecurityException e) {
			LOG.error("Failed update web server certificate.", e);
			throw build(INTERNAL_SERVER_ERROR, "upload_failed");
		}

		return Response.ok().build();
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/manual/current")
	@RequiresPermission(value = PermissionType.MANAGE_SSL, targetType = TargetType.SYSTEM)
	public ExistingCsr getExistingCsr() {
		ExistingCsr r = new ExistingCsr();

		try {
			ServerSettingDAO db = AppDataManager.getInstance().getServerSettingsDB();
			ZonedDateTime d;
			// With no CSR date the date field stays unset; otherwise it is rendered as ISO local
			// date-time text without the zone.
			if ((d = db.getCsrDate()) != null) {
				r.date = d.toLocalDateTime().toString();
			}

			r.csr = db.getCsrRequest();
			r.domain = db.getCsrDomain();
		} catch (Exception e) {
			LOG.error("Caught exception trying to read existing CSR data from Server Settings.", e);
			r.date = null;
			r.csr = null;
			r.domain = null;
			r.err = ERROR_SERVER_ERROR;
		}

		return r;
	}
	
	private byte[] generateCsr(final X500Name x500Name, final KeyPair keyPair) throws IOException, OperatorCreationException
	{
		// Builds a PKCS#10 request for the subject and public key, signs it with the matching
		// private key using SHA-256 with RSA, and returns its DER encoding.
		JcaPKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
				x500Name, 
				keyPair.getPublic());

		JcaContentSignerBuilder csBuilder = new  JcaContentSignerBuilder("SHA256withRSA");
		ContentSigner signer = csBuilder.build(keyPair.getPrivate());

		PKCS10CertificationRequest csr = requestBuilder.build(signer);

		return csr.getEncoded();
	}

	/**
	 * SneakyThrows lets a checked exception from key generation propagate without being wrapped.
	 */
	@SneakyThrows
	private KeyPair makeKeyPair() throws NoSuchAlgorithmException {
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA);
		kpg.initialize(KEYSIZE);
		return kpg.generateKeyPair();
	}

}
