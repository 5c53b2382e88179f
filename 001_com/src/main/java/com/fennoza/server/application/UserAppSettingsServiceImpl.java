/*
 * Stores each user's settings as one document in a config store, under a document id derived from
 * the tenant and user UUIDs. Reads fetch only the active document and copy its store version into
 * the settings. Creates save with no version, and updates save with the caller's version. The
 * store's conflict and not-found errors are mapped to service exceptions carrying a reason code,
 * and every call passes the same system token given at construction.
 */
package com.fennoza.server.application;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.configdb.model.DocumentConflictException;
import com.digitalbarriers.configdb.model.DocumentException;
import com.digitalbarriers.configdb.model.DocumentInfo;
import com.digitalbarriers.configdb.model.DocumentNotFoundException;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class UserAppSettingsServiceImpl
        implements UserAppSettingsService {

    private static final String SETTINGS_DOCUMENT_TYPE = "user_app_setting";
    private static final String ACTIVE_STATE = "ACTIVE";

    private final ConfigDbClient<UserAppSettings> configDbClient;
    private final String systemJwt;

    public UserAppSettingsServiceImpl(final ConfigDbClient<UserAppSettings> configDbClient, final String systemJwt) {
        this.configDbClient = configDbClient;
        this.systemJwt = systemJwt;
    }

    @Override
    public Optional<UserAppSettings> getSettings(final UUID tenantUuid, final UUID userUuid) {
        try {
            final DocumentInfo info = new DocumentInfo();

            info.setType(SETTINGS_DOCUMENT_TYPE);
            info.setState(ACTIVE_STATE);
            info.setDocumentId(getDocumentUuid(tenantUuid, userUuid).toString());

            // A not-found from this lookup becomes an empty Optional; any other document error is
            // wrapped without a reason code.
            final Document<UserAppSettings> document = configDbClient.findDocumentByState(info, systemJwt);
            final UserAppSettings settings = document.getDocumentContent();

            // Sets the version on the returned content object itself, so the caller holds the
            // store's current version for a later update.
            settings.setVersion(UUID.fromString(document.getVersion()));

            return Optional.of(settings);
        } catch (DocumentNotFoundException e) {
            return Optional.empty();
        } catch (DocumentException e) {
            throw new UserAppSettingsServiceException(e);
        }
    }

    @Override
    public UserAppSettings addSettings(final UserAppSettings settings, final UUID tenantUuid, final UUID userUuid) {
        // With no version on the document, a conflict from save is read as the record already
        // existing.
        final Document<UserAppSettings> document = buildDocument(tenantUuid, userUuid, settings, null); //create with version null.
        try {
            final ConfigDbClient.SaveResult result = configDbClient.save(document, systemJwt);

            // Returns a copy that shares the caller's map but carries the version the store
            // assigned, leaving the argument's version unchanged.
            return new UserAppSettings(settings, UUID.fromString(result.newVersion));
        } catch (DocumentConflictException e) {
            throw new UserAppSettingsServiceException(UserAppSettingsServiceException.SETTINGS_EXIST, e);
        } catch (DocumentException e) {
            throw new UserAppSettingsServiceException(e);
        }
    }

    @Override
    public UserAppSettings updateSettings(final UserAppSettings settings, final UUID tenantUuid, final UUID userUuid) {
        // The caller's version is sent with the save, and a conflict means it no longer matches
        // the stored one, so it is reported as an incorrect version.
        final Document<UserAppSettings> document = buildDocument(tenantUuid, userUuid, settings, settings.getVersion());

        try {
            final ConfigDbClient.SaveResult result = configDbClient.save(document, systemJwt);

            return new UserAppSettings(settings, UUID.fromString(result.newVersion));
        } catch (DocumentConflictException e) {
            throw new UserAppSettingsServiceException(UserAppSettingsServiceException.INCORRECT_VERSION, e);
        } catch (DocumentException e) {
            throw new UserAppSettingsServiceException(e);
        }
    }

    @Override
    public void deleteSettings(final UUID tenantUuid, final UUID userUuid) {
        // Unlike the lookup, the delete request names no state, only the type and id.
        final DocumentInfo info = new DocumentInfo();

        info.setType(SETTINGS_DOCUMENT_TYPE);
        info.setDocumentId(getDocumentUuid(tenantUuid, userUuid).toString());

        try {
            configDbClient.delete(info, systemJwt);
        } catch (DocumentNotFoundException e) {
            throw new UserAppSettingsServiceException(UserAppSettingsServiceException.SETTINGS_DONT_EXIST, e);
        } catch (DocumentException e) {
            throw new UserAppSettingsServiceException(e);
        }
    }

    public Document<UserAppSettings> buildDocument(final UUID tenantId, final UUID userId, final UserAppSettings settings, final UUID version) {
        final DocumentInfo info = new DocumentInfo();

        info.setType(SETTINGS_DOCUMENT_TYPE);
        info.setDocumentId(getDocumentUuid(tenantId, userId).toString());

        final Document<UserAppSettings> document = new Document<>();

        document.setDocumentInfo(info);
        document.setDocumentContent(settings);

        // A null version leaves the document's version unset, which is how addSettings asks for
        // creation.
        if (null != version) {
            document.setVersion(version.toString());
        }

        return document;
    }

    /**
     * Builds a name-based UUID from the tenant string followed by the user string, so the same
     * pair always maps to the same document id. Swapping tenant and user gives a different id.
     */
    public static UUID getDocumentUuid(final UUID tenantUuid, final UUID userUuid) {
        return UUID.nameUUIDFromBytes(ArrayUtils.addAll(tenantUuid.toString().getBytes(), userUuid.toString().getBytes()));
    }


}
