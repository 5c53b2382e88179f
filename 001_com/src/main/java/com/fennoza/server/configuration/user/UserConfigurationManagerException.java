/*
 * Checked exception thrown when setPrimaryEmail cannot save reordered addresses.
 */
package com.fennoza.server.configuration.user;

public class UserConfigurationManagerException extends Exception {

}
