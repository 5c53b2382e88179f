package com.fennoza.server.webservices.rest.model.archive;

/**
 * Capability record for one archive model, with public fields written as they are. The string
 * fields start as "", but the constructor stores whatever it is given, null included.
 */
public class ArchiveInfo {
  /**
   * The ID of the archive. Should be unique per type, e.g. MDVS-12.
   */
  public String id = "";
  /**
   * Ex. MDVS916IPV5.
   */
  public String model = "";
  /**
   * Ex. Adtec.
   */
  public String manufacturer = "";
  /**
   * The number of video inputs supported.
   */
  public int numInputs;
  /**
   * Describes how EVS Server interfaces with an archive. Ex. RS-232 or LAN Integration.
   */
  public String interfaces = "";
  /**
   * A comma-delimited list of extra PTZ protocols supported by the archive. Ex. DF3Z as supported by ADTEC.
   */
  public String extraPTZProtocols = "";
  /**
   * The minimum firmware version necessary for proper EVS Server integration.
   */
  public String minFirmwareVersion = "";
  /**
   * Denotes whether full functionality is available, or just passive record.
   */
  public boolean isIntegrated;
  /**
   * Denotes whether the archive record status can be controlled.
   */
  public boolean canToggleRecord;
  /**
   * Denotes whether the archive clock can be synced with the server clock.
   */
  public boolean canSyncClock;
  /**
   * Denotes whether the LAN Integration protocol is supported and enhanced programmable features are available.
   */
  public boolean hasEnhancedLanIntegration;
  /**
   * Denotes whether configured credentials can be use to access the archive GUI and menus.
   */
  public boolean canLogin;
  /**
   * True if an archive configured to support playlist channel alarm pass-through can use playback channel alarms,
   * false if an archive cannot support alarm pass-through.
   */
  public boolean hasPassThruAlarms;
  /**
   * Denotes whether the ArchiveView interface can control the view of all inputs.
   */
  public boolean canViewAllInputs;
  /**
   * Denotes whether the archive can be rebooted.
   */
  public boolean canRebootDVR;
  /**
   * Denotes whether connectivity to a LAN port is required.
   */
  public boolean requiresLANPort;

  /**
   * Argument order differs from field order: manufacturer comes before model, and canViewAll sets
   * canViewAllInputs. A call that swaps two strings or two booleans still compiles, so check each
   * position.
   */
  public ArchiveInfo(
      String id, String manufacturer, String model, int numInputs, String interfaces, String extraPTZProtocols,
      String minFirmwareVersion, boolean isIntegrated, boolean canToggleRecord, boolean canSyncClock, boolean hasEnhancedLanIntegration,
      boolean canLogin, boolean hasPassThruAlarms, boolean canViewAll, boolean canRebootDVR, boolean requiresLANPort) {
    this.id = id;
    this.manufacturer = manufacturer;
    this.model = model;
    this.numInputs = numInputs;
    this.interfaces = interfaces;
    this.extraPTZProtocols = extraPTZProtocols;
    this.minFirmwareVersion = minFirmwareVersion;
    this.isIntegrated = isIntegrated;
    this.canToggleRecord = canToggleRecord;
    this.canSyncClock = canSyncClock;
    this.hasEnhancedLanIntegration = hasEnhancedLanIntegration;
    this.canLogin = canLogin;
    this.hasPassThruAlarms = hasPassThruAlarms;
    this.canViewAllInputs = canViewAll;
    this.canRebootDVR = canRebootDVR;
    this.requiresLANPort = requiresLANPort;
  }
}
