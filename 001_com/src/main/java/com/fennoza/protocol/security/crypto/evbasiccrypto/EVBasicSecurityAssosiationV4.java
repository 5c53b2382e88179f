/*
 * Negotiates a V4 security association, then encrypts, decrypts and checks packets with the keys
 * it produces. negotiate is a state machine driven by incoming SANegotiation messages. The side
 * whose first message has no params acts as server: it sends its ephemeral EC public key signed
 * with its long-term RSA key, and finishes when the client's EC key arrives. The other side checks
 * the server's RSA key and signature, replies with its own EC key and finishes at once. Both sides
 * run ECDH, stretch the result with PBKDF2 into 128 bytes and give it to a CTR or GCM strategy;
 * encode, decode, validate and the size methods only forward to that strategy.
 */
package com.fennoza.protocol.security.crypto.evbasiccrypto;

import com.fennoza.protocol.security.crypto.CryptoException;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback;
import com.fennoza.protocol.security.crypto.CryptoModuleCallback.CallbackException;
import com.fennoza.protocol.security.crypto.EVSecureRandom;
import com.fennoza.protocol.security.crypto.NegotiationException;
import com.fennoza.protocol.security.crypto.SecureDataValidationException;
import com.fennoza.protocol.xml.commands.SANegotiation;
import com.fennoza.utils.auth.AuthUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fennoza.utils.number.Base32Encoder;
import com.fennoza.utils.number.Base64Decoder;
import com.fennoza.utils.number.Base64Encoder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance holds one association and plays either the server or the client role, fixed by the
 * first negotiate call. Its fields fill in step by step as negotiate advances, and the inner
 * strategy classes read m_keysize from it.
 */
public class EVBasicSecurityAssosiationV4 extends EVBasicSecurityAssosiation {
    /**
     * Bytes of the big-endian packet sequence number that starts every encoded packet, so at most
     * 2^24 packets (0 to 16777215) can be sent per association.
     */
    public static final int SEQ_LENGTH = 3;

    public static final String ELLIPTIC_CURVE = "EC";
    public static final String ELLIPTIC_CURVE_DIFFIE_HELLMAN = "ECDH";
    public static final String ECDH_PUBLIC_KEY = "ecdh_value";
    public static final String EPHEMERAL_SIGNATURE = "signed_ec_key";
    public static final String NEW_KEY_SIGNATURE = "signed_rsa_key";
    public static final String PUB_KEY = "public_key";
    public static final String SHA256_RSA = "SHA256withRSA";
    public static final String SHA_256 = "SHA-256";
    public static final String HMAC_SHA256 = "HmacSHA256";
    public static final String AES = "AES";
    public static final String AES_ECB_NO_PADDING = "AES/ECB/NoPadding";
    public static final String RSA = "RSA";
    public static final String ID = "id";
    public static final String PBKDF = "PBKDF2WithHmacSHA256";
    /**
     * Length in bits requested from PBKDF2, so the derived secret is 128 bytes; every offset the
     * strategies slice from it must stay below 128.
     */
    public static final int DESIRED_SHARED_SECRET_LENGTH = 1024;
    /**
     * Parses the local PKCS#8 private and X.509 public RSA keys read from the callback.
     */
    private final KeyFactory m_rsa_key_factory;
    /**
     * Set only by serverDoFinal or clientDoFinal and null until then, so encode, decode, validate
     * and the size methods need negotiation to have reached that point.
     */
    private CryptoStrategy m_crypto_strategy;
    /**
     * Starts as NOT_STARTED; negotiate throws if it is ever null.
     */
    private State m_state;
    private EVBasicSecurityAssosiationV4.Strategy m_strategy;
    /**
     * Optional: stays null when no legacy key is configured or it fails to parse, and then no
     * signed_rsa_key param is sent.
     */
    private PrivateKey m_local_rsa_priv_key_legacy;
    private Base64Decoder m_b64_decode;
    private Base64Encoder m_b64_encode;
    /**
     * Peer's ephemeral EC public key, parsed from the ecdh_value param; generateSharedSecret needs
     * it.
     */
    private PublicKey m_remote_ec_key;
    /**
     * Created once by generateLocalECKeyPair and reused, so a client that goes through the
     * shortcut round sends the same EC key in both replies.
     */
    private KeyPair m_local_ec_key;
    private CryptoModuleCallback m_callback;
    /**
     * Server's RSA key as the client sees it; it is set once per instance, and a second public_key
     * from the server is rejected.
     */
    private PublicKey m_remote_rsa_key;
    /**
     * Either 128 or 256; selects 16- or 32-byte AES keys in both strategies.
     */
    private int m_keysize;
    private PrivateKey m_local_rsa_priv_key;
    private PublicKey m_local_rsa_pub_key;

    /**
     * Rejects any keysize other than 128 or 256, and throws NoSuchAlgorithmException when
     * EVSecureRandom yields no instance, before the remaining fields are set. The strategy is
     * fixed here, but the server or client role is decided later by the first message passed to
     * negotiate.
     */
    public EVBasicSecurityAssosiationV4(int id, int keysize, CryptoModuleCallback callback, EVBasicSecurityAssosiationV4.Strategy strategy, Algorithm algorithm) throws NoSuchAlgorithmException {
        super(id, algorithm);
        if (keysize != 256 && keysize != 128) {
            throw new IllegalArgumentException("Bad keysize, must be 128 or 256: " + keysize);
        } else {
            this.m_keysize = keysize;
            this.m_b64_decode = new Base64Decoder();
            this.m_b64_encode = new Base64Encoder();
            this.m_rsa_key_factory = KeyFactory.getInstance("RSA");
            SecureRandom rand = EVSecureRandom.instance();
            if (rand == null) {
                throw new NoSuchAlgorithmException("Could not create SecureRandom object.");
            } else {
                this.m_callback = callback;
                this.m_strategy = strategy;
                this.m_state = State.NOT_STARTED;
            }
        }
    }

    /**
     * Makes sure V4 RSA keys exist before negotiation; without them loadRSAKeys on the server
     * throws. When either stored value is blank, a new pair is generated and every entry of the
     * returned map is passed to storeKey.
     */
    public static void init(CryptoModuleCallback callback) throws CallbackException, NoSuchAlgorithmException {
        String base64_private_rsa = callback.getKey(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);
        String base64_public_rsa = callback.getKey(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
        // Generate and store a fresh V4 RSA key pair if none is configured yet
        if (StringUtils.isBlank(base64_private_rsa) || StringUtils.isBlank(base64_public_rsa)) {
            Map<EVKeyName, String> keys = CryptoUtils.generateEncodedRSAKeyPairV4();
            Iterator keyIterator = keys.keySet().iterator();

            while(keyIterator.hasNext()) {
                EVKeyName key = (EVKeyName)keyIterator.next();
                callback.storeKey(key, keys.get(key));
            }
        }

    }

    /**
     * Each call advances the handshake by one step and returns the message to send, or null when
     * nothing needs sending. Server path: NOT_STARTED, SERVER_NOT_STARTED (sends EC key, RSA key
     * and signature), SERVER_WAITING_CLIENT_TUPLE, then READY after the client's EC key. Client
     * path: NOT_STARTED, CLIENT_NOT_STARTED (checks the server, replies and derives the secret),
     * CLIENT_WAITING_ACK, then READY on the next call whatever it carries. Checked crypto and
     * callback exceptions are wrapped in NegotiationException.
     */
    @Override
    public SANegotiation negotiate(SANegotiation msg) throws NegotiationException {
        if (this.m_state == null) {
            throw new NegotiationException("State was null, cannot proceed.");
        } else {
            try {
                switch(this.m_state) {
                    // Once ready, further negotiation messages are ignored.
                    case READY:
                        return null;
                    case NOT_STARTED:
                        // A first message with params means the peer already sent a server tuple,
                        // so this side becomes the client; an empty one makes it the server. The
                        // recursive call then handles the same message in the chosen state.
                        this.m_state = this.hasParams(msg) ? State.CLIENT_NOT_STARTED : State.SERVER_NOT_STARTED;
                        return this.negotiate(msg);
                    case SERVER_NOT_STARTED:
                        SANegotiation serverTuple = this.generateServerTuple(msg);
                        this.m_state = State.SERVER_WAITING_CLIENT_TUPLE;
                        return serverTuple;
                    // After a shortcut message the client waits here and handles the real server
                    // tuple on a later call; generateClientTuple sets the next state itself.
                    case CLIENT_NOT_STARTED:
                    case CLIENT_WAITING_SERVER_TUPLE:
                        return this.generateClientTuple(msg);
                    case SERVER_WAITING_CLIENT_TUPLE:
                        // The secret is derived before the state becomes READY; if serverDoFinal
                        // throws, the state is left unchanged and the association does not become
                        // ready.
                        this.serverDoFinal(msg);
                        this.m_state = State.READY;
                        return null;
                    // The incoming message is not read; the client already derived its keys when
                    // it sent its tuple.
                    case CLIENT_WAITING_ACK:
                        this.m_state = State.READY;
                        break;
                    default:
                        throw new NegotiationException("Unexpected state while negotiating connection.");
                }

                return null;
            } catch (CallbackException | NoSuchAlgorithmException | InvalidKeyException | InvalidKeySpecException | SignatureException | InvalidAlgorithmParameterException e) {
                throw new NegotiationException("Caught exception while negotiating connection.", e);
            }
        }
    }

    /**
     * Server's final step: parses the client's X.509-encoded EC public key from ecdh_value,
     * derives the shared secret and builds the strategy with server=true so it takes the
     * server-side key and nonce slices.
     */
    private void serverDoFinal(SANegotiation msg) throws InvalidKeyException, NoSuchAlgorithmException, NegotiationException, InvalidKeySpecException {
        Map inParams = msg.getParams();
        byte[] encodedKey = this.m_b64_decode.decode((String)inParams.get("ecdh_value"));
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
        this.m_remote_ec_key = KeyFactory.getInstance("EC").generatePublic(keySpec);
        // Only CTR and GMC are handled; any other value raises NoSuchAlgorithmException.
        switch(this.m_strategy) {
            case CTR:
                this.m_crypto_strategy = new EV_AES_V4_CTR(true, this.generateSharedSecret());
                break;
            case GMC:
                this.m_crypto_strategy = new EV_AES_V4_GMAC(true, this.generateSharedSecret());
                break;
            default:
                throw new NoSuchAlgorithmException(String.format("Unknown strategy %s", this.m_strategy));
        }

    }

    /**
     * Client side of the handshake. With a full server tuple it checks the server's RSA key
     * against the one stored for the server id, verifies the RSA signature over the server's EC
     * key, parses that key, replies with the local EC key and derives the secret at once. A
     * message holding a shortcut param skips all checks and only replies with the local EC key,
     * leaving the state waiting for the real server tuple.
     */
    private SANegotiation generateClientTuple(SANegotiation serverTuple) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NegotiationException, InvalidKeyException, InvalidKeySpecException {
        Map inParams = serverTuple.getParams();
        // Only the presence of the shortcut key decides the path; its value is never read.
        if (!inParams.containsKey("shortcut")) {
            String base64RemoteRsaKey = (String)inParams.get("public_key");
            String serverId = (String)inParams.get("id");
            String storedServerKey = this.m_callback.getServerKey(serverId);
            // An unknown server id (null stored key) and a changed key both go to the callback
            // with a fingerprint; only a true answer lets the handshake go on.
            if (storedServerKey == null || !storedServerKey.equals(base64RemoteRsaKey)) {
                String fingerprint = this.genServerKeyFingerPrint(base64RemoteRsaKey);
                if (!this.m_callback.verifyServerKeyChange("", serverId, base64RemoteRsaKey, fingerprint)) {
                    throw new NegotiationException("Server public key has changed. Rejecting server connection.");
                }
            }

            byte[] serverEcPublic = this.m_b64_decode.decode((String)inParams.get("ecdh_value"));
            String base64RemoteSig = (String)inParams.get("signed_ec_key");

            byte[] packedRemoteRsaKey;
            try {
                if (base64RemoteRsaKey != null) {
                    // The remote RSA key may be set only once per instance; a second public_key
                    // raises NegotiationException.
                    if (this.m_remote_rsa_key != null) {
                        throw new NegotiationException("Got a public key from the server when we already have one.");
                    }

                    packedRemoteRsaKey = this.m_b64_decode.decode(base64RemoteRsaKey);
                    this.m_remote_rsa_key = AuthUtils.unpackRSAPublicKey(packedRemoteRsaKey);
                }
            } catch (InvalidKeySpecException e) {
                throw new NegotiationException("Caught exception while decoding data from message.", e);
            }

            // Without both a signature and a server RSA key the EC key cannot be checked, so the
            // connection is refused.
            if (base64RemoteSig == null || this.m_remote_rsa_key == null) {
                throw new NegotiationException("Server did not provide a signed EC key. Rejecting server connection.");
            }

            {
                byte[] remoteSig = this.m_b64_decode.decode(base64RemoteSig);

                try {
                    // The signature is checked over the raw decoded ecdh_value bytes before they
                    // are parsed; these match what the server signed, the X.509 encoding of its EC
                    // public key.
                    if (!this.verify(serverEcPublic, remoteSig)) {
                        throw new NegotiationException("***** WARNING! POSSIBLE BREAK IN ATTEMPT. VERIFICATION OF REMOTE AUTHENTICITY FAILED! *****");
                    }
                } catch (InvalidKeyException | SignatureException e) {
                    throw new NegotiationException("Caught exception while verifying message authenticity.", e);
                }

                try {
                    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(serverEcPublic);
                    this.m_remote_ec_key = KeyFactory.getInstance("EC").generatePublic(keySpec);
                } catch (InvalidKeySpecException e) {
                    throw new NegotiationException("Caught exception unmarshalling server EC key: " + e.getMessage());
                }
            }

            // Set before the reply is built so that the check below runs clientDoFinal only on the
            // full-tuple path.
            this.m_state = State.CLIENT_WAITING_ACK;
        } else {
            this.m_state = State.CLIENT_WAITING_SERVER_TUPLE;
        }

        // Creates the EC pair only on the first call, so a shortcut round and the following real
        // round share it.
        this.generateLocalECKeyPair();
        Map<String, String> outParams = new HashMap();
        byte[] publicEcKeyEncoded = this.m_local_ec_key.getPublic().getEncoded();
        outParams.put("ecdh_value", this.m_b64_encode.encode(publicEcKeyEncoded));
        SANegotiation msg = new SANegotiation();
        // SA id, session id and stream name are echoed from the server's message so the reply
        // belongs to the same association.
        msg.setSAID(serverTuple.getSAID());
        msg.setSessionID(serverTuple.getSessionID());
        msg.setStreamName(serverTuple.getStreamName());
        msg.setParams(outParams);
        // clientDoFinal needs both m_local_ec_key and m_remote_ec_key, so it must run after
        // generateLocalECKeyPair above.
        if (this.m_state == State.CLIENT_WAITING_ACK) {
            this.clientDoFinal();
        }

        return msg;
    }

    /**
     * Same derivation as serverDoFinal but with server=false, so the local and remote slices of
     * the shared secret swap and each side's outgoing keys match the peer's incoming ones.
     */
    private void clientDoFinal() throws NegotiationException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        switch(this.m_strategy) {
            case CTR:
                this.m_crypto_strategy = new EV_AES_V4_CTR(false, this.generateSharedSecret());
                break;
            case GMC:
                this.m_crypto_strategy = new EV_AES_V4_GMAC(false, this.generateSharedSecret());
                break;
            default:
                throw new NoSuchAlgorithmException(String.format("Unknown strategy %s", this.m_strategy));
        }

    }

    @Override
    public boolean isReady() {
        return this.m_state == State.READY;
    }

    /**
     * Builds the server's first reply. The EC key must exist before sign runs, because the
     * signature covers its X.509 encoding. public_key is packed by AuthUtils, the form the client
     * unpacks with unpackRSAPublicKey and also fingerprints and compares with its stored key. The
     * SA id is this instance's id, while session id and stream name are copied from the request.
     */
    private SANegotiation generateServerTuple(SANegotiation msg) throws NegotiationException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, CallbackException, InvalidKeySpecException {
        Map<String, String> outParams = new HashMap();
        this.generateLocalECKeyPair();
        byte[] publicEcKeyEncoded = this.m_local_ec_key.getPublic().getEncoded();
        outParams.put("ecdh_value", this.m_b64_encode.encode(publicEcKeyEncoded));
        this.loadRSAKeys();
        byte[] signedKey = this.sign(publicEcKeyEncoded);
        outParams.put("signed_ec_key", this.m_b64_encode.encode(signedKey));
        // The new RSA public key is also signed with the legacy key when one is available
        if (this.m_local_rsa_priv_key_legacy != null) {
            outParams.put("signed_rsa_key", this.m_b64_encode.encode(this.signLegacy(this.m_local_rsa_pub_key.getEncoded())));
        }

        // The client uses this id to look up the server key it stored earlier.
        outParams.put("id", this.m_callback.getEntityID());
        outParams.put("public_key", this.m_b64_encode.encode(AuthUtils.packRSAPublicKey((RSAPublicKey)this.m_local_rsa_pub_key)));
        SANegotiation serverTuple = new SANegotiation();
        serverTuple.setSAID(this.m_id);
        serverTuple.setSessionID(msg.getSessionID());
        serverTuple.setStreamName(msg.getStreamName());
        serverTuple.setParams(outParams);
        return serverTuple;
    }

    /**
     * Reads the V4 RSA pair from the callback each time a server tuple is built. Missing or
     * unparsable values raise NegotiationException, as does a modulus under 4096 bits. The legacy
     * private key is optional: any failure to load it is logged at info level and leaves the field
     * null.
     */
    private void loadRSAKeys() throws NegotiationException, CallbackException {
        String base64PublicRsa = this.m_callback.getKey(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
        String base64PrivateRsa = this.m_callback.getKey(EVKeyName.LOCAL_PRIVATE_RSA_KEY_V4);

        try {
            if (base64PrivateRsa == null || base64PublicRsa == null) {
                throw new NegotiationException("Failed to load RSA key pair.");
            }

            PKCS8EncodedKeySpec encodedLocalRsa = new PKCS8EncodedKeySpec(this.m_b64_decode.decode(base64PrivateRsa));
            this.m_local_rsa_priv_key = this.m_rsa_key_factory.generatePrivate(encodedLocalRsa);
            X509EncodedKeySpec encodedLocalPubRsa = new X509EncodedKeySpec(this.m_b64_decode.decode(base64PublicRsa));
            this.m_local_rsa_pub_key = this.m_rsa_key_factory.generatePublic(encodedLocalPubRsa);
        } catch (Exception e) {
            throw new NegotiationException("Got exception when loading private RSA key from configuration, check that the value have been correctly set:\n\tException: " + e.getMessage());
        }

        // Example: a 2048-bit key gives bitLength 2048 and is rejected; 4096 or more passes.
        int bitLength = ((RSAPrivateKey)this.m_local_rsa_priv_key).getModulus().bitLength();
        if (bitLength < 4096) {
            throw new NegotiationException(String.format("Private key not long enough, must be at least 4096 bits, key is %d bits.", bitLength));
        } else {
            String base64PrivateRsaLegacy = this.m_callback.getKey(EVKeyName.LOCAL_PRIVATE_RSA_KEY);

            try {
                PKCS8EncodedKeySpec encodedLocalRsaLegacy = new PKCS8EncodedKeySpec(this.m_b64_decode.decode(base64PrivateRsaLegacy));
                this.m_local_rsa_priv_key_legacy = this.m_rsa_key_factory.generatePrivate(encodedLocalRsaLegacy);
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().info("Failed to load legacy RSA key.", e);
                this.m_local_rsa_priv_key_legacy = null;
            }

        }
    }

    /**
     * Verifies SHA256withRSA with the server key set in generateClientTuple; a signature that does
     * not match returns false instead of throwing.
     */
    private boolean verify(byte[] remote_auth_data, byte[] remote_sig) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sigcheck = Signature.getInstance("SHA256withRSA");
        sigcheck.initVerify(this.m_remote_rsa_key);
        sigcheck.update(remote_auth_data);
        return sigcheck.verify(remote_sig);
    }

    // Base32 of the first 20 bytes of the SHA-256 digest, grouped with dashes
    private String genServerKeyFingerPrint(String base64_remote_rsa_key) {
        try {
            MessageDigest sha256_digest = MessageDigest.getInstance("SHA-256");
            // Hashes the Base64 text itself, not the decoded key, so both ends must fingerprint
            // the same text form.
            byte[] full_digest = sha256_digest.digest(base64_remote_rsa_key.getBytes());
            // Keeping 20 bytes gives 160 bits, which Base32 encodes as exactly 32 characters.
            byte[] digest = new byte[20];
            System.arraycopy(full_digest, 0, digest, 0, 20);
            Base32Encoder base32 = new Base32Encoder();
            StringBuilder fingerprint = new StringBuilder(base32.encode(digest));
            // Dashes at 8, 17 and 26 split the 32 characters into four groups of eight, such as
            // XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX; each index counts the dashes already inserted.
            fingerprint.insert(8, '-');
            fingerprint.insert(17, '-');
            fingerprint.insert(26, '-');
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            // On failure the fingerprint passed to verifyServerKeyChange is null.
            Slf4jLoggerManager.getSystemLogger().warn("Couldn't create server key fingerprint.", e);
            return null;
        }
    }

    // ECDH agreement stretched with PBKDF2 to 1024 bits of key material
    private byte[] generateSharedSecret() throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        KeyAgreement ec_agree = KeyAgreement.getInstance("ECDH");
        ec_agree.init(this.m_local_ec_key.getPrivate());
        ec_agree.doPhase(this.m_remote_ec_key, true);
        // On secp256r1 the agreed secret is the 32-byte x-coordinate of the shared point.
        byte[] ecSecret = ec_agree.generateSecret();
        String ecSecretB64 = Base64.getEncoder().encodeToString(ecSecret);
        // The Base64 text of that secret is the PBKDF2 password, with a one-byte zero salt and a
        // single iteration. Both peers must use exactly these parameters, or they derive different
        // 128-byte secrets and no packet authenticates.
        KeySpec spec = new PBEKeySpec(ecSecretB64.toCharArray(), new byte[]{0}, 1, DESIRED_SHARED_SECRET_LENGTH);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /**
     * Uses the named curve secp256r1 and the shared EVSecureRandom source; does nothing if a pair
     * already exists.
     */
    private void generateLocalECKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if (this.m_local_ec_key == null) {
            KeyPairGenerator ec_key_gen = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec gps = new ECGenParameterSpec("secp256r1");
            ec_key_gen.initialize(gps, EVSecureRandom.instance());
            this.m_local_ec_key = ec_key_gen.generateKeyPair();
        }

    }

    /**
     * Decides the role in negotiate: any param, even shortcut alone, means client.
     */
    private boolean hasParams(SANegotiation msg) {
        return !msg.getParams().isEmpty();
    }

    /**
     * Forwarded to the strategy chosen during negotiation, which is null before serverDoFinal or
     * clientDoFinal has run.
     */
    @Override
    public byte[] encode(byte[] data, int offset, int length) throws CryptoException {
        return this.m_crypto_strategy.encode(data, offset, length);
    }

    @Override
    public byte[] decode(byte[] data) throws CryptoException {
        return this.m_crypto_strategy.decode(data);
    }

    @Override
    public int getCipherTextSize(int plaintext_size) {
        return this.m_crypto_strategy.getCipherTextSize(plaintext_size);
    }

    @Override
    public int getPlainTextSize(int ciphertext_size) {
        return this.m_crypto_strategy.getPlainTextSize(ciphertext_size);
    }

    @Override
    public void validate(byte[] packet_bytes, int payload_offset) throws SecureDataValidationException {
        this.m_crypto_strategy.validate(packet_bytes, payload_offset);
    }

    private byte[] signLegacy(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return this.sign(data, this.m_local_rsa_priv_key_legacy);
    }

    private byte[] sign(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return this.sign(data, this.m_local_rsa_priv_key);
    }

    private byte[] sign(byte[] data, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig_algo = Signature.getInstance("SHA256withRSA");
        sig_algo.initSign(privateKey);
        sig_algo.update(data);
        return sig_algo.sign();
    }

    /**
     * Only m_keysize varies in the returned name.
     */
    @Override
    public String getFriendlyName() {
        return "AES-GCM " + this.m_keysize + " (V4)";
    }

    /**
     * Chooses between EV_AES_V4_CTR and EV_AES_V4_GMAC in serverDoFinal and clientDoFinal.
     */
    public static enum Strategy {
        CTR,
        GMC;

        private Strategy() {
        }
    }

    /**
     * Packet transform built from the 128-byte shared secret; each implementation holds separate
     * local (outgoing) and remote (incoming) keys.
     */
    private interface CryptoStrategy {
        byte[] encode(byte[] data, int offset, int length) throws CryptoException;

        byte[] decode(byte[] data) throws CryptoException;

        void validate(byte[] packet_bytes, int payload_offset) throws SecureDataValidationException;

        int getCipherTextSize(int plaintext_size);

        int getPlainTextSize(int ciphertext_size);
    }

    /**
     * AES-GCM strategy: a packet is a 3-byte sequence number followed by the GCM ciphertext and
     * its 16-byte tag. The IV comes from that sequence number and a 13-byte nonce taken from the
     * shared secret, so a sequence number must not repeat under one key. The server reads its key
     * at byte 0 and its nonce at byte 63, and the client swaps local and remote.
     */
    private class EV_AES_V4_GMAC implements CryptoStrategy {
        public static final int T_LEN_BYTES = 16;
        public static final int IV_BYTES = 16;
        /**
         * Packets whose sequence is more than 500 below the highest accepted one are rejected by
         * validate.
         */
        public static final int ALLOWABLE_LATENCY = 500;
        public static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
        private byte[] m_local_nonce_bytes;
        private byte[] m_remote_nonce_bytes;
        /**
         * Next outgoing sequence number; it only increases, and encode refuses values above
         * 16777215.
         */
        private long m_packet_seq;
        private Cipher m_local_cipher;
        private Cipher m_remote_cipher;
        private SecretKey m_local_aes_key;
        private SecretKey m_remote_aes_key;
        /**
         * Highest sequence that passed validate, raised only after the tag verifies.
         */
        private long m_recv_window_limit;
        private byte[] m_shared_secret;

        public EV_AES_V4_GMAC(boolean server, byte[] sharedSecret) throws NoSuchAlgorithmException, NegotiationException {
            super();
            this.m_shared_secret = sharedSecret;
            this.m_packet_seq = 0L;
            this.m_recv_window_limit = 0L;
            // setupKeys and setupCounters read m_shared_secret, so it is assigned first.
            this.setupKeys(server);
            this.setupCounters(server);
            this.setupCiphers();
        }

        /**
         * Ciphers are only created here; each packet re-initialises them with its own IV, because
         * GCM needs a fresh IV for every encryption under a key.
         */
        private void setupCiphers() throws NegotiationException {
            try {
                this.m_local_cipher = Cipher.getInstance("AES/GCM/NoPadding");
                this.m_remote_cipher = Cipher.getInstance("AES/GCM/NoPadding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new NegotiationException("Caught exception while creating AES ciphers.", e);
            }
        }

        private void setupCounters(boolean server) {
            // Example: the server's local nonce is bytes 63..75 and its remote nonce bytes 76..88
            // of the 128-byte secret; the client takes the opposite pair, so one side's local
            // nonce is the other's remote nonce.
            int localNonceOffset = server ? 63 : 76;
            int remoteNonceOffset = server ? 76 : 63;
            int nonceLength = 13;
            this.m_local_nonce_bytes = new byte[nonceLength];
            this.m_remote_nonce_bytes = new byte[nonceLength];
            System.arraycopy(this.m_shared_secret, localNonceOffset, this.m_local_nonce_bytes, 0, nonceLength);
            System.arraycopy(this.m_shared_secret, remoteNonceOffset, this.m_remote_nonce_bytes, 0, nonceLength);
        }

        private void setupKeys(boolean server) {
            int localKeyOffset = server ? 0 : 32;
            int remoteKeyOffset = server ? 32 : 0;
            // Example with a 256-bit key: the server encrypts with bytes 0..31 and decrypts with
            // 32..63; with 128 bits only the first 16 bytes at each offset are used.
            this.m_local_aes_key = new SecretKeySpec(this.m_shared_secret, localKeyOffset, EVBasicSecurityAssosiationV4.this.m_keysize == 256 ? 32 : 16, "AES");
            this.m_remote_aes_key = new SecretKeySpec(this.m_shared_secret, remoteKeyOffset, EVBasicSecurityAssosiationV4.this.m_keysize == 256 ? 32 : 16, "AES");
        }

        @Override
        public byte[] encode(byte[] data, int offset, int length) throws CryptoException {
            // 16777215 is the largest value three bytes can hold; going past it would wrap the
            // header sequence and repeat an IV.
            if (this.m_packet_seq > 16777215L) {
                throw new CryptoException("Run out of sequence numbers. A new SA is required. Check SA timeout length isn't too long.");
            } else {
                // Example: 100 plaintext bytes give a 119-byte packet, 3 for the sequence and 16
                // for the tag.
                byte[] encoded = new byte[this.getCipherTextSize(length)];
                this.longToBytes(this.m_packet_seq, encoded);
                // The IV uses the sequence before the increment, matching the header written
                // above; the number is used up even if encryption then fails.
                byte[] iv = this.iv(this.m_packet_seq, this.m_local_nonce_bytes);
                ++this.m_packet_seq;

                try {
                    this.m_local_cipher.init(Cipher.ENCRYPT_MODE, this.m_local_aes_key, new GCMParameterSpec(128, iv));
                    byte[] encrypted = this.m_local_cipher.doFinal(data, offset, length);
                    // doFinal returns ciphertext plus tag, length + 16 bytes, which exactly fills
                    // the array after the 3 header bytes.
                    System.arraycopy(encrypted, 0, encoded, SEQ_LENGTH, encrypted.length);
                    return encoded;
                } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
                    throw new CryptoException("Caught exception trying to initialise cipher.", e);
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    throw new CryptoException("Caught exception while encrypting data.", e);
                }
            }
        }

        // IV: 3-byte sequence number followed by the 13-byte nonce
        private byte[] iv(long seq, byte[] nonceBytes) throws CryptoException {
            // longToBytes runs after the nonce copy and writes only bytes 0..2, so neither
            // overwrites the other; sequence 5 gives an IV of 00 00 05 followed by the nonce.
            byte[] iv = new byte[IV_BYTES];
            System.arraycopy(nonceBytes, 0, iv, SEQ_LENGTH, nonceBytes.length);
            this.longToBytes(seq, iv);
            return iv;
        }

        /**
         * Writes the low 24 bits of l big-endian into arr[0..2] and drops higher bits; 0x010203
         * becomes 01 02 03.
         */
        private void longToBytes(long l, byte[] arr) {
            if (arr.length < SEQ_LENGTH) {
                throw new IllegalArgumentException("Array must be at least 3 bytes long to fill with a long.");
            } else {
                arr[0] = (byte)((int)(l >> 16 & 255L));
                arr[1] = (byte)((int)(l >> 8 & 255L));
                arr[2] = (byte)((int)(l & 255L));
            }
        }

        @Override
        public byte[] decode(byte[] data) throws CryptoException {
            // Only input no longer than the header is refused here; a payload shorter than the
            // 16-byte tag reaches doFinal and fails there.
            int payload_length = data.length - SEQ_LENGTH;
            if (payload_length < 1) {
                throw new CryptoException("Packet is too short.");
            } else {
                // The IV is rebuilt from the sequence number the peer put in the header and the
                // remote nonce.
                long seq = this.bytesToLong(data, 0);
                byte[] iv = this.iv(seq, this.m_remote_nonce_bytes);
                byte[] encoded = new byte[payload_length];
                System.arraycopy(data, SEQ_LENGTH, encoded, 0, payload_length);

                try {
                    this.m_remote_cipher.init(Cipher.DECRYPT_MODE, this.m_remote_aes_key, new GCMParameterSpec(128, iv));
                    // GCM doFinal checks the tag and throws a BadPaddingException subclass on
                    // mismatch, which is wrapped as CryptoException.
                    return this.m_remote_cipher.doFinal(encoded);
                } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
                    throw new CryptoException("Caught exception trying to initialise cipher.", e);
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    throw new CryptoException("Caught exception trying to decrypt payload.", e);
                }
            }
        }

        /**
         * Reverse of longToBytes: reads three big-endian bytes at offset into a value from 0 to
         * 16777215.
         */
        private long bytesToLong(byte[] arr, int offset) {
            long l = 0L;
            l |= ((long)arr[offset] & 255L) << 16;
            l |= ((long)arr[offset + 1] & 255L) << 8;
            l |= (long)arr[offset + 2] & 255L;
            return l;
        }

        /**
         * Authenticates a packet without returning its plaintext and keeps the replay window;
         * payload_offset points at the sequence number inside packet_bytes.
         */
        @Override
        public void validate(byte[] packet_bytes, int payload_offset) throws SecureDataValidationException {
            int payload_length = packet_bytes.length - SEQ_LENGTH - payload_offset;
            if (payload_length < 1) {
                throw new SecureDataValidationException("Packet too short.");
            } else {
                long seq = this.bytesToLong(packet_bytes, payload_offset);
                // Example: with a limit of 1000, sequence 499 is rejected and 500 accepted. While
                // the limit is under 500 the bound is negative and no packet is too old.
                if (seq < this.m_recv_window_limit - ALLOWABLE_LATENCY) {
                    throw new SecureDataValidationException("Packet is too old. This is either a delayed packet or a POTENTIAL DOS ATTACK ATTEMPT.");
                } else {
                    try {
                        // Decrypting the payload verifies the GCM tag; the plaintext is discarded.
                        this.m_remote_cipher.init(Cipher.DECRYPT_MODE, this.m_remote_aes_key, new GCMParameterSpec(128, this.iv(seq, this.m_remote_nonce_bytes)));
                        this.m_remote_cipher.doFinal(packet_bytes, payload_offset + SEQ_LENGTH, payload_length);
                    } catch (CryptoException | InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException e) {
                        throw new SecureDataValidationException(e);
                    }

                    // The window only moves forward, and only for packets whose tag verified.
                    if (seq > this.m_recv_window_limit) {
                        this.m_recv_window_limit = seq;
                    }

                }
            }
        }

        @Override
        public int getCipherTextSize(int plaintext_size) {
            // 3 header bytes plus the 16-byte GCM tag.
            return plaintext_size + SEQ_LENGTH + T_LEN_BYTES;
        }

        @Override
        public int getPlainTextSize(int ciphertext_size) {
            return ciphertext_size - SEQ_LENGTH - T_LEN_BYTES;
        }
    }

    /**
     * Counter-mode strategy with a separate HMAC. A packet is the 3-byte sequence, then the
     * payload XORed with an AES keystream, then an HMAC-SHA256 of the sequence and encrypted
     * payload, also XORed with the keystream. AES keys, counter nonces and 4-byte HMAC keys are
     * slices of the shared secret at fixed offsets, swapped between server and client.
     */
    private class EV_AES_V4_CTR implements CryptoStrategy {
        private SecretKey m_local_aes_key;
        private SecretKey m_remote_aes_key;
        private Cipher m_outgoing_cipher;
        private Cipher m_incoming_cipher;
        private byte[] m_remote_counter_nonce;
        private byte[] m_local_counter_nonce;
        /**
         * 4-byte HMAC key for outgoing packets; the remote one checks incoming packets.
         */
        private byte[] m_local_packet_auth;
        private byte[] m_remote_packet_auth;
        private byte[] m_shared_secret;
        /**
         * One Mac object shared by encode and validate, reset and re-keyed on every authenticate
         * call.
         */
        private Mac m_mac;
        private int m_mac_length;
        /**
         * Highest sequence whose HMAC matched in validate.
         */
        private long m_recv_window_limit;
        private long m_packet_seq;

        public EV_AES_V4_CTR(boolean server, byte[] sharedSecret) throws NoSuchAlgorithmException, NegotiationException {
            super();
            // HmacSHA256 gives a 32-byte tag, so m_mac_length is 32 and sets the trailer size.
            this.m_mac = Mac.getInstance("HmacSHA256");
            this.m_mac_length = this.m_mac.getMacLength();
            this.m_shared_secret = sharedSecret;
            this.m_packet_seq = 0L;
            this.m_recv_window_limit = 0L;
            // The keys must be set before setupCiphers initialises the ECB ciphers with them.
            this.setupKeys(server);
            this.setupCounters(server);
            this.setupCiphers();
        }

        private void setupKeys(boolean server) {
            // Example with a 256-bit key: the server encrypts with bytes 40..71 and decrypts with
            // 72..103; the client uses the reverse pair.
            int localKeyOffset = server ? 40 : 72;
            int remoteKeyOffset = server ? 72 : 40;
            this.m_local_aes_key = new SecretKeySpec(this.m_shared_secret, localKeyOffset, EVBasicSecurityAssosiationV4.this.m_keysize == 256 ? 32 : 16, "AES");
            this.m_remote_aes_key = new SecretKeySpec(this.m_shared_secret, remoteKeyOffset, EVBasicSecurityAssosiationV4.this.m_keysize == 256 ? 32 : 16, "AES");
        }

        private void setupCounters(boolean server) {
            // The server's local counter nonce is bytes 112..119 and its remote one 104..111; its
            // HMAC keys below are 124..127 and 120..123. Every slice ends by byte 127, inside the
            // 128-byte secret.
            int localCounterOffset = server ? 112 : 104;
            int remoteCounterOffset = server ? 104 : 112;
            this.m_local_counter_nonce = new byte[8];
            System.arraycopy(this.m_shared_secret, localCounterOffset, this.m_local_counter_nonce, 0, this.m_local_counter_nonce.length);
            this.m_remote_counter_nonce = new byte[8];
            System.arraycopy(this.m_shared_secret, remoteCounterOffset, this.m_remote_counter_nonce, 0, this.m_remote_counter_nonce.length);
            int localAuthOffset = server ? 124 : 120;
            int remoteAuthOffset = server ? 120 : 124;
            this.m_local_packet_auth = new byte[4];
            System.arraycopy(this.m_shared_secret, localAuthOffset, this.m_local_packet_auth, 0, this.m_local_packet_auth.length);
            this.m_remote_packet_auth = new byte[4];
            System.arraycopy(this.m_shared_secret, remoteAuthOffset, this.m_remote_packet_auth, 0, this.m_remote_packet_auth.length);
        }

        /**
         * The keystream is generated once for payload plus HMAC length, so both parts use
         * consecutive blocks of the same counter sequence.
         */
        @Override
        public byte[] encode(byte[] data, int offset, int length) throws CryptoException {
            try {
                // Same 24-bit limit as the GCM strategy; past it the counter block, and with it
                // the keystream, would repeat.
                if (this.m_packet_seq > 16777215L) {
                    throw new CryptoException("Run out of sequence numbers. A new SA is required. Check SA timeout length isn't too long.");
                } else {
                    // Example: 100 bytes give 3 + 100 + 32 = 135 bytes.
                    byte[] cipher_text = new byte[this.getCipherTextSize(length)];
                    cipher_text[0] = (byte)((int)(this.m_packet_seq >> 16 & 255L));
                    cipher_text[1] = (byte)((int)(this.m_packet_seq >> 8 & 255L));
                    cipher_text[2] = (byte)((int)(this.m_packet_seq & 255L));
                    ++this.m_packet_seq;
                    // The counter block reads only the first three bytes of cipher_text, the
                    // sequence just written.
                    byte[] ctr_blk = this.initLocalCTRBlock(cipher_text);
                    // Example: 100 + 32 = 132 bytes rounds up to 9 blocks, a 144-byte keystream;
                    // the extra bytes go unused.
                    byte[] key_stream = this.generateOutgoingKeyStream(length + this.m_mac_length, ctr_blk);
                    System.arraycopy(data, offset, cipher_text, SEQ_LENGTH, length);

                    int hmac_offset;
                    // This pass also XORs the still-empty HMAC area, but the HMAC copied next
                    // overwrites it, so only the payload keeps this result.
                    for(hmac_offset = SEQ_LENGTH; hmac_offset < cipher_text.length; ++hmac_offset) {
                        cipher_text[hmac_offset] = (byte)(cipher_text[hmac_offset] ^ key_stream[hmac_offset - SEQ_LENGTH]);
                    }

                    // HMAC over sequence number and encrypted payload, then encrypted as well
                    hmac_offset = length + SEQ_LENGTH;
                    // hmac_offset marks the end of the encrypted payload, 103 for a 100-byte
                    // payload, where the 32-byte HMAC is placed.
                    byte[] hmac = this.authenticate(this.m_local_packet_auth, cipher_text, 0, hmac_offset);
                    System.arraycopy(hmac, 0, cipher_text, hmac_offset, hmac.length);

                    // Keystream index i - 3 continues where the payload stopped, so the HMAC uses
                    // keystream bytes length to length + 31.
                    for(int i = hmac_offset; i < cipher_text.length; ++i) {
                        cipher_text[i] = (byte)(cipher_text[i] ^ key_stream[i - SEQ_LENGTH]);
                    }

                    return cipher_text;
                }
            } catch (IllegalBlockSizeException | BadPaddingException | SecureDataValidationException | InvalidKeyException | NoSuchAlgorithmException e) {
                throw new CryptoException(e);
            }
        }

        /**
         * Decrypts only the payload and drops the HMAC trailer without comparing it; the
         * comparison is done in validate.
         */
        @Override
        public byte[] decode(byte[] data) throws CryptoException {
            try {
                byte[] seq_bytes = new byte[SEQ_LENGTH];
                System.arraycopy(data, 0, seq_bytes, 0, SEQ_LENGTH);
                byte[] ctr_blk = this.initRemoteCTRBlock(seq_bytes);
                // Example: a 135-byte packet gives msg_len 100. Input under 35 bytes makes msg_len
                // negative.
                int msg_len = this.getPlainTextSize(data.length);
                byte[] key_stream = this.generateIncomingKeyStream(msg_len + this.m_mac_length, ctr_blk);
                byte[] plain_text = new byte[msg_len];
                System.arraycopy(data, SEQ_LENGTH, plain_text, 0, plain_text.length);

                // Uses the keystream from its first byte, as encode did for the payload.
                for(int i = 0; i < msg_len; ++i) {
                    plain_text[i] = (byte)(plain_text[i] ^ key_stream[i]);
                }

                return plain_text;
            } catch (BadPaddingException e) {
                throw new CryptoException("Got BadPaddingException while decrypting stream: " + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                throw new CryptoException("Got IllegalBlockSizeException while decrypting stream: " + e.getMessage());
            }
        }

        /**
         * Checks the HMAC of a packet that starts at payload_offset, then moves the replay window.
         * The HMAC is recomputed over the received sequence and ciphertext, and the received
         * trailer is decrypted with the matching keystream bytes before the two are compared.
         */
        @Override
        public void validate(byte[] packet_bytes, int payload_offset) throws SecureDataValidationException {
            // getPlainTextSize takes header and trailer off the whole array, and the offset is
            // then removed too: a 145-byte array with offset 10 gives 145 - 35 - 10 = 100.
            int msg_len = this.getPlainTextSize(packet_bytes.length) - payload_offset;
            if (msg_len < 1) {
                throw new SecureDataValidationException("Packet is too short.");
            } else {
                byte[] seq_bytes = new byte[SEQ_LENGTH];
                System.arraycopy(packet_bytes, payload_offset, seq_bytes, 0, SEQ_LENGTH);
                long seq = 0L;
                seq |= ((long)seq_bytes[0] & 255L) << 16;
                seq |= ((long)seq_bytes[1] & 255L) << 8;
                seq |= (long)seq_bytes[2] & 255L;
                // Same 500-packet window as the GCM strategy: with a limit of 1000, sequence 499
                // fails and 500 passes.
                if (seq < this.m_recv_window_limit - 500L) {
                    throw new SecureDataValidationException("Packet is too old. This is either a delayed packet or a POTENTIAL DOS ATTACK ATTEMPT.");
                } else {
                    byte[] ctr_blk = this.initRemoteCTRBlock(seq_bytes);

                    byte[] key_stream;
                    byte[] expected_hmac;
                    try {
                        key_stream = this.generateIncomingKeyStream(msg_len + this.m_mac_length, ctr_blk);
                        // The HMAC input starts at payload_offset and spans the sequence plus
                        // msg_len encrypted bytes, matching what encode authenticated.
                        expected_hmac = this.authenticate(this.m_remote_packet_auth, packet_bytes, payload_offset, msg_len + SEQ_LENGTH);
                    } catch (InvalidKeyException | IllegalStateException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException e) {
                        throw new SecureDataValidationException(e);
                    }

                    byte[] actual_hmac = new byte[this.m_mac_length];
                    System.arraycopy(packet_bytes, msg_len + SEQ_LENGTH + payload_offset, actual_hmac, 0, this.m_mac_length);

                    // The trailer was XORed with keystream from index msg_len on, so the same
                    // bytes undo it.
                    for(int i = 0; i < this.m_mac_length; ++i) {
                        actual_hmac[i] ^= key_stream[msg_len + i];
                    }

                    boolean hmacOK = true;

                    // Checks all 32 bytes instead of stopping at the first difference, so the loop
                    // takes the same number of steps wherever the bytes differ.
                    for(int i = 0; i < this.m_mac_length; ++i) {
                        if (actual_hmac[i] != expected_hmac[i]) {
                            hmacOK = false;
                        }
                    }

                    if (!hmacOK) {
                        throw new SecureDataValidationException("Packet authentication failed. This is either a corrupt packet or a POTENTIAL DOS ATTACK ATTEMPT.");
                    }

                    // The window only advances after a matching HMAC.
                    if (seq > this.m_recv_window_limit) {
                        this.m_recv_window_limit = seq;
                    }
                }
            }
        }

        @Override
        public int getCipherTextSize(int plaintext_size) {
            // 3 header bytes plus the 32-byte HMAC.
            return plaintext_size + SEQ_LENGTH + this.m_mac_length;
        }

        @Override
        public int getPlainTextSize(int ciphertext_size) {
            return ciphertext_size - SEQ_LENGTH - this.m_mac_length;
        }

        /**
         * Encrypts successive counter blocks with the incoming key and joins the results; the
         * length is rounded up to whole 16-byte blocks, so 132 becomes 144.
         */
        private byte[] generateIncomingKeyStream(int msg_len, byte[] ctr_blk) throws IllegalStateException, IllegalBlockSizeException, BadPaddingException {
            int key_stream_len = msg_len + 15 >> 4;
            byte[] key_stream = new byte[key_stream_len << 4];

            for(int i = 0; i < key_stream.length; i += 16) {
                System.arraycopy(this.m_incoming_cipher.doFinal(ctr_blk), 0, key_stream, i, 16);
                ctr_blk = this.incrementCTR(ctr_blk);
            }

            return key_stream;
        }

        /**
         * Outgoing twin of generateIncomingKeyStream, using the local key.
         */
        private byte[] generateOutgoingKeyStream(int length, byte[] ctr_blk) throws BadPaddingException, IllegalBlockSizeException {
            int key_stream_len = length + 15 >> 4;
            byte[] key_stream = new byte[key_stream_len << 4];

            for(int i = 0; i < key_stream.length; i += 16) {
                System.arraycopy(this.m_outgoing_cipher.doFinal(ctr_blk), 0, key_stream, i, 16);
                ctr_blk = this.incrementCTR(ctr_blk);
            }

            return key_stream;
        }

        /**
         * Mode 1 is Cipher.ENCRYPT_MODE for both ciphers: counter mode only encrypts counter
         * blocks, and decryption is the same XOR, so the incoming cipher encrypts too.
         */
        private void setupCiphers() throws NegotiationException {
            try {
                this.m_outgoing_cipher = Cipher.getInstance("AES/ECB/NoPadding");
                this.m_outgoing_cipher.init(1, this.m_local_aes_key);
                this.m_incoming_cipher = Cipher.getInstance("AES/ECB/NoPadding");
                this.m_incoming_cipher.init(1, this.m_remote_aes_key);
            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new NegotiationException("Caught exception while creating AES ciphers.", e);
            }
        }

        /**
         * Computes HMAC-SHA256 keyed with a 4-byte slice over cipher_text from offset for length
         * bytes. The Mac is reset and re-initialised each call, so encode and validate can share
         * it. An out-of-range slice is logged with its sizes and rethrown as
         * SecureDataValidationException.
         */
        private byte[] authenticate(byte[] key, byte[] cipher_text, int offset, int length) throws NoSuchAlgorithmException, InvalidKeyException, SecureDataValidationException {
            SecretKeySpec key_spec = new SecretKeySpec(key, 0, key.length, "HmacSHA256");

            try {
                this.m_mac.reset();
                this.m_mac.init(key_spec);
                this.m_mac.update(cipher_text, offset, length);
                return this.m_mac.doFinal();
            } catch (ArrayIndexOutOfBoundsException e) {
                Slf4jLoggerManager.getSystemLogger().warn("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                Slf4jLoggerManager.getSystemLogger().warn("$");
                Slf4jLoggerManager.getSystemLogger().warn("$ Crypto AUTHENTICATE - CAUGHT ARRAY INDEX OUT OF BOUNDS EXCEPTION");
                Slf4jLoggerManager.getSystemLogger().warn("$ key length = " + Integer.toString(key.length));
                Slf4jLoggerManager.getSystemLogger().warn("$ key spec = " + key_spec.getAlgorithm());
                Slf4jLoggerManager.getSystemLogger().warn("$ cipher_text length = " + Integer.toString(cipher_text.length));
                String cipher_text_string = new String(cipher_text);
                Slf4jLoggerManager.getSystemLogger().warn("$ cipher text = " + cipher_text_string);
                Slf4jLoggerManager.getSystemLogger().warn("$ offset = " + Integer.toString(offset));
                Slf4jLoggerManager.getSystemLogger().warn("$ length = " + Integer.toString(length));
                Slf4jLoggerManager.getSystemLogger().warn("$");
                Slf4jLoggerManager.getSystemLogger().warn("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                e.printStackTrace();
                throw new SecureDataValidationException(e);
            }
        }

        // Big-endian increment of the 16-byte counter block
        private byte[] incrementCTR(byte[] ctr_blk) {
            // Example: a block ending 00 FF becomes 01 00; the carry moves left past 0xFF bytes,
            // and a block of all 0xFF wraps to zero. The block is changed in place and also
            // returned.
            for(int i = 15; i >= 0; --i) {
                if (ctr_blk[i] != -1) {
                    ctr_blk[i] = (byte)((ctr_blk[i] & 255) + 1);
                    break;
                }

                ctr_blk[i] = 0;
            }

            return ctr_blk;
        }

        // Counter block: 8-byte nonce, zero byte, 3-byte sequence number, 4-byte block counter starting at 1
        private byte[] initLocalCTRBlock(byte[] seq) {
            // The block depends only on the nonce and the header's sequence, so the receiver
            // rebuilds it exactly; incrementCTR then advances bytes 12..15 for each further
            // 16-byte block.
            byte[] block = new byte[16];
            System.arraycopy(this.m_local_counter_nonce, 0, block, 0, 8);
            block[8] = 0;
            System.arraycopy(seq, 0, block, 9, SEQ_LENGTH);
            block[12] = 0;
            block[13] = 0;
            block[14] = 0;
            block[15] = 1;
            return block;
        }

        /**
         * Same layout with the remote nonce, used to decrypt and check incoming packets.
         */
        private byte[] initRemoteCTRBlock(byte[] seq) {
            byte[] block = new byte[16];
            System.arraycopy(this.m_remote_counter_nonce, 0, block, 0, 8);
            block[8] = 0;
            System.arraycopy(seq, 0, block, 9, SEQ_LENGTH);
            block[12] = 0;
            block[13] = 0;
            block[14] = 0;
            block[15] = 1;
            return block;
        }
    }

    /**
     * Handshake progress; negotiate moves the server and client through these values along
     * separate paths.
     */
    private enum State {
        NOT_STARTED,
        READY,
        SERVER_NOT_STARTED,
        CLIENT_NOT_STARTED,
        SERVER_WAITING_CLIENT_TUPLE,
        CLIENT_WAITING_ACK,
        CLIENT_WAITING_SERVER_TUPLE;

        private State() {
        }
    }
}
