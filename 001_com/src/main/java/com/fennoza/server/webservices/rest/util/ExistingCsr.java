/*
 * A holder with public fields only; date is kept as text and err as an ErrorCode.
 */
package com.fennoza.server.webservices.rest.util;

/**
 * The CSR stored from the last manual request.
 */
public class ExistingCsr
{
    public String csr;
    public String domain;
    public String date;
    public ErrorCode err;
}
