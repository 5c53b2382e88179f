/*
 * Holds the fuller per-encoder view built on EncoderInfo: licence state, recording, location,
 * alarms, connection methods, channels and sleep settings. Each value is stored by a plain setter
 * and read back unchanged by its getter. Most fields are boxed types left null until set, so a
 * caller can tell an unset value from false or zero. currentViewers, invalidChannelLicenceCount
 * and connectionHistory are primitives and start at 0 or false instead. Only setLicenceDetails
 * derives anything, building the licence summary from a Licence.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.webservices.rest.model.EncoderSleepSettings;
import com.fennoza.server.webservices.rest.model.licence.LicenceInfo;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class ExtendedEncoderInfo extends EncoderInfo {
    /**
     * Either assigned directly by setLicence or rebuilt from a Licence's edition by
     * setLicenceDetails; whichever runs last wins.
     */
    private LicenceInfo licence;
    /**
     * Shared state: both setLicenceConflict overloads write it, and both isLicenceConflict and
     * getLicenceConflict read it.
     */
    private Boolean licenceConflict;
    private Boolean unsupportedLicenceExtensions;
    private Boolean recording;
    private String localWifi;
    private Boolean gpsEnabled;
    private Boolean staticLocation;
    private Integer configuredAlarms;
    private Boolean secureConnect;
    private Boolean serialPassthrough;
    private List<String> availableConfigurations;
    private String currentProfile;
    private Boolean rebootCapable;
    private Collection<VideoChannel> channels;
    /**
     * Primitive, so it reads 0 rather than null when never set.
     */
    private int currentViewers;
    private List<String> preferredServerTags;
    private String currentConnectionMethod;
    private List<String> connectionMethods;
    private EncoderSleepSettings sleepConfig;
    private Boolean alarmRecording;
    /**
     * Backs getServerTooOld and setServerTooOld, which override EncoderInfo's declarations.
     */
    private Boolean isServerTooOld;
    /**
     * Primitive, so it is false rather than null until set.
     */
    private boolean invalidChannelLicenceCount;
    private Boolean supportsAlarmArmingSchedules;
    private Boolean alarmsArmed;

    /**
     * Primitive, so getConnectionHistory returns false until setConnectionHistory runs.
     */
    private boolean connectionHistory;

    public ExtendedEncoderInfo() {
        super();
    }

    /**
     * Passes the security node and optional parent straight to EncoderInfo; every field declared
     * here stays unset.
     */
    public ExtendedEncoderInfo(RBACPrincipal securityNode, Optional<RBACPrincipal> parent) {
        super(securityNode, parent);
    }

    public void setLicence(LicenceInfo licence) {
        this.licence = licence;
    }

    /**
     * Replaces any licence set earlier with a new LicenceInfo holding only the edition from
     * details; a null details fails with a NullPointerException at getEdition.
     */
    public void setLicenceDetails(Licence details) {
        this.licence = new LicenceInfo(details.getEdition());
    }

    public LicenceInfo getLicence() {
        return licence;
    }

    /**
     * The compiler picks this overload for a primitive argument, and the value is autoboxed, so
     * the field is never null afterwards. A Boolean argument picks the overriding overload further
     * down, which can store null.
     */
    public void setLicenceConflict(boolean licenceConflict) {
        this.licenceConflict = licenceConflict;
    }

    @Override
    public Boolean isLicenceConflict() {
        return licenceConflict;
    }

    public void setRecording(Boolean recording) {
        this.recording = recording;
    }

    public Boolean isRecording() {
        return recording;
    }

    public Boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public Boolean isStaticLocation() {
        return staticLocation;
    }

    public void setStaticLocation(Boolean staticLocation) {
        this.staticLocation = staticLocation;
    }

    public String getLocalWifi() {
        return localWifi;
    }

    public void setLocalWifi(String localWifi) {
        this.localWifi = localWifi;
    }

    public Boolean getSerialPassthrough() {
        return serialPassthrough;
    }

    public void setSerialPassthrough(Boolean serialPassthrough) {
        this.serialPassthrough = serialPassthrough;
    }

    public Integer getConfiguredAlarms() {
        return configuredAlarms;
    }

    public void setConfiguredAlarms(Integer configuredAlarms) {
        this.configuredAlarms = configuredAlarms;
    }

    public Boolean getSecureConnect() {
        return secureConnect;
    }

    public void setSecureConnect(Boolean secureConnect) {
        this.secureConnect = secureConnect;
    }

    public List<String> getAvailableConfigurations() {
        return availableConfigurations;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getAvailableConfigurations.
     */
    public void setAvailableConfigurations(List<String> availableConfigurations) {
        this.availableConfigurations = availableConfigurations;
    }

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        this.currentProfile = currentProfile;
    }

    public Boolean getRebootCapable() {
        return rebootCapable;
    }

    public void setRebootCapable(Boolean rebootCapable) {
        this.rebootCapable = rebootCapable;
    }

    public Collection<VideoChannel> getChannels() {
        return channels;
    }

    /**
     * Stores the given collection by reference, as with the other list setters here.
     */
    public void setChannels(Collection<VideoChannel> channels) {
        this.channels = channels;
    }

    public int getCurrentViewers() {
        return currentViewers;
    }

    public void setCurrentViewers(int currentViewers) {
        this.currentViewers = currentViewers;
    }

    public Boolean getUnsupportedLicenceExtensions() {
        return unsupportedLicenceExtensions;
    }

    public void setUnsupportedLicenceExtensions(Boolean unsupportedLicenceExtensions) {
        this.unsupportedLicenceExtensions = unsupportedLicenceExtensions;
    }

    public Boolean getLicenceConflict() {
        return licenceConflict;
    }

    @Override
    public void setLicenceConflict(Boolean licenceConflict) {
        this.licenceConflict = licenceConflict;
    }

    public String getCurrentConnectionMethod() {
        return currentConnectionMethod;
    }

    public void setCurrentConnectionMethod(String currentConnectionMethod) {
        this.currentConnectionMethod = currentConnectionMethod;
    }

    public List<String> getConnectionMethods() {
        return connectionMethods;
    }

    public void setConnectionMethods(List<String> connectionMethods) {
        this.connectionMethods = connectionMethods;
    }

    public void setSleepConfig(EncoderSleepSettings sleepCfg) {
        this.sleepConfig = sleepCfg;
    }

    public EncoderSleepSettings getSleepConfig() {
        return sleepConfig;
    }

    public Boolean getAlarmRecording() {
        return alarmRecording;
    }

    public void setAlarmRecording(Boolean alarmRecording) {
        this.alarmRecording = alarmRecording;
    }

    @Override
    public Boolean getServerTooOld() {
        return isServerTooOld;
    }

    @Override
    public void setServerTooOld(Boolean isServerTooOld) {
        this.isServerTooOld = isServerTooOld;
    }

    public boolean isInvalidChannelLicenceCount() {
        return invalidChannelLicenceCount;
    }

    public void setInvalidChannelLicenceCount(boolean invalidChannelLicenceCount) {
        this.invalidChannelLicenceCount = invalidChannelLicenceCount;
    }

    public Boolean getSupportsAlarmArmingSchedules() {
        return supportsAlarmArmingSchedules;
    }

    public void setSupportsAlarmArmingSchedules(Boolean supportsAlarmArmingSchedules) {
        this.supportsAlarmArmingSchedules = supportsAlarmArmingSchedules;
    }

    public Boolean getAlarmsArmed() {
        return alarmsArmed;
    }

    public void setAlarmsArmed(Boolean alarmsArmed) {
        this.alarmsArmed = alarmsArmed;
    }

    public void setConnectionHistory(boolean b) {
        this.connectionHistory = b;
    }

    public boolean getConnectionHistory() {
        return connectionHistory;
    }

}
