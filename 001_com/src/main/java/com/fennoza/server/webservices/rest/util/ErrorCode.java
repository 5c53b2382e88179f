/*
 * A closed set of codes that ExistingCsr.err can hold.
 */
package com.fennoza.server.webservices.rest.util;

/**
 * Error codes returned in the body of the manual SSL (CSR) requests.
 */
public enum ErrorCode
{
    ERROR_NO_DOMAIN,
    ERROR_SERVER_ERROR
}
