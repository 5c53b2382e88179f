/*
 * Static alias that forwards to LicenceCheck.isHostAuthorized, so both always give the same
 * answer.
 */
package unnamed;

/**
 * The UDP mux's name for LicenceCheck.
 */
public final class HostIdAuthorizer {

	private HostIdAuthorizer() {
	}

	public static boolean isAuthorized(String customHostId) {
		return LicenceCheck.isHostAuthorized(customHostId);
	}
}
