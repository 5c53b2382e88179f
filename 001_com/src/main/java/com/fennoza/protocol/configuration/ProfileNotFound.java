package com.fennoza.protocol.configuration;

/**
 * This class is used to notify of a failure to find a profile.
 */
@SuppressWarnings("serial")
public class ProfileNotFound extends Exception {}
