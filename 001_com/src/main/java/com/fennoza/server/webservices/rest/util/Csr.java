/*
 * Public fields carry a CSR string, a private key string and an ErrorCode.
 */
package com.fennoza.server.webservices.rest.util;

public class Csr {
    
    public String csr;
    public String private_key;
    public ErrorCode err;

}
