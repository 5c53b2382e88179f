/*
 * Carries a repository failure together with an optional HTTP status type, which callers read
 * through getStatus.
 */
package com.fennoza.server.configuration.encoder.central;

import java.util.Optional;

import javax.ws.rs.core.Response;

public class EncoderConfigurationRepoException extends Exception {
    Response.StatusType status;

    public EncoderConfigurationRepoException(String message) {
        super(message);
    }

    public EncoderConfigurationRepoException(String message, Response.StatusType status) {
        super(message);
        this.status = status;
    }

    public EncoderConfigurationRepoException(Throwable cause) {
        super(cause);
    }

    public EncoderConfigurationRepoException(Throwable cause, Response.StatusType status) {
        super(cause);
        this.status = status;
    }

    /**
     * Empty when the message-only or cause-only constructor was used.
     */
    public Optional<Response.StatusType> getStatus() {
        return Optional.ofNullable(status);
    }
}
