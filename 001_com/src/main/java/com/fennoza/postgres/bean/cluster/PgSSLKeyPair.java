/*
 * Plain holder of four PEM strings: the server's private and public key, its certificate and the
 * CA certificate. Nothing here parses or checks them, and each stays null until set.
 */
package com.fennoza.postgres.bean.cluster;

/**
 * PEM texts of the server key, its certificate and the CA certificate a cluster uses for SSL.
 */
public class PgSSLKeyPair {

    /**
     * Held as plain text, so anything that serialises or logs this bean carries the key as is.
     */
    private String privateKey;
    private String publicKey;
    private String certificate;
    private String caCertifcate;

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getCaCertifcate() {
        return caCertifcate;
    }

    public void setCaCertifcate(String caCertifcate) {
        this.caCertifcate = caCertifcate;
    }
}
