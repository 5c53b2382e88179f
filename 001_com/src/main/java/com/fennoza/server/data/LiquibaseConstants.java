package com.fennoza.server.data;

import java.io.File;

/**
 * This class contains relative file system paths to the top level Liquibase
 * change log files.
 */
public class LiquibaseConstants {
	/**
	 * Name of the 'master' XML file that uses 'include' elements to read the individual changelogs.
	 */
	public static final String MASTER_FILE = "db.changelog-master.xml";
	/**
	 * Relative path within the jar where the Authentication DB liquibase artifacts are located
	 */
	public static final String AUTH_CHANGE_LOG_DIR = "evauth_changelog";
	/**
	 * Full path to the 'master' XML file for the Authentication DB
	 */
	public static final String AUTH_MASTER_PATH = AUTH_CHANGE_LOG_DIR + File.separator + MASTER_FILE;
	/**
	 * Relative path within the jar where the Application DB liquibase artifacts are located
	 */
	public static final String APP_CHANGE_LOG_DIR = "evapp_changelog";
	/**
	 * Full path to the 'master' XML file for the Application DB
	 */
	public static final String APP_MASTER_PATH = APP_CHANGE_LOG_DIR + File.separator + MASTER_FILE;
	/**
	 * Relative path within the jar where the RBAC DB liquibase artifacts are located
	 */
	public static final String RBAC_CHANGE_LOG_DIR = "rbac_changelog";
	/**
	 * Full path to the 'master' XML file for the RBAC DB
	 */
	public static final String RBAC_MASTER_PATH = RBAC_CHANGE_LOG_DIR + File.separator + MASTER_FILE;
	/**
	 * Relative path within the jar where the Metrics DB liquibase artifacts are located
	 */
	public static final String METRICS_CHANGE_LOG_DIR = "metrics_changelog";
	/**
	 * Full path to the 'master' XML file for the Metrics DB
	 */
	public static final String METRICS_MASTER_PATH = METRICS_CHANGE_LOG_DIR + File.separator + MASTER_FILE;
}
