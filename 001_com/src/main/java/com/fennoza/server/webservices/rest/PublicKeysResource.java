/*
 * Exposes the server's public key list as JSON on GET, handing all work to a PublicKeysDelegate
 * built per request from the injected key and settings DAOs.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.webservices.rest.model.KeyInfo;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.process.internal.RequestScoped;

@RequestScoped
public class PublicKeysResource {
    PublicKeysDelegate  publicKeysDelegate;

    public PublicKeysResource(@Context EncryptionKeysDAO encryptionKeysDAO, @Context ServerSettingDAO serverSettingDAO) {
        this.publicKeysDelegate = new PublicKeysDelegate(encryptionKeysDAO, serverSettingDAO);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<KeyInfo> getPublicKeys() {
        // Failures are logged inside the delegate, so this endpoint returns an empty list, or a
        // list with null entries, rather than an error status.
        return publicKeysDelegate.getPublicKeys();
    }
}
