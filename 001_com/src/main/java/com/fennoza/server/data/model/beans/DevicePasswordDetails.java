/*
 * An immutable record of a device password: every field is final, is set once by a constructor and
 * is exposed only through getters. The second constructor copies the credential fields out of a
 * ScramPassword and delegates to the first, so both paths fill the same nine fields in the same
 * order.
 */
package com.fennoza.server.data.model.beans;

import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.logging.model.beans.LoginMetaData;

import java.util.UUID;

/**
 * A device password as stored: the SCRAM credential fields of a ScramPassword, the password id,
 * the device (host) it belongs to, a description and the last login metadata.
 */
public class DevicePasswordDetails {
    private final UUID id;
    private final String serverKey;
    private final String clientKey;
    private final String salt;
    private final int iterations;
    /**
     * passwordId and hostId are plain strings kept apart from id, which holds the SCRAM
     * credential's UUID taken from the ScramPassword.
     */
    private final String passwordId;
    private final String hostId;
    private final String description;
    private final LoginMetaData lastLogin;

    public DevicePasswordDetails(UUID id, String serverKey, String clientKey, String salt, int iterations, String passwordId, String hostId, String description, LoginMetaData lastLogin) {
        this.id = id;
        this.serverKey = serverKey;
        this.clientKey = clientKey;
        this.salt = salt;
        this.iterations = iterations;
        this.passwordId = passwordId;
        this.hostId = hostId;
        this.description = description;
        this.lastLogin = lastLogin;
    }

    /**
     * Reads id, server key, client key, salt and iterations from scramPassword once, at
     * construction. Because these values are immutable or primitive, later changes to that object
     * do not reach this one. A null scramPassword throws NullPointerException before any field is
     * set.
     */
    public DevicePasswordDetails(ScramPassword scramPassword, String passwordId, String hostId, String description, LoginMetaData lastLogin) {
        this(scramPassword.getId(), scramPassword.getServerKey(), scramPassword.getClientKey(), scramPassword.getSalt(),
                scramPassword.getIterations(), passwordId, hostId, description, lastLogin);
    }

    public UUID getId() {
        return id;
    }

    public String getServerKey() {
        return serverKey;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getSalt() {
        return salt;
    }

    public int getIterations() {
        return iterations;
    }

    public String getPasswordId() {
        return passwordId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getDescription() {
        return description;
    }

    public LoginMetaData getLastLogin() {
        return lastLogin;
    }
}
