package com.fennoza.server.webservices.rest.service;

import com.fennoza.server.webservices.rest.model.FirmwareDescription;

import java.util.List;

/**
 * Example for newerFirmware: with current 1.1.9, candidate 1.2.0-rc.1 counts as newer only when
 * includePrereleases is true. Under semantic versioning, 1.2.0 ranks above 1.2.0-rc.1.
 */
public interface FirmwareService {

    /**
     * Filters by channel rather than by a prerelease flag, unlike getNewerFirmwareList.
     */
    List<FirmwareDescription> buildAvailableFirmwaresList(String encoderType, String currentFirmwareVersion, String channel);

    /**
     * Checks whether candidateFirmwareVersion is newer than currentFirmwareVersion according
     * to semantic versioning rules. The includePrereleases flag indicates whether prerelease versions should be considered.
     *
     * @param currentFirmwareVersion firmware version of the current installed version
     * @param candidateFirmwareVersion candidate firmware version
     * @param includePrereleases flag indicating whether prerelease versions are taken into account.
     * @return whether candidateFirmwareVersion is newer according to semantic versioning
     */
    boolean newerFirmware(String currentFirmwareVersion, String candidateFirmwareVersion, boolean includePrereleases);

    /**
     * Lists the available firmware versions that are newer than the current one.
     *
     * @param encoderType encoder type for which to return newer available firmware versions
     * @param currentFirmwareVersion firmware version of the current installed version
     * @param includePrereleases flag indicating whether prerelease versions are taken into account.
     * @return a list of available newer versions ordered from latest to oldest
     */
    List<FirmwareDescription> getNewerFirmwareList(String encoderType, String currentFirmwareVersion, boolean includePrereleases);

}
