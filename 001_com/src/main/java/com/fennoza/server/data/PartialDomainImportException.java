package com.fennoza.server.data;

/**
 * Indicates that an exception occurred part way through a domain import.
 */
public class PartialDomainImportException extends Exception {
}
