/*
 * Unchecked exception whose message is the Reason constant's name, for example
 * "ENCODER_NOT_CONNECTED".
 */
package com.fennoza.server.cams.service;

public class EncoderAlarmsServiceException extends RuntimeException{

    public EncoderAlarmsServiceException(Reason reason) {
        super(reason.name());
    }

    public enum Reason {
        ENCODER_NOT_CONNECTED, UNKNOWN_CONFIGURATION, BAD_CONFIGURATION;
    }
}
