/*
 * Builds and starts an embedded Jetty server whose handler tree comes from a subclass's
 * buildHandlers, wrapped in gzip compression. When HTTPS is requested, start first fills the
 * shared keyStore field through loadCertificate, then adds a loopback-only HTTP connector, an
 * HTTPS connector built from that keystore, or both. loadCertificate takes TLS material from one
 * source in a fixed order: a PEM key and certificate pair, then a PKCS12 keystore, then a newly
 * generated self-signed certificate that is written back to the configured PEM paths. The server
 * field is set only when start runs, so getServer returns null before that.
 */
package com.fennoza.server.web;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.security.KeyUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import java.security.cert.CertificateEncodingException;

public abstract class AbstractWebServer {
	/**
	 * Loopback address the plain HTTP connector binds to; it is also passed to the HTTPS connector
	 * factory.
	 */
	private static final String DEFAULT_LOCAL_ADDRESS = "127.0.0.1";
	/**
	 * Wildcard IPv4 address passed to the HTTPS connector factory.
	 */
	private static final String DEFAULT_HTTPS_IP = "0.0.0.0";
	/**
	 * Used as the selector count of the HTTP connector and passed to the HTTPS connector factory.
	 */
	private static final int CONNECTOR_THREAD_COUNT = 10;

	/**
	 * Holds the single TLS key entry. Whichever certificate loader succeeds sets it, and start
	 * reads it when building the HTTPS connector. It stays null when HTTPS is off.
	 */
	protected KeyStore keyStore;
	private Server server;

	/**
	 * The certificate must be loaded before the HTTPS connector is built, because the connector
	 * reads keyStore. With join true the call blocks until the server stops, so the final log line
	 * appears only then; with join false it returns once Jetty has started. A start failure is
	 * logged and rethrown.
	 */
	@SneakyThrows
	public void start(boolean httpEnabled, boolean httpsEnabled, boolean join, boolean legacyCipherEnabled) throws Exception {
		LoggerContext context;
		context = Slf4jLoggerManager.getContext();

		// Initialize Debug logger
		Logger log = context.getLogger(getClass());

		// Setup JSON mapper
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(new JsonOrgModule());
		mapper.registerModule(new Jdk8Module());

		// set jetty logging
		Logger jettyLogger = context.getLogger("org.eclipse.jetty");
		// Jetty's own log output follows the system log level.
		jettyLogger.setLevel(Slf4jLoggerManager.getSystemLogLevel());

		Slf4jLoggerManager.getSystemLogger().info("Setting up web server...");

		// Check for certificate
		Slf4jLoggerManager.getSystemLogger().info("Checking for certificate...");

		// loadCertificate runs only when HTTPS is requested, so an HTTP-only start never reads key
		// files or generates a certificate.
		if(httpsEnabled && !loadCertificate()) {
			throw new Exception("checking for a certificate failed");
		}

		Slf4jLoggerManager.getSystemLogger().info("Initializing Web Server...");
		// Setup Threadpool
		QueuedThreadPool threadPool = new QueuedThreadPool();

		// Server
		server = new Server(threadPool);

		// application handlers
		GzipHandler gzipHandler = new GzipHandler();
		// Only POST and GET responses are compressed. Because the subclass's collection sits
		// inside this handler, every context it builds gets compression.
		gzipHandler.setIncludedMethods(HttpMethod.POST.asString(), HttpMethod.GET.asString());
		gzipHandler.setHandler(buildHandlers());
		server.setHandler(gzipHandler);

		HttpConfiguration httpConfig = new HttpConfiguration();
		// Limits are in bytes: a 32768-byte output buffer and 8192 bytes each for request and
		// response headers; the Server header leaves out the Jetty version.
		httpConfig.setOutputBufferSize(32768);
		httpConfig.setRequestHeaderSize(8192);
		httpConfig.setResponseHeaderSize(8192);
		httpConfig.setSendServerVersion(false);

		// HTTP port connector
		if(httpEnabled) {
			// The null executor, scheduler and buffer pool let the connector use the server's own.
			// The value -1 lets Jetty choose the acceptor count.
			ServerConnector http = new ServerConnector(server, null, null, null, -1, CONNECTOR_THREAD_COUNT, new HttpConnectionFactory(httpConfig));
			// Port comes from configuration. For example, an unset property gives 9080.
			http.setPort(getHttpPort());
			// Bind only to local host
			http.setHost(DEFAULT_LOCAL_ADDRESS);
			server.addConnector(http);
		}

		// HTTPS port connector
		if(httpsEnabled) {
			// Relies on keyStore having been filled by loadCertificate above.
			ServerConnector https = SSLConnectorFactory.buildSSLConnector(server, keyStore, CONNECTOR_THREAD_COUNT, DEFAULT_LOCAL_ADDRESS, DEFAULT_HTTPS_IP, legacyCipherEnabled);
			server.addConnector(https);
		}

		TviWebErrorHandler errorHandler = new TviWebErrorHandler();
		server.setErrorHandler(errorHandler);

		Slf4jLoggerManager.getSystemLogger().info("Starting Web Server...");

		try {
			server.start();
			if(join)
				server.join();
		}
		catch(Exception ex) {
			Slf4jLoggerManager.getSystemLogger().info("Failed to start the web server!");
			throw ex;
		}

		Slf4jLoggerManager.getSystemLogger().info("Web Server started");
	}

	public Server getServer() {
		return server;
	}

	public abstract ContextHandlerCollection buildHandlers();

	/**
	 * Reads web_manager_http_port. defaultString only replaces null with 9080, so an empty or
	 * non-numeric value makes parseInt throw NumberFormatException out of start.
	 */
	private int getHttpPort() {
		String portValue = Configuration.getProperty("web_manager_http_port");

		portValue = StringUtils.defaultString(portValue, "9080");

		return Integer.parseInt(portValue);
	}

	/**
	 * This will attempt to load the certificate and private key.
	 */
	public boolean loadCertificate() {
		// Get certificate files from config file.
		String webServerPKCS5KeyFile = Configuration.getProperty("web_server_key_file");
		String webServerPKCS5KeyPass = Configuration.getProperty("web_server_key_password");
		String webServerPKCS5CertFile = Configuration.getProperty("web_server_cert_file");

		// The keystore password opens the PKCS12 file. It is also used as the entry password for
		// keystores built from PEM files or generated certificates.
		String webServerKeystoreFile = Configuration.getProperty("server_cert_file");
		String webServerKeystorePass = Configuration.getProperty("cert_keystore_password");

		// Check to see if a certificate has been assigned
		if (StringUtils.isNotEmpty(webServerPKCS5KeyFile) && Files.exists(Paths.get(webServerPKCS5KeyFile))) {
			// Make sure there's a cert file
			if (StringUtils.isEmpty(webServerPKCS5CertFile) || !Files.exists(Paths.get(webServerPKCS5CertFile))) {
				// A key file without its certificate fails outright. The method does not fall
				// through to the keystore or to generation.
				Slf4jLoggerManager.getSystemLogger().error("Web server private key file present, but certificate missing.");
				return false;
			}
			// Load the key and certificate
			return loadPKCS5Certificate(webServerPKCS5KeyFile, webServerPKCS5KeyPass, webServerPKCS5CertFile, webServerKeystorePass);
		}
		// Check for keystore
		if (StringUtils.isNotEmpty(webServerKeystoreFile) && Files.exists(Paths.get(webServerKeystoreFile))) {
			// Try to load the keystore
			try {
				if(loadKeyStoreCert(webServerKeystoreFile, webServerKeystorePass)) {
					return true;
				}
			} catch (NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException | CertificateException | IOException e) {
				Slf4jLoggerManager.getSystemLogger().error("Error loading web server certificate file.", e);
			}
			// Once a keystore file exists, a failed load returns false, and no self-signed
			// certificate is generated.
			return false;
		}

		// If our key pair file isn't present but we have a certificate then don't generate a self signed key
		if (StringUtils.isNotEmpty(webServerPKCS5CertFile) && Files.exists(Paths.get(webServerPKCS5CertFile)) ) {
			// Generation is refused here because writePKCS5Certificate would overwrite this
			// existing certificate file.
			Slf4jLoggerManager.getSystemLogger().error("Web server certificate file present, but private key missing.");
			return false;
		}

		// Generate a self-signed keypair and store it.
		if (!generateSelfSignedCert()) {
			// Reached only when none of the key, keystore or certificate files exist. Generation
			// also writes the new pair to the PEM paths, so the next start takes the first branch.
			Slf4jLoggerManager.getSystemLogger().error("Failed to generate a self-signed web server certificate.");
			return false;
		}

		return true;
	}

	/**
	 * Decrypts the private key through KeyUtils and parses every PEM block in the certificate file
	 * as X.509. It then builds an in-memory keystore with one entry named webserver, holding the
	 * key and all the certificates in file order. Any exception, including a null keystore
	 * password reaching toCharArray, is logged and gives false.
	 */
	public boolean loadPKCS5Certificate(String webServerPKCS5KeyFile, String webServerPKCS5KeyPass, String webServerPKCS5CertFile, String webServerKeystorePass) {
		try {
			byte[] keyBytes = KeyUtils.loadPKCS5Key(Paths.get(webServerPKCS5KeyFile), webServerPKCS5KeyPass);
			// A null result from KeyUtils counts as a failed key load.
			if (keyBytes == null) {
				Slf4jLoggerManager.getSystemLogger().warn("Failed to load Web Server private key.");
				return false;
			}
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			// Use 'RSA' below as our keys were generated with key pair generator using that algorithm, i.e. keys aren't encoded with some other
			KeyFactory factory = KeyFactory.getInstance("RSA");

			// The spec is PKCS8, so keyBytes must be PKCS8-encoded RSA key material.
			PrivateKey privateKey = factory.generatePrivate(keySpec);

			//Configure the KeyStore so the embedded web server knows about our certificate.
			//It will be used for HTTPS communications.
			PemReader reader = new PemReader(new FileReader(webServerPKCS5CertFile));
			PemObject pemObject = null;

			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			List<Certificate> certificates = new LinkedList<>();
			// Reads blocks until the end of the file. The first block whose type is not
			// CERTIFICATE, such as a key block, rejects the whole file.
			while ((pemObject = reader.readPemObject()) != null) {
				if ( !"CERTIFICATE".equals(pemObject.getType())) {
					Slf4jLoggerManager.getSystemLogger().warn("Cannot load web server certificate, isn't a PEM encode certificate.");
					return false;
				}
				certificates.add(fact.generateCertificate(new ByteArrayInputStream(pemObject.getContent())));
			}

			// A file with no PEM blocks, such as an empty or DER file, ends here.
			if ( certificates.size() <= 0) {
				Slf4jLoggerManager.getSystemLogger().warn("No web server certificate loaded, file must contain a PEM encode certificate.");
				return false;
			}

			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty keystore; it must be initialised before
			// setKeyEntry is allowed.
			keyStore.load(null, null);
			// setKeyEntry expects the chain to start with the certificate for this key, so the
			// file must list that certificate first.
			keyStore.setKeyEntry("webserver", privateKey, webServerKeystorePass.toCharArray(), certificates.toArray(new Certificate[0]));

			return true;
		}
		catch(Exception e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to load web server key file.", e);
		}
		return false;
	}

	/**
	 * Opens the file as PKCS12 with the keystore password. A wrong password or a corrupt file
	 * throws, and loadCertificate turns that into false. The stream is closed before returning.
	 */
	private boolean loadKeyStoreCert(String webServerKeystoreFile, String webServerKeystorePass)
			throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, CertificateException, IOException {
		try(FileInputStream is = new FileInputStream(webServerKeystoreFile)) {
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(is, webServerKeystorePass.toCharArray());
		}
		return true;
	}

	/**
	 * Creates a 4096-bit RSA key pair and a v3 certificate whose issuer equals its subject, signed
	 * with SHA-256 by its own private key. It persists both through writePKCS5Certificate, then
	 * builds the in-memory keystore entry the same way as the PEM loader. Any failure, including a
	 * write error, is logged and returns false.
	 */
	private boolean generateSelfSignedCert() {
		try {
			SecureRandom random = new SecureRandom();
			KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
			keygen.initialize(4096, random);
			KeyPair keyPair = keygen.generateKeyPair();

			X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
			nameBuilder.addRDN(BCStyle.OU, "Example Org Ltd");
			nameBuilder.addRDN(BCStyle.CN, "edgevis-server");

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// Validity begins one day before now and ends one year after that start. For example,
			// if generated now, notBefore is now minus 24 hours and notAfter is now plus one year
			// minus one day.
			calendar.add(Calendar.DATE, -1);
			Date notBefore = calendar.getTime();
			calendar.add(Calendar.YEAR, 1);
			Date notAfter = calendar.getTime();

			// The serial is the current epoch time in milliseconds, so certificates generated at
			// different moments get different serials.
			BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());
			SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
			// The same name is used for issuer and subject, which makes the certificate
			// self-signed.
			X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(nameBuilder.build(), serialNumber, notBefore, notAfter, nameBuilder.build(), subjectPublicKeyInfo);

			ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(keyPair.getPrivate());
			JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
			X509Certificate certificate = certificateConverter.getCertificate(certBuilder.build(contentSigner));

			//Store the self signed certificate and key pair
			writePKCS5Certificate(keyPair.getPrivate(), Collections.singletonList(certificate));

			// Convert the certificate to a Keystore
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			// The entry password uses the same property as loadCertificate's keystore password.
			String keystorePass = Configuration.getProperty("cert_keystore_password");
			keyStore.setKeyEntry("webserver", keyPair.getPrivate(), keystorePass.toCharArray(), new Certificate[]{certificate});

			return true;
		}
		catch (Exception e) {
			Slf4jLoggerManager.getSystemLogger().warn("Exception in generateSelfSignedCert()", e);
		}

		return false;
	}

	/**
	 * Overwrites the configured certificate file with one PEM CERTIFICATE block per certificate,
	 * in list order. It then stores the key through KeyUtils at the configured key path, under the
	 * configured key password.
	 */
	@SneakyThrows
	public void writePKCS5Certificate(PrivateKey privateKey, List<? extends Certificate> certificates) throws IOException, CertificateEncodingException {
		// Write it to disk.
		try (FileWriter fw = new FileWriter(Configuration.getProperty("web_server_cert_file"))) {
			// The nested try-with-resources closes the PemWriter, which flushes the PEM text,
			// before the FileWriter closes.
			try (PemWriter writer = new PemWriter(fw)) {
				for ( Certificate certificate : certificates) {
					writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
				}
			}
		}

		// Write key.
		KeyUtils.storePKCS5Key(privateKey, Paths.get(Configuration.getProperty("web_server_key_file")), Configuration.getProperty("web_server_key_password"));
	}

	/**
	 * Checks only the file-name suffix, case-sensitively. For example, a.p12 passes and a.P12 does
	 * not.
	 */
	private static boolean supportedFormat(String fileName) {
		if (!fileName.endsWith(".keystore") && !fileName.endsWith(".p12")) {
			return false;
		}

		return true;
	}

	/**
	 * Maps four classpath folders to URL prefixes. Subclasses call it from buildHandlers.
	 */
	protected void addStaticHandlers(ContextHandlerCollection contexts) {
		// Static resource contexts
		addStaticContext(contexts, "web-ui/images", "/images");
		addStaticContext(contexts, "web-ui/css", "/css");
		addStaticContext(contexts, "web-ui/fonts", "/fonts");
		addStaticContext(contexts, "js", "/js");
	}

	/**
	 * Each call adds its own context. Requests under the given path are served from the classpath
	 * folder, and the collection routes other paths to its other contexts.
	 */
	private void addStaticContext(ContextHandlerCollection contexts, String classPath, String context) {
		ResourceHandler imagesHandler = new ResourceHandler();
		imagesHandler.setBaseResource(Resource.newClassPathResource(classPath));

		ContextHandler imagesContext = new ContextHandler();
		imagesContext.setContextPath(context);
		imagesContext.setHandler(imagesHandler);

		contexts.addHandler(imagesContext);
	}
}
