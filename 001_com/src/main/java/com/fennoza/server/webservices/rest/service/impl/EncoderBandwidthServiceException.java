/*
 * Unchecked exception for encoder bandwidth service errors, built either from a cause or from a
 * message.
 */
package com.fennoza.server.webservices.rest.service.impl;

/**
 * Generic Exception for EncoderBandwidthService errors.
 */
public class EncoderBandwidthServiceException extends RuntimeException {
    public EncoderBandwidthServiceException(Throwable cause) {
        super(cause);
    }

    public EncoderBandwidthServiceException(String message) {
        super(message);
    }
}
