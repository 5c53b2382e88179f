/*
 * Contract for reading, creating, updating and deleting one settings record, with each call keyed
 * by a tenant UUID and a user UUID.
 */
package com.fennoza.server.application;

import java.util.Optional;
import java.util.UUID;

public interface UserAppSettingsService {

    Optional<UserAppSettings> getSettings(UUID tenantId, UUID userId);

    UserAppSettings addSettings(UserAppSettings settings, UUID tenantId, UUID userId);

    UserAppSettings updateSettings(UserAppSettings settings, UUID tenantId, UUID userId);

    void deleteSettings(UUID tenantId, UUID userId);

}
