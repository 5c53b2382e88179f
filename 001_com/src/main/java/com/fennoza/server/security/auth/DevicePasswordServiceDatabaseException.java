/*
 * Database-specific failure of the device password service, and it is caught wherever the parent
 * exception is caught.
 */
package com.fennoza.server.security.auth;

public class DevicePasswordServiceDatabaseException extends DevicePasswordServiceException {

	public DevicePasswordServiceDatabaseException() {
		super();
	}

	public DevicePasswordServiceDatabaseException(Exception e) {
		super(e);
	}

}
