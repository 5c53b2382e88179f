package com.fennoza.server.webservices.rest.model.archive;

/**
 * Mutable per-encoder archive settings. Until set, baudRate is 57600, recordEnabled is true, the
 * other flags are false and the strings are "".
 */
public class EncoderArchiveSettingsInfo {
  /**
   * Ex. Adtec.
   */
  public String manufacturer = "";
  /**
   * Ex. MDVS916IPV5.
   */
  public String model = "";
  /**
   * The unique serial number of the archive.
   */
  public String serial = "";
  /**
   * The source encoder's configured RS-232 baud rate to communicate with the archive.
   */
  public int baudRate = 57600;
  /**
   * The IP address of the archive.
   */
  public String ipAddress = "";
  /**
   * The encoder configured credentials username to access the record archive.
   */
  public String username = "";
  /**
   * The encoder configured credentials password to access the record  archive.
   */
  public String password = "";
  /**
   * Denotes whether recording is enabled for the source encoder on the archive.
   */
  public boolean recordEnabled = true;
  /**
   * Denotes whether remote playback is enabled for the source encoder on the archive.
   */
  public boolean remotePlaybackEnabled;
  /**
   * Denotes whether clock sync is enabled for the source encoder on the archive.
   */
  public boolean syncClockEnabled;
  /**
   * Denotes whether the enhanced LAN integration protocol is enabled for the source encoder on the archive.
   */
  public boolean enhancedLanIntegrationEnabled;
  /**
   * Denotes whether archive alarms should be processed by EVS systems.
   */
  public boolean processAlarmsEnabled;
}
