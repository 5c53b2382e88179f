/*
 * A JAXB-bound bean for a file_signature root element holding the signature bytes, the algorithm
 * name and a key id. The key id maps to a key_id element; the other properties take their element
 * names from the property names, and JAXB writes the byte array as base64.
 */
package com.fennoza.utils.firmware;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file_signature")
public class InfoXMLSignature {
    private byte[] signature;
    private String algorithm;
    private String keyId;

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    @SuppressWarnings("unused")
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    @SuppressWarnings("WeakerAccess")
    @XmlElement(name = "key_id")
    public String getKeyId() {
        return keyId;
    }
}
