/*
 * Enumerates switchable features, each with a display name, a description and a release
 * Classification. Jackson writes each constant as a JSON object built from its getters rather than
 * as a bare name.
 */
package com.fennoza.server.configuration;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum Feature {

  recordingProfiles("Recording profiles", "Reusable recording profiles (4K-R800 only)", Classification.RELEASE),
  customPtz("Custom PTZ protocols", "User defined PTZ protocols (4K-R800 only)", Classification.RELEASE),
  imagesInAlerts("Image alerts", "Embedded images in alarm events (e.g. Faces from elevated temperature cameras)", Classification.NEXTGEN),
  /**
   * During Jackson deserialization an unrecognised name maps to unknown, as long as
   * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE is enabled; this constant's classification is
   * null.
   */
  @JsonEnumDefaultValue
  unknown("", "", null);
      
  public enum Classification {
    EXPERIMENTAL,
    NEXTGEN,
    RELEASE,
  }    
  
  private final String friendlyName;
  private final String description;
  private Classification classification;
  
  private Feature(String friendlyName, String description, Classification classification) {
    this.friendlyName = friendlyName;
    this.description = description;
    this.classification = classification;
  }
  
  /**
   * Exposes the constant's name as a getter so it appears in the object-shaped JSON.
   */
  public final String getName() {
    return name();
  }
  
  public final String getFriendlyName() {
    return friendlyName;
  }
  
  public final String getDescription() {
    return description;
  }
  
  public final Classification getClassification() {
    return classification;
  }
  
}
