/*
 * Holds one stream's settings as a JSON object for the REST model, mapped by Jackson. Each
 * getter's @JsonProperty gives the snake_case JSON name, and Jackson ties the matching setter to
 * the same property when reading. Null fields are left out when writing and unknown JSON
 * properties are ignored when reading. Every field is a boxed type or Object, so an absent value
 * stays null instead of becoming a primitive default. equals and hashCode compare all eleven
 * fields null-safely.
 */
package com.fennoza.protocol.webservices.rest.model.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamConfig
{
  /**
   * All fields start null; because of NON_NULL, each one is left out of the JSON output until it
   * is set.
   */
  private Integer index;
  private String profile;
  private Integer targetHeight;
  private Integer targetStep;
  private String codecMode;
  private Boolean bwSaver;
  private Integer bwShare;
  private String audioCodec;
  /**
   * Typed as Object, so it holds whatever Jackson binds from the JSON value (a number, string,
   * boolean, map or list), and equality defers to that object's own equals.
   */
  private Object audioCodecQuality;
  private Boolean audioEnabled;
  private Integer audioChannels;

  /**
   * JSON name index; the other getters map their camelCase fields to snake_case names the same
   * way, e.g. targetHeight to target_height.
   */
  @JsonProperty("index")
  public Integer getIndex() { return index; }

  public void setIndex(Integer index) { this.index = index; }

  @JsonProperty("profile")
  public String getProfile() { return profile; }

  public void setProfile(String profile) { this.profile = profile; }

  @JsonProperty("target_height")
  public Integer getTargetHeight()
  {
    return targetHeight;
  }

  public void setTargetHeight( Integer targetHeight)
  {
    this.targetHeight = targetHeight;
  }

  @JsonProperty("target_step")
  public Integer getTargetStep() { return targetStep; }

  public void setTargetStep(Integer targetStep) { this.targetStep = targetStep; }

  @JsonProperty("codec_mode")
  public String getCodecMode()
  {
    return codecMode;
  }

  public void setCodecMode( String codecMode)
  {
    this.codecMode = codecMode;
  }

  @JsonProperty("bw_saver")
  public Boolean getBwSaver() { return bwSaver; }

  public void setBwSaver( Boolean bwSaver)
  {
    this.bwSaver = bwSaver;
  }

  @JsonProperty("bw_share")
  public Integer getBwShare() { return bwShare; }

  public void setBwShare( Integer bwShare)
  {
    this.bwShare = bwShare;
  }

  @JsonProperty("audio_codec")
  public String getAudioCodec() { return audioCodec; }

  public void setAudioCodec( String audioCodec)
  {
    this.audioCodec = audioCodec;
  }

  @JsonProperty("audio_codec_quality")
  public Object getAudioCodecQuality() { return audioCodecQuality; }

  public void setAudioCodecQuality( Object audioCodecQuality)
  {
    this.audioCodecQuality = audioCodecQuality;
  }

  @JsonProperty("audio_enabled")
  public Boolean getAudioEnabled()
  {
    return audioEnabled;
  }

  public void setAudioEnabled(Boolean audioEnabled)
  {
    this.audioEnabled = audioEnabled;
  }

  @JsonProperty("audio_channels")
  public Integer getAudioChannels() { return audioChannels; }

  public void setAudioChannels( Integer audioChannels)
  {
    this.audioChannels = audioChannels;
  }

  /**
   * Requires exactly the same class, so an instance of a subclass is never equal to a plain
   * StreamConfig.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    StreamConfig that = (StreamConfig) o;

    // Each check treats two nulls as equal, and a null against a value as unequal.
    if (index != null ? !index.equals(that.index) : that.index != null)
    {
      return false;
    }
    if (profile != null ? !profile.equals(that.profile) : that.profile != null)
    {
      return false;
    }
    if (targetHeight != null ? !targetHeight.equals(that.targetHeight) : that.targetHeight != null)
    {
      return false;
    }
    if (targetStep != null ? !targetStep.equals(that.targetStep) : that.targetStep != null)
    {
      return false;
    }
    if (codecMode != null ? !codecMode.equals(that.codecMode) : that.codecMode != null)
    {
      return false;
    }
    if (bwSaver != null ? !bwSaver.equals(that.bwSaver) : that.bwSaver != null)
    {
      return false;
    }
    if (bwShare != null ? !bwShare.equals(that.bwShare) : that.bwShare != null)
    {
      return false;
    }
    if (audioCodec != null ? !audioCodec.equals(that.audioCodec) : that.audioCodec != null)
    {
      return false;
    }
    if (audioCodecQuality != null ? !audioCodecQuality.equals(that.audioCodecQuality) : that.audioCodecQuality != null)
    {
      return false;
    }
    if (audioEnabled != null ? !audioEnabled.equals(that.audioEnabled) : that.audioEnabled != null)
    {
      return false;
    }
    return audioChannels != null ? audioChannels.equals(that.audioChannels) : that.audioChannels == null;

  }

  @Override
  public int hashCode()
  {
    // Combines the same eleven fields with the multiplier 31, counting null as 0, so equal configs
    // always hash alike; a config with every field null hashes to 0, and large results simply wrap
    // in int arithmetic.
    int result = index != null ? index.hashCode() : 0;
    result = 31 * result + (profile != null ? profile.hashCode() : 0);
    result = 31 * result + (targetHeight != null ? targetHeight.hashCode() : 0);
    result = 31 * result + (targetStep != null ? targetStep.hashCode() : 0);
    result = 31 * result + (codecMode != null ? codecMode.hashCode() : 0);
    result = 31 * result + (bwSaver != null ? bwSaver.hashCode() : 0);
    result = 31 * result + (bwShare != null ? bwShare.hashCode() : 0);
    result = 31 * result + (audioCodec != null ? audioCodec.hashCode() : 0);
    result = 31 * result + (audioCodecQuality != null ? audioCodecQuality.hashCode() : 0);
    result = 31 * result + (audioEnabled != null ? audioEnabled.hashCode() : 0);
    result = 31 * result + (audioChannels != null ? audioChannels.hashCode() : 0);
    return result;
  }
}
