/*
 * Flattened view that joins the five stored fields of a ScramPassword with a password id string, a
 * description and the last LoginMetaData. It can be built empty and filled by setters, built from
 * all eight values, or built from an existing ScramPassword plus the three extra values. equals
 * and hashCode cover all eight fields, so instances work as set members or map keys as long as
 * none is modified.
 */
package com.fennoza.server.data.model.beans;

import com.fennoza.server.data.model.bean.ScramPassword;
import com.fennoza.server.logging.model.beans.LoginMetaData;

import java.util.Objects;
import java.util.UUID;

public class AppSpecificPasswordDetails {
    private UUID id;
    private String serverKey;
    private String clientKey;
    private String salt;
    private int iterations;
    private String passwordId;
    private String description;
    private LoginMetaData lastLogin;

    /**
     * Leaves the object fields null and iterations at 0, to be filled through the setters.
     */
    public AppSpecificPasswordDetails() {
    }

    /**
     * Stores the eight values as given, in the order the fields are declared.
     */
    public AppSpecificPasswordDetails(UUID id, String serverKey, String clientKey, String salt, int iterations, String passwordId, String description, LoginMetaData lastLogin) {
        this.id = id;
        this.serverKey = serverKey;
        this.clientKey = clientKey;
        this.salt = salt;
        this.iterations = iterations;
        this.passwordId = passwordId;
        this.description = description;
        this.lastLogin = lastLogin;
    }

    /**
     * Copies the five key fields out of the ScramPassword at construction time, so later setter
     * calls on either object do not reach the other. A null scramPassword throws
     * NullPointerException on the first getter call.
     */
    public AppSpecificPasswordDetails(ScramPassword scramPassword, String passwordId, String description, LoginMetaData lastLogin) {
        this.id = scramPassword.getId();
        this.serverKey = scramPassword.getServerKey();
        this.clientKey = scramPassword.getClientKey();
        this.salt = scramPassword.getSalt();
        this.iterations = scramPassword.getIterations();
        this.passwordId = passwordId;
        this.description = description;
        this.lastLogin = lastLogin;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public String getPasswordId() {
        return passwordId;
    }

    public void setPasswordId(String passwordId) {
        this.passwordId = passwordId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LoginMetaData getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(LoginMetaData lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Checks for an exact class match via getClass, then the int iterations, then the seven object
     * fields null-safely. lastLogin is compared through LoginMetaData's own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AppSpecificPasswordDetails otherObj = (AppSpecificPasswordDetails) obj;
        return iterations == otherObj.iterations &&
                Objects.equals(id, otherObj.id) &&
                Objects.equals(serverKey, otherObj.serverKey) &&
                Objects.equals(clientKey, otherObj.clientKey) &&
                Objects.equals(salt, otherObj.salt) &&
                Objects.equals(passwordId, otherObj.passwordId) &&
                Objects.equals(description, otherObj.description) &&
                Objects.equals(lastLogin, otherObj.lastLogin);
    }

    /**
     * Applies Objects.hash over the same eight fields, so equal objects get equal hashes.
     * iterations is boxed for the call.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, serverKey, clientKey, salt, iterations, passwordId, description, lastLogin);
    }
}
