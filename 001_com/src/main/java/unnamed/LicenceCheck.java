/*
 * Host id check that passes only ids that are null or blank.
 */
package unnamed;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the custom host id a client sends in its hello. A client that sends none has nothing to
 * check. A custom host id can only be verified by the RLM licence server, which is not available
 * here, so any client that sends one is refused.
 */
public final class LicenceCheck {

	private LicenceCheck() {
	}

	public static boolean isHostAuthorized(String customHostId) {
		// isBlank is true for null and for whitespace-only text, so any id with a visible
		// character, such as "abc123", gives false.
		return StringUtils.isBlank(customHostId);
	}
}
