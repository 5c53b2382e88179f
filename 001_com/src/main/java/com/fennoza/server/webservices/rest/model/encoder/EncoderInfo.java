/*
 * Encoder view of an RBAC principal, extended with status, licensing, firmware, crypto, stream and
 * update fields that callers fill through setters. The principal constructor rejects anything that
 * is not an encoder, while the no-argument constructor skips that check. Most fields are wrapper
 * types that stay null until set, so NON_NULL omits them; the primitive ones always carry a value.
 * getHoursSinceSeen is the only accessor that computes its result, which it does by reading the
 * online flag.
 */
package com.fennoza.server.webservices.rest.model.encoder;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.streams.EnhancedEVStream;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Optional;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EncoderInfo extends RBACPrincipalInfo {

  /**
   * Protected rather than private, so subclasses and classes in this package can write it without
   * the setter. It starts at 0.
   */
  protected int updateProgress;

  private String password;
  /**
   * Tri-state: null means not reported, which differs from false and also drives
   * getHoursSinceSeen.
   */
  private Boolean online;
  private Boolean licenceConflict;
  private Boolean unlicensed;
  private Boolean sleeping;
  private String model;
  private Boolean fipsCapable;
  private String firmwareVersion;
  private String firmwareName;
  private String firmwareBuild;
  private Boolean firmwareVersionAheadOfServer;
  private Boolean firmwareVersionBehindServer;
  private Boolean serverTooOld;
  private String minimumServerVersion;
  private String encryption;
  /**
   * Raw stored value. The getter returns 0 in its place whenever online is true.
   */
  private Long hoursSinceSeen;
  /**
   * Primitive, so it defaults to false and is never dropped as null.
   */
  private boolean newerFirmware;
  private String product;
  private boolean firmwareIsNoCrypto;
  private SimpleNodeInfo serverNode;
  private Boolean oldCrypto;
  /**
   * Holds EnhancedEVStream entries, a different type from the EVStream list in EncoderStreams.
   */
  private List<EnhancedEVStream> streams;
  private Integer maxStreams;
  private Boolean supportsStreamConfig;
  private Boolean supportsBandwidthConfig;
  private String updateError;
  private Long nextCheckinTime;

  public EncoderInfo() {
  }

  /**
   * The principal type must be Encoder, otherwise an IllegalArgumentException is thrown. The check
   * runs only after the parent constructor has already taken the principal and parent.
   */
  public EncoderInfo(RBACPrincipal principal, Optional<RBACPrincipal> parentOpt) {
    super(principal, parentOpt);

    if (!PrincipalType.Encoder.matchesType(principal)) {
      throw new IllegalArgumentException("Principal is not an encoder.");
    }
  }


  public String getPassword() {
    return this.password;
  }


  public void setPassword(String password) {
    this.password = password;
  }


  /**
   * Returns null when online was never set.
   */
  public Boolean isOnline() {
    return this.online;
  }


  public void setOnline(Boolean online) {
    this.online = online;
  }

  /**
   * Returns 0 until set, because the field is a primitive int.
   */
  public int getUpdateProgress() {
    return this.updateProgress;
  }

  public void setUpdateProgress(int updateProgress) {
    this.updateProgress = updateProgress;
  }

  /**
   * Stored as given. Nothing in this class clears it when the progress changes.
   */
  public void setUpdateError(String error) {
    this.updateError = error;
  }

  public String getUpdateError() {
    return this.updateError;
  }

  public Boolean isLicenceConflict() {
    return this.licenceConflict;
  }


  public void setLicenceConflict(Boolean licenceConflict) {
    this.licenceConflict = licenceConflict;
  }

  public Boolean getUnlicensed() {
    return unlicensed;
  }

  public void setUnlicensed(Boolean unlicensed) {
    this.unlicensed = unlicensed;
  }

  public Boolean getSleeping() {
    return sleeping;
  }

  public void setSleeping(Boolean sleeping) {
    this.sleeping = sleeping;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getEncryption() {
    return encryption;
  }

  public void setEncryption(String encryption) {
    this.encryption = encryption;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getHoursSinceSeen() {
    // The null check guards the unboxing. Example: online true with 12 stored gives 0; online
    // false or null with 12 stored gives 12, and with nothing stored gives null, which is then
    // omitted.
    if (online != null && online) {
      return 0L;
    }

    return hoursSinceSeen;
  }

  public void setHoursSinceSeen(Long hoursSinceSeen) {
    this.hoursSinceSeen = hoursSinceSeen;
  }

  public Boolean isFipsCapable() {
    return fipsCapable;
  }

  public void setFipsCapable(Boolean fipsCapable) {
    this.fipsCapable = fipsCapable;
  }

  public String getFirmwareVersion() {
    return this.firmwareVersion;
  }

  public String getFirmwareName() {
    return this.firmwareName;
  }

  public String getFirmwareBuild() {
    return this.firmwareBuild;
  }


  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public void setFirmwareName(String firmwareName) {
    this.firmwareName = firmwareName;
  }

  public void setFirmwareBuild(String firmwareBuild) {
    this.firmwareBuild = firmwareBuild;
  }

  public Boolean getFirmwareVersionAheadOfServer() {
    return firmwareVersionAheadOfServer;
  }

  public void setFirmwareVersionAheadOfServer(Boolean firmwareVersionAheadOfServer) {
    this.firmwareVersionAheadOfServer = firmwareVersionAheadOfServer;
  }

  public Boolean getFirmwareVersionBehindServer() {
    return firmwareVersionBehindServer;
  }

  public void setFirmwareVersionBehindServer(Boolean firmwareVersionBehindServer) {
    this.firmwareVersionBehindServer = firmwareVersionBehindServer;
  }

  public Boolean getServerTooOld() {
    return serverTooOld;
  }

  public void setServerTooOld(Boolean serverTooOld) {
    this.serverTooOld = serverTooOld;
  }

  public String getMinimumServerVersion() {
    return minimumServerVersion;
  }

  public void setMinimumServerVersion(String minimumServerVersion) {
    this.minimumServerVersion = minimumServerVersion;
  }

  public boolean isNewerFirmware() {
    return newerFirmware;
  }

  public void setNewerFirmware(boolean newerFirmware) {
    this.newerFirmware = newerFirmware;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public String getProduct() {
    return product;
  }

  public void setFirmwareIsNoCrypto(boolean firmwareIsNoCrypto) {
    this.firmwareIsNoCrypto = firmwareIsNoCrypto;
  }

  public boolean isFirmwareIsNoCrypto() {
    return firmwareIsNoCrypto;
  }

  public SimpleNodeInfo getServerNode() {
    return serverNode;
  }

  public void setServerNode(SimpleNodeInfo serverNode) {
    this.serverNode = serverNode;
  }

  public void setOldCrypto(Boolean oldCrypto) {
    this.oldCrypto = oldCrypto;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Boolean isOldCrypto() {
    return oldCrypto;
  }

  public List<EnhancedEVStream> getStreams() {
    return streams;
  }

  /**
   * Keeps the caller's list reference without copying it.
   */
  public void setStreams(List<EnhancedEVStream> streams) {
    this.streams = streams;
  }

  /**
   * A wrapper type, unlike maxStreams in EncoderStreams, so an unknown limit can stay null.
   */
  public Integer getMaxStreams() {
    return maxStreams;
  }

  public void setMaxStreams(Integer maxStreams) {
    this.maxStreams = maxStreams;
  }

  public Boolean getSupportsStreamConfig() {
    return supportsStreamConfig;
  }

  public void setSupportsStreamConfig(Boolean supportsStreamConfig) {
    this.supportsStreamConfig = supportsStreamConfig;
  }

  public Boolean getSupportsBandwidthConfig() {
    return supportsBandwidthConfig;
  }

  public void setSupportsBandwidthConfig(Boolean supportsBandwidthConfig) {
    this.supportsBandwidthConfig = supportsBandwidthConfig;
  }

  public void setNextCheckinTime(Long nextCheckinTime) {
    this.nextCheckinTime = nextCheckinTime;
  }

  public Long getNextCheckinTime() {
    return nextCheckinTime;
  }
}
