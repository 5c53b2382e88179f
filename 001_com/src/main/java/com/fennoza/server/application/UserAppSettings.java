/*
 * Holds one user's settings as an untyped map with a UUID version. The service copies or replaces
 * the version when settings are read from or saved to the document store, while the map reference
 * itself is shared between copies.
 */
package com.fennoza.server.application;

import java.util.Map;
import java.util.UUID;

public class UserAppSettings {

    private Map<?, ?> data;
    private UUID version;

    public UserAppSettings() {
    }

    public UserAppSettings(final Map<?, ?> data) {
        this.data = data;
    }

    public UserAppSettings(final Map<?, ?> data, final UUID version) {
        this.data = data;
        this.version = version;
    }

    public UserAppSettings(final Map<?, ?> data, final UUID documentVersion, final UUID version) {
        this.data = data;
        this.version = documentVersion;
    }

    public UserAppSettings(final UserAppSettings user) {
        data = user.data;
        version = user.version;
    }

    /**
     * Shares the same map as the source but takes the given version instead of the source's.
     */
    public UserAppSettings(final UserAppSettings user, final UUID version) {
        data = user.data;
        this.version = version;
    }

    public void setData(final Map<?, ?> data) {
        this.data = data;
    }

    public Map<?, ?> getData() {
        return data;
    }

    public UUID getVersion() {
        return version;
    }

    public void setVersion(final UUID version) {
        this.version = version;
    }


}
