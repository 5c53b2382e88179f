/*
 * Drives one ACME order from start to finish. It loads or creates the account key, opens the
 * account, and answers every domain authorization through AcmeChallengeServer. It then finalises
 * the order with a fresh domain key and CSR and polls until the certificate is issued. Finally it
 * hands the key and chain to CertificateStore, records the domain, e-mail and expiry in the server
 * settings, and only then runs restartWebServer. Library, I/O and crypto failures come out as this
 * package's AcmeException, while SQLException from the settings passes through unchanged.
 */
package com.fennoza.server.acme;

import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.sql.SQLException;

/**
 * Gets a certificate from an ACME authority (acme4j) with the HTTP-01 challenge: the account key is
 * kept in the server settings, each domain authorization is answered by the AcmeChallengeServer,
 * a new key and CSR are sent to finalise the order, and the issued chain is written to the
 * certificate store before the web server's TLS connector is restarted.
 */
public class AcmeClientServiceImpl implements AcmeClientService
{
    /**
     * Bit lengths for the RSA keys: 2048 for the account key, 4096 for each certificate key.
     */
    private static final int ACCOUNT_KEY_SIZE = 2048;
    private static final int DOMAIN_KEY_SIZE = 4096;
    /**
     * Each poll loop sleeps at most 20 times at 3000 ms, so it waits about 60 s before giving up.
     */
    private static final int MAX_POLLS = 20;
    private static final long POLL_INTERVAL_MS = 3000L;

    private final CertificateStore certificateStore;
    private final ServerSettingDAO serverSettingDAO;
    private final AcmeChallengeServer challengeServer;
    /**
     * Called last, once the new key and chain are stored, so the restarted connector can pick them
     * up.
     */
    private final Runnable restartWebServer;

    public AcmeClientServiceImpl(CertificateStore certificateStore, ServerSettingDAO serverSettingDAO,
                                 AcmeChallengeServer challengeServer, Runnable restartWebServer)
    {
        this.certificateStore = certificateStore;
        this.serverSettingDAO = serverSettingDAO;
        this.challengeServer = challengeServer;
        this.restartWebServer = restartWebServer;
    }

    /**
     * Synchronized so one instance never runs two orders at once, which also keeps the account-key
     * setting from being created twice.
     */
    @Override
    public synchronized void getCertificate(AcmeCertificateRequest request, Session session) throws AcmeException, SQLException
    {
        if (StringUtils.isBlank(request.getDomain()) || StringUtils.isBlank(request.getEmail()))
        {
            throw new AcmeException("A domain and an e-mail address are required.");
        }
        try
        {
            // The stored key is reused, so the same ACME account serves renewals. The terms of
            // service are accepted without asking.
            Account account = new AccountBuilder()
                    .addEmail(request.getEmail())
                    .agreeToTermsOfService()
                    .useKeyPair(loadOrCreateAccountKey())
                    .create(session);

            // The order names only the requested domain, which matches the single CN and SAN that
            // buildCsr puts in the CSR.
            Order order = account.newOrder().domain(request.getDomain()).create();
            // Every authorization must be valid before the order can be finalised; authorize
            // throws on the first one that fails.
            for (Authorization authorization : order.getAuthorizations())
            {
                authorize(authorization);
            }

            // A new key for each certificate, separate from the account key; its private half is
            // what the store receives.
            KeyPair domainKey = generateKeyPair(DOMAIN_KEY_SIZE);
            order.execute(buildCsr(request.getDomain(), domainKey));
            // Trace: after execute the status is PROCESSING. At i = 0 to 19 the loop sleeps and
            // updates; at i = 20 it throws. The loop ends as soon as the status is VALID, and
            // throws at once on INVALID.
            for (int i = 0; order.getStatus() != Status.VALID; i++)
            {
                if (order.getStatus() == Status.INVALID || i >= MAX_POLLS)
                {
                    throw new AcmeException("The certificate order failed: " + order.getError());
                }
                Thread.sleep(POLL_INTERVAL_MS);
                order.update();
            }

            // The chain starts with the leaf certificate; its notAfter is recorded below as the
            // expiry, in the system time zone.
            Certificate certificate = order.getCertificate();
            List<X509Certificate> chain = certificate.getCertificateChain();
            certificateStore.store(domainKey.getPrivate(), chain);

            serverSettingDAO.setSslDomain(request.getDomain());
            serverSettingDAO.setSslEmail(request.getEmail());
            serverSettingDAO.setSslExpiry(ZonedDateTime.ofInstant(
                    certificate.getCertificate().getNotAfter().toInstant(), ZoneId.systemDefault()));
            // Success clears the renewal-attempt count kept in the settings.
            serverSettingDAO.resetSslRenewalAttempts();
            Slf4jLoggerManager.getSystemLogger().info("ACME certificate obtained for {}", request.getDomain());

            restartWebServer.run();
        }
        catch (org.shredzone.acme4j.exception.AcmeException | IOException | OperatorCreationException
               | GeneralSecurityException e)
        {
            throw new AcmeException("Unable to obtain a certificate.", e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new AcmeException("Interrupted while waiting for the ACME authority.", e);
        }
    }

    /**
     * Answers one authorization with HTTP-01, polling with the same bounds as the order. It throws
     * this package's AcmeException when no such challenge is offered or validation fails.
     */
    private void authorize(Authorization authorization)
            throws org.shredzone.acme4j.exception.AcmeException, AcmeException, IOException, InterruptedException
    {
        // An authorization that is already valid needs no challenge, so nothing is served for it.
        if (authorization.getStatus() == Status.VALID)
        {
            return;
        }
        Http01Challenge challenge = authorization.findChallenge(Http01Challenge.class);
        if (challenge == null)
        {
            throw new AcmeException("The ACME authority offered no HTTP-01 challenge for "
                    + authorization.getIdentifier().getDomain());
        }
        // Registered before trigger, so the token is already being served when the authority comes
        // to fetch it.
        challengeServer.addChallenge(challenge.getToken(), challenge.getAuthorization());
        try
        {
            challenge.trigger();
            // Stops when VALID. It throws on INVALID or after 20 sleeps, including the authority's
            // error in the message.
            for (int i = 0; challenge.getStatus() != Status.VALID; i++)
            {
                if (challenge.getStatus() == Status.INVALID || i >= MAX_POLLS)
                {
                    throw new AcmeException("Domain validation failed for "
                            + authorization.getIdentifier().getDomain() + ": " + challenge.getError());
                }
                Thread.sleep(POLL_INTERVAL_MS);
                challenge.update();
            }
        }
        finally
        {
            // Runs on success and on failure alike, so the token is dropped and the server stops
            // once no token is pending.
            challengeServer.removeChallenge(challenge.getToken());
        }
    }

    /**
     * The account key is kept (as PEM) in the server settings so that renewals use the same
     * account.
     */
    private KeyPair loadOrCreateAccountKey() throws IOException, NoSuchAlgorithmException, SQLException
    {
        String stored = serverSettingDAO.getSslUserKeyPair();
        if (StringUtils.isNotBlank(stored))
        {
            try (PEMParser parser = new PEMParser(new StringReader(stored)))
            {
                Object object = parser.readObject();
                // Anything that does not parse as a PEM key pair falls through and is replaced by
                // a newly generated key.
                if (object instanceof PEMKeyPair)
                {
                    return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) object);
                }
            }
        }
        KeyPair keyPair = generateKeyPair(ACCOUNT_KEY_SIZE);
        StringWriter writer = new StringWriter();
        // Closing the PEM writer flushes it, so writer.toString() returns the complete PEM text.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer))
        {
            pemWriter.writeObject(keyPair);
        }
        serverSettingDAO.setSslUserKeyPair(writer.toString());
        return keyPair;
    }

    /**
     * RSA key pair of the given modulus size, using the default provider's randomness.
     */
    private static KeyPair generateKeyPair(int size) throws NoSuchAlgorithmException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /**
     * Builds a DER-encoded PKCS#10 request with the domain as both CN and a dNSName SAN. The SAN
     * travels as a PKCS#9 extensionRequest attribute, and the request is signed with SHA256withRSA
     * using the domain key.
     */
    private static byte[] buildCsr(String domain, KeyPair keyPair) throws IOException, OperatorCreationException
    {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, domain).build();
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, domain)));
        return new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
                .getEncoded();
    }
}
