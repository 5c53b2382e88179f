/*
 * Callback contract for updates to and deletions of a principal's named setting.
 */
package com.fennoza.server.data;

import java.util.UUID;

public interface PrincipalSettingsListener {

	public void settingsUpdated(UUID principal, String setting);

	public void settingsDeleted(UUID principal, String setting);
}
