/*
 * Holds one named connection profile: network limits, bandwidth settings, video geometry and audio
 * options. Integers use -200 to mean "not set", strings use null, and yes/no settings are stored
 * as int 1 or 0 so they can be unset too. A profile can be built from arguments, read from a
 * SettingsCache, parsed from an XML node or copied, and it is written back through addToCache or
 * createXML under the same setting names. The integrate, merge and difference methods depend on
 * these unset markers to combine profiles or extract the changes between them.
 */
package com.fennoza.protocol.configuration;

import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.data.Data;
import com.fennoza.utils.configuration.BadCacheNodeException;
import com.fennoza.utils.configuration.CacheInvalidException;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.configuration.SettingsCache;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This class preserves information about the connection.*/
public class ConnectionProfile implements Comparable, Data, Serializable {

  /**
   * Leaves every integer at -200 and every string at null, so the new profile counts as entirely
   * unset; clone and difference start from this blank state and fill it in.
   */
  public ConnectionProfile() {}

  /**
   * Each boolean parameter is stored as 1 for true or 0 for false, so a profile built here never
   * holds -200 in those fields; dims has no parameter and is the one value this constructor leaves
   * unset.
   */
  public ConnectionProfile(
      String name,
      int timeout,
      int bw_modifier,
      int max_latency,
      int optimal_pkt_size,
      int max_pkt_delay,
      int max_rtt,
      boolean prefer_tcp,
      int keep_alive_interval,
      int max_bw,
      int min_bw,
      int channel_bw,
      int bandwidth_ramp,
      boolean bandwidth_saver,
      boolean dual_capable,
      int height,
      int width,
      String field,
      int step,
      boolean up_sample,
      boolean audio,
      String codec,
      String mode,
      int audio_channels) {
    this.name = name;
    this.timeout = timeout;
    this.bw_modifier = bw_modifier;
    this.max_latency = max_latency;
    this.optimal_pkt_size = optimal_pkt_size;
    this.max_pkt_delay = max_pkt_delay;
    this.max_rtt = max_rtt;
    // Booleans become ints so that a third state, -200, can mark the value as absent when profiles
    // are combined.
    this.prefer_tcp = prefer_tcp ? 1 : 0;
    this.keep_alive_interval = keep_alive_interval;
    this.max_bandwidth = max_bw;
    this.min_bandwidth = min_bw;
    this.channel_bandwidth = channel_bw;
    this.bandwidth_ramp = bandwidth_ramp;
    this.bandwidth_saver = bandwidth_saver ? 1 : 0;
    this.dual_stream_capable = dual_capable ? 1 : 0;
    // Sets dims to the unset marker, so a later merge can fill it from another profile and
    // integrate from this profile leaves the target's dims alone.
    this.dims = -200;
    this.height = height;
    this.width = width;
    this.field = field;
    this.frame_step = step;
    this.vert_up_sample = up_sample ? 1 : 0;
    this.use_audio = audio ? 1 : 0;
    this.audio_codec = codec;
    this.audio_codec_mode = mode;
    this.audio_channels = audio_channels;
  }

  /** This version of the constructor loads the profile from a cache.*/
  public ConnectionProfile(String name, SettingsCache cache)
      throws NumberFormatException, CacheInvalidException, BadCacheNodeException,
          ProfileNotFound {
    // Every setting is addressed as a child node under this root, which is built from the profile
    // name and the "profile" tag; addToCache builds the same root, so values written there are
    // read back here under the same names.
    SettingNode root = new SettingNode(null, name, "profile");
    this.name =
        cache.getSettingValue(new SettingNode(root, null, "name"));
    // The name is read first, and a null name stops loading with ProfileNotFound before any other
    // setting is read or parsed.
    if (this.name == null) {
      throw new ProfileNotFound();
    }
    // If the cache returns null or non-numeric text for an integer setting, Integer.parseInt
    // throws NumberFormatException, which this constructor passes on to its caller; fields
    // assigned before the failure are lost with the half-built object.
    this.timeout =
        Integer.parseInt(
            cache.getSettingValue(new SettingNode(root, null, "timeout")));
    this.bw_modifier =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "bw_modifier")));
    this.max_latency =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "max_latency")));
    this.optimal_pkt_size =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "optimal_pkt_size")));
    this.max_pkt_delay =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "max_pkt_delay")));
    // The max_rtt field is stored in the cache under the shorter key "rtt", matching addToCache,
    // parseXML and createXML.
    this.max_rtt =
        Integer.parseInt(
            cache.getSettingValue(new SettingNode(root, null, "rtt")));
    // Boolean.parseBoolean is true only for "true" in any letter case; any other text, or null,
    // yields false and so 0, never the unset marker. addToCache writes exactly "true" or "false"
    // for these fields.
    this.prefer_tcp =
        Boolean.parseBoolean(
                cache.getSettingValue(
                    new SettingNode(root, null, "prefer_tcp")))
            ? 1
            : 0;
    this.keep_alive_interval =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "keep_alive_interval")));
    this.max_bandwidth =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "max_bandwidth")));
    this.min_bandwidth =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "min_bandwidth")));
    this.channel_bandwidth =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "channel_bandwidth")));
    this.bandwidth_ramp =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "bandwidth_ramp")));
    this.bandwidth_saver =
        Boolean.parseBoolean(
                cache.getSettingValue(
                    new SettingNode(root, null, "bandwidth_saver")))
            ? 1
            : 0;
    this.dual_stream_capable =
        Boolean.parseBoolean(
                cache.getSettingValue(
                    new SettingNode(root, null, "dual_stream_capable")))
            ? 1
            : 0;
    // Unlike the argument constructor, dims here comes from the cache and is required to be
    // numeric.
    this.dims =
        Integer.parseInt(
            cache.getSettingValue(new SettingNode(root, null, "dims")));
    this.height =
        Integer.parseInt(
            cache.getSettingValue(new SettingNode(root, null, "height")));
    this.width =
        Integer.parseInt(
            cache.getSettingValue(new SettingNode(root, null, "width")));
    // String settings are taken as returned by the cache without parsing, so they may be null if
    // the cache has no value.
    this.field =
        cache.getSettingValue(new SettingNode(root, null, "field"));
    this.frame_step =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "frame_step")));
    this.vert_up_sample =
        Boolean.parseBoolean(
                cache.getSettingValue(
                    new SettingNode(root, null, "vertical_up_sample")))
            ? 1
            : 0;
    this.use_audio =
        Boolean.parseBoolean(
                cache.getSettingValue(
                    new SettingNode(root, null, "use_audio")))
            ? 1
            : 0;
    this.audio_codec =
        cache.getSettingValue(
            new SettingNode(root, null, "audio_codec"));
    this.audio_codec_mode =
        cache.getSettingValue(
            new SettingNode(root, null, "audio_codec_mode"));
    this.audio_channels =
        Integer.parseInt(
            cache.getSettingValue(
                new SettingNode(root, null, "audio_channels")));
  }

  /** Creates a copy of an already existing connection profile.*/
  public ConnectionProfile(ConnectionProfile cp) {
    // Copies field by field; the strings are shared, which is harmless because Java strings are
    // immutable. Gives the same result as clone.
    this.name = cp.name;
    this.timeout = cp.timeout;
    this.bw_modifier = cp.bw_modifier;
    this.max_latency = cp.max_latency;
    this.optimal_pkt_size = cp.optimal_pkt_size;
    this.max_pkt_delay = cp.max_pkt_delay;
    this.max_rtt = cp.max_rtt;
    this.prefer_tcp = cp.prefer_tcp;
    this.keep_alive_interval = cp.keep_alive_interval;
    this.max_bandwidth = cp.max_bandwidth;
    this.min_bandwidth = cp.min_bandwidth;
    this.channel_bandwidth = cp.channel_bandwidth;
    this.bandwidth_ramp = cp.bandwidth_ramp;
    this.bandwidth_saver = cp.bandwidth_saver;
    this.dual_stream_capable = cp.dual_stream_capable;
    this.dims = cp.dims;
    this.height = cp.height;
    this.width = cp.width;
    this.field = cp.field;
    this.frame_step = cp.frame_step;
    this.vert_up_sample = cp.vert_up_sample;
    this.use_audio = cp.use_audio;
    this.audio_codec = cp.audio_codec;
    this.audio_codec_mode = cp.audio_codec_mode;
    this.audio_channels = cp.audio_channels;
  }

  /** Gets the name of the profile.*/
  public String getName() {
    return this.name;
  }
  /** Gets the timeout value of the profile.*/
  public int getTimeout() {
    return this.timeout;
  }
  /** Gets the bandwidth modifier stored in the profile.*/
  public int getBandwidthModifier() {
    return this.bw_modifier;
  }
  /** Gets the maximum bandwidth stored in the profile.*/
  public int getMaxBandwidth() {
    return this.max_bandwidth;
  }
  /** Gets the minimum bandwidth stored in the profile.*/
  public int getMinBandwidth() {
    return this.min_bandwidth;
  }
  /** Gets the channel bandwidth stored in the profile.*/
  public int getChannelBandwidth() {
    return this.channel_bandwidth;
  }
  /** Gets the bandwidth ramp stored in the profile.*/
  public int getBandwidthRamp() {
    return this.bandwidth_ramp;
  }
  /** Returns true when the bandwidth saver is switched on.*/
  public boolean getBandwidthSaver() {
    // Only 1 counts as on; both 0 and the unset marker -200 return false.
    return this.bandwidth_saver == 1;
  }
  /** Returns the dual stream capable value of the profile.*/
  public int isDualStreamCapable() {
    // Returns the raw stored int, so callers can receive 1, 0 or -200 for unset.
    return this.dual_stream_capable;
  }
  /** Gets max latency for the profile.*/
  public int getMaxLatency() {
    return this.max_latency;
  }
  /** Gets max packet delay for the profile.*/
  public int getMaxPktDelay() {
    return this.max_pkt_delay;
  }
  /** Gets max rtt for the profile.*/
  public int getMaxRTT() {
    return this.max_rtt;
  }
  /** Gets optimal packet size for the profile.*/
  public int getOptimalPktSize() {
    return this.optimal_pkt_size;
  }
  /** Returns the prefer TCP value of the profile.*/
  public int isPreferTcp() {
    // Raw int as well: 1, 0 or -200.
    return this.prefer_tcp;
  }
  /** Returns the keep alive interval as specified by the profile.*/
  public int getKeepAliveInterval() {
    return this.keep_alive_interval;
  }
  /** Returns the dims value of the profile.*/
  public int getDims() {
    // May return -200 when the profile came from the argument constructor, which never sets dims.
    return this.dims;
  }
  /** Returns the height specified in the profile.*/
  public int getHeight() {
    return this.height;
  }
  /** Returns the width specified in the profile.*/
  public int getWidth() {
    return this.width;
  }
  /** Returns the name of the field specified in the profile.*/
  public String getField() {
    return this.field;
  }
  /** Returns the frame step specified in the profile.*/
  public int getFrameStep() {
    return this.frame_step;
  }
  /** Returns the value of the vertical upsampling of the profile.*/
  public int isVertUpSample() {
    // Raw int: 1, 0 or -200.
    return this.vert_up_sample;
  }
  /** Returns the use audio value of the profile.*/
  public int isUsingAudio() {
    return this.use_audio;
  }
  /** Returns the audio codec specified by the profile.*/
  public String getAudioCodec() {
    return this.audio_codec;
  }
  /** Returns the audio codec mode specified by the profile.*/
  public String getAudioCodecMode() {
    return this.audio_codec_mode;
  }
  /** Sets the height of profile.*/
  public void setHeight(int height) {
    this.height = height;
  }
  /** Sets the width of profile.*/
  public void setWidth(int width) {
    this.width = width;
  }
  /** Resets the name of the field.*/
  public void setField(String field) {
    this.field = field;
  }
  /** Resets the frame step.*/
  public void setFrameStep(int frame_step) {
    this.frame_step = frame_step;
  }
  /** Sets the vertical upsample value.*/
  public void setVertUpSample(boolean vert_up_sample) {
    // Stores 1 or 0, so after this call the value is never unset.
    this.vert_up_sample = vert_up_sample ? 1 : 0;
  }
  /** Sets the maximum bandwidth of the profile.*/
  public void setMaxBandwidth(int max_bw) {
    this.max_bandwidth = max_bw;
  }
  /** Sets the minimum bandwidth of the profile.*/
  public void setMinBandwidth(int min_bw) {
    this.min_bandwidth = min_bw;
  }

  /** Determines if two strings are equal, ignoring case.*/
  private boolean equals(String s1, String s2) {
    // Case-insensitive comparison in which two nulls count as equal and a single null never equals
    // a string.
    if (s1 == null && s2 == null) {
      return true;
    } else if (s1 == null || s2 == null) {
      return false;
    }
    return s1.equalsIgnoreCase(s2);
  }

  /** Compares two strings, respecting null.*/
  private int compareTo(String s1, String s2) {
    // Null sorts before any string and two nulls tie; non-null strings are ordered ignoring case,
    // so "Wide" and "wide" give 0.
    if (s1 == null && s2 == null) {
      return 0;
    } else if (s1 == null) {
      return -1;
    } else if (s2 == null) {
      return 1;
    }
    return s1.compareToIgnoreCase(s2);
  }

  /** Compares this ConnectionProfile with another by its string values.*/
  @Override
  public int compareTo(Object arg0) {
    // The argument must be a ConnectionProfile; any other type fails with ClassCastException, and
    // a null argument fails when its fields are read.
    ConnectionProfile cp = (ConnectionProfile) arg0;
    // Returns 0 at once when every field matches, with the four string fields compared ignoring
    // case.
    if (equals(name, cp.name)
        && equals(field, cp.field)
        && equals(audio_codec, cp.audio_codec)
        && equals(audio_codec_mode, cp.audio_codec_mode)
        && timeout == cp.timeout
        && bw_modifier == cp.bw_modifier
        && max_latency == cp.max_latency
        && optimal_pkt_size == cp.optimal_pkt_size
        && max_pkt_delay == cp.max_pkt_delay
        && max_rtt == cp.max_rtt
        && prefer_tcp == cp.prefer_tcp
        && keep_alive_interval == cp.keep_alive_interval
        && max_bandwidth == cp.max_bandwidth
        && min_bandwidth == cp.min_bandwidth
        && channel_bandwidth == cp.channel_bandwidth
        && bandwidth_ramp == cp.bandwidth_ramp
        && bandwidth_saver == cp.bandwidth_saver
        && dual_stream_capable == cp.dual_stream_capable
        && dims == cp.dims
        && height == cp.height
        && width == cp.width
        && frame_step == cp.frame_step
        && vert_up_sample == cp.vert_up_sample
        && use_audio == cp.use_audio
        && audio_channels == cp.audio_channels) {
      return 0;
    }
    // Otherwise the order is decided by name, then field, then audio codec, then codec mode, each
    // ignoring case with nulls first; for example name "a" sorts before "B" because case is
    // ignored.
    int res = compareTo(name, cp.name);
    if (res != 0) {
      return res;
    }
    res = compareTo(field, cp.field);
    if (res != 0) {
      return res;
    }
    res = compareTo(audio_codec, cp.audio_codec);
    if (res != 0) {
      return res;
    }
    res = compareTo(audio_codec_mode, cp.audio_codec_mode);
    if (res != 0) {
      return res;
    }
    // Reached when all four strings tie but some numeric field differs, so such profiles still
    // compare as 0 and the numeric fields never affect ordering.
    return 0;
  }

  /** Copies every set value of a second profile into this one.*/
  public void integrate(ConnectionProfile new_profile) {
    // Overlay rule: a value in new_profile replaces this one only if it is set, meaning non-null
    // for strings and not -200 for ints. With this.timeout 30, a new timeout of -200 keeps 30 and
    // a new timeout of 60 gives 60.
    if (new_profile.name != null) {
      this.name = new_profile.name;
    }
    if (new_profile.timeout != -200) {
      this.timeout = new_profile.timeout;
    }
    if (new_profile.bw_modifier != -200) {
      this.bw_modifier = new_profile.bw_modifier;
    }
    if (new_profile.max_latency != -200) {
      this.max_latency = new_profile.max_latency;
    }
    if (new_profile.optimal_pkt_size != -200) {
      this.optimal_pkt_size = new_profile.optimal_pkt_size;
    }
    if (new_profile.max_pkt_delay != -200) {
      this.max_pkt_delay = new_profile.max_pkt_delay;
    }
    if (new_profile.max_rtt != -200) {
      this.max_rtt = new_profile.max_rtt;
    }
    // Flag fields use the same -200 test, so a 0 ("false") from new_profile does overwrite a 1
    // here.
    if (new_profile.prefer_tcp != -200) {
      this.prefer_tcp = new_profile.prefer_tcp;
    }
    if (new_profile.keep_alive_interval != -200) {
      this.keep_alive_interval = new_profile.keep_alive_interval;
    }
    if (new_profile.max_bandwidth != -200) {
      this.max_bandwidth = new_profile.max_bandwidth;
    }
    if (new_profile.min_bandwidth != -200) {
      this.min_bandwidth = new_profile.min_bandwidth;
    }
    if (new_profile.channel_bandwidth != -200) {
      this.channel_bandwidth = new_profile.channel_bandwidth;
    }
    if (new_profile.bandwidth_ramp != -200) {
      this.bandwidth_ramp = new_profile.bandwidth_ramp;
    }
    if (new_profile.bandwidth_saver != -200) {
      this.bandwidth_saver = new_profile.bandwidth_saver;
    }
    if (new_profile.dual_stream_capable != -200) {
      this.dual_stream_capable = new_profile.dual_stream_capable;
    }
    // dims follows the same rule, so a profile from the argument constructor, where dims is -200,
    // never overwrites the target's dims.
    if (new_profile.dims != -200) {
      this.dims = new_profile.dims;
    }
    if (new_profile.height != -200) {
      this.height = new_profile.height;
    }
    if (new_profile.width != -200) {
      this.width = new_profile.width;
    }
    if (new_profile.field != null) {
      this.field = new_profile.field;
    }
    if (new_profile.frame_step != -200) {
      this.frame_step = new_profile.frame_step;
    }
    if (new_profile.vert_up_sample != -200) {
      this.vert_up_sample = new_profile.vert_up_sample;
    }
    if (new_profile.use_audio != -200) {
      this.use_audio = new_profile.use_audio;
    }
    if (new_profile.audio_codec != null) {
      this.audio_codec = new_profile.audio_codec;
    }
    if (new_profile.audio_codec_mode != null) {
      this.audio_codec_mode = new_profile.audio_codec_mode;
    }
    if (new_profile.audio_channels != -200) {
      this.audio_channels = new_profile.audio_channels;
    }
  }

  /** Integrates every setting of the map into this profile. An empty setting
   * name or value throws an IllegalArgumentException.*/
  public void integrate(Map<SettingNode, String> new_profile)
      throws IllegalArgumentException {
    // Applies the entries in the map's iteration order; if one entry throws, the entries applied
    // before it stay in this profile and the rest are skipped.
    for (Map.Entry<SettingNode, String> entry : new_profile.entrySet()) {
      // Only the key's setting name is used; the rest of the SettingNode, such as its parent, is
      // ignored.
      integrate(entry.getKey().getSetting(), entry.getValue());
    }
  }

  /** Integrates a single field. These values are the same for cache and profile.*/
  public void integrate(String field, String value) throws IllegalArgumentException {
    // Rejects null or empty name and value before any field is touched, so an empty value can
    // never clear a setting.
    if (StringUtils.isEmpty(field) || StringUtils.isEmpty(value)) {
      throw new IllegalArgumentException();
    }
    try {
      // Names are matched exactly and case-sensitively, unlike parseXML; an unknown name matches
      // no branch and is silently ignored. The checks are separate ifs, but the names differ, so
      // at most one field changes per call.
      if (field.equals("name")) {
        name = value;
      }
      if (field.equals("timeout")) {
        timeout = Integer.parseInt(value);
      }
      if (field.equals("bw_modifier")) {
        bw_modifier = Integer.parseInt(value);
      }
      if (field.equals("max_latency")) {
        max_latency = Integer.parseInt(value);
      }
      if (field.equals("optimal_pkt_size")) {
        optimal_pkt_size = Integer.parseInt(value);
      }
      if (field.equals("max_pkt_delay")) {
        max_pkt_delay = Integer.parseInt(value);
      }
      // Uses the cache key "rtt" for max_rtt, as the cache constructor does.
      if (field.equals("rtt")) {
        max_rtt = Integer.parseInt(value);
      }
      if (field.equals("prefer_tcp")) {
        // Flag fields are parsed as integers here, so they expect text such as "1" or "0"; "true"
        // raises NumberFormatException, which is rethrown below as IllegalArgumentException.
        prefer_tcp = Integer.parseInt(value);
      }
      if (field.equals("keep_alive_interval")) {
        keep_alive_interval = Integer.parseInt(value);
      }
      if (field.equals("max_bandwidth")) {
        max_bandwidth = Integer.parseInt(value);
      }
      if (field.equals("min_bandwidth")) {
        min_bandwidth = Integer.parseInt(value);
      }
      if (field.equals("channel_bandwidth")) {
        channel_bandwidth = Integer.parseInt(value);
      }
      if (field.equals("bandwidth_ramp")) {
        bandwidth_ramp = Integer.parseInt(value);
      }
      if (field.equals("bandwidth_saver")) {
        bandwidth_saver = Integer.parseInt(value);
      }
      if (field.equals("dual_stream_capable")) {
        dual_stream_capable = Integer.parseInt(value);
      }
      if (field.equals("dims")) {
        dims = Integer.parseInt(value);
      }
      if (field.equals("height")) {
        height = Integer.parseInt(value);
      }
      if (field.equals("width")) {
        width = Integer.parseInt(value);
      }
      if (field.equals("field")) {
        // The parameter named field hides the instance field, so this. is needed to assign the
        // profile's field.
        this.field = value;
      }
      if (field.equals("frame_step")) {
        frame_step = Integer.parseInt(value);
      }
      if (field.equals("vertical_up_sample")) {
        vert_up_sample = Integer.parseInt(value);
      }
      if (field.equals("use_audio")) {
        use_audio = Integer.parseInt(value);
      }
      if (field.equals("audio_codec")) {
        audio_codec = value;
      }
      if (field.equals("audio_codec_mode")) {
        audio_codec_mode = value;
      }
      if (field.equals("audio_channels")) {
        audio_channels = Integer.parseInt(value);
      }
    } catch (NumberFormatException e) {
      // Wraps the parse error so callers only need to handle IllegalArgumentException; the
      // original NumberFormatException is kept as the cause.
      throw new IllegalArgumentException(e);
    }
  }

  /** Uses a second ConnectionProfile to fill in missing data points.*/
  public void merge(ConnectionProfile profile) {
    // The opposite of integrate: values already set here win, and only unset ones are copied from
    // profile. With this.height 480 and profile.height 720 the result stays 480; with this.height
    // -200 it becomes 720, even if 720 were itself -200.
    if (this.name == null) {
      this.name = profile.name;
    }
    if (this.timeout == -200) {
      this.timeout = profile.timeout;
    }
    if (this.bw_modifier == -200) {
      this.bw_modifier = profile.bw_modifier;
    }
    if (this.max_latency == -200) {
      this.max_latency = profile.max_latency;
    }
    if (this.optimal_pkt_size == -200) {
      this.optimal_pkt_size = profile.optimal_pkt_size;
    }
    if (this.max_pkt_delay == -200) {
      this.max_pkt_delay = profile.max_pkt_delay;
    }
    if (this.max_rtt == -200) {
      this.max_rtt = profile.max_rtt;
    }
    if (this.prefer_tcp == -200) {
      this.prefer_tcp = profile.prefer_tcp;
    }
    if (this.keep_alive_interval == -200) {
      this.keep_alive_interval = profile.keep_alive_interval;
    }
    if (this.max_bandwidth == -200) {
      this.max_bandwidth = profile.max_bandwidth;
    }
    if (this.min_bandwidth == -200) {
      this.min_bandwidth = profile.min_bandwidth;
    }
    if (this.channel_bandwidth == -200) {
      this.channel_bandwidth = profile.channel_bandwidth;
    }
    if (this.bandwidth_ramp == -200) {
      this.bandwidth_ramp = profile.bandwidth_ramp;
    }
    // A stored 0 counts as set, so a "false" flag here is kept rather than replaced.
    if (this.bandwidth_saver == -200) {
      this.bandwidth_saver = profile.bandwidth_saver;
    }
    if (this.dual_stream_capable == -200) {
      this.dual_stream_capable = profile.dual_stream_capable;
    }
    if (this.dims == -200) {
      this.dims = profile.dims;
    }
    if (this.height == -200) {
      this.height = profile.height;
    }
    if (this.width == -200) {
      this.width = profile.width;
    }
    if (this.field == null) {
      this.field = profile.field;
    }
    if (this.frame_step == -200) {
      this.frame_step = profile.frame_step;
    }
    if (this.vert_up_sample == -200) {
      this.vert_up_sample = profile.vert_up_sample;
    }
    if (this.use_audio == -200) {
      this.use_audio = profile.use_audio;
    }
    if (this.audio_codec == null) {
      this.audio_codec = profile.audio_codec;
    }
    if (this.audio_codec_mode == null) {
      this.audio_codec_mode = profile.audio_codec_mode;
    }
    if (this.audio_channels == -200) {
      this.audio_channels = profile.audio_channels;
    }
  }

  /** Returns the name of the profile.*/
  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public boolean parseXML(Node node) {
    // Returns false only when the node or its child list is null; otherwise it returns true, even
    // if no tag was recognised.
    if (node != null && node.getChildNodes() != null) {
      NodeList children = node.getChildNodes();
      Node n;
      // Only direct children are read; fields whose tags are absent keep their current values, so
      // parsing into a new profile leaves those fields unset.
      for (int i = 0; i < children.getLength(); i++) {
        n = children.item(i);
        // Text, comment and other non-element nodes are skipped.
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          String tag = n.getNodeName();
          // Tag names are matched ignoring case, and unrecognised tags fall through every branch
          // without effect; a repeated tag overwrites the earlier value.
          if (tag.equalsIgnoreCase("name")) {
            this.name = Command.getNodeStringValue(n);
          } else if (tag.equalsIgnoreCase("timeout")) {
            this.timeout = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("bw_modifier")) {
            this.bw_modifier = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("max_latency")) {
            this.max_latency = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("optimal_pkt_size")) {
            this.optimal_pkt_size = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("max_pkt_delay")) {
            this.max_pkt_delay = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("rtt")) {
            this.max_rtt = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("max_bandwidth")) {
            this.max_bandwidth = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("min_bandwidth")) {
            this.min_bandwidth = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("channel_bandwidth")) {
            this.channel_bandwidth = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("bandwidth_ramp")) {
            this.bandwidth_ramp = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("bandwidth_saver")) {
            // Flag tags are read as text and turned into the stored int form through
            // Command.parseBoolean.
            this.bandwidth_saver = Command.parseBoolean(Command.getNodeStringValue(n));
          } else if (tag.equalsIgnoreCase("dual_stream_capable")) {
            this.dual_stream_capable = Command.parseBoolean(Command.getNodeStringValue(n));
          } else if (tag.equalsIgnoreCase("dims")) {
            // dims is read as a string and converted with Command.parseInt rather than through
            // getNodeIntValue like the other integers.
            this.dims = Command.parseInt(Command.getNodeStringValue(n));
          } else if (tag.equalsIgnoreCase("height")) {
            this.height = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("width")) {
            this.width = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("field")) {
            this.field = Command.getNodeStringValue(n);
          } else if (tag.equalsIgnoreCase("frame_step")) {
            this.frame_step = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("vertical_up_sample")) {
            this.vert_up_sample = Command.parseBoolean(Command.getNodeStringValue(n));
          } else if (tag.equalsIgnoreCase("prefer_tcp")) {
            this.prefer_tcp = Command.parseBoolean(Command.getNodeStringValue(n));
          } else if (tag.equalsIgnoreCase("keep_alive_interval")) {
            this.keep_alive_interval = Command.getNodeIntValue(n);
          } else if (tag.equalsIgnoreCase("use_audio")) {
            this.use_audio = Command.parseBoolean(Command.getNodeStringValue(n));
          } else if (tag.equalsIgnoreCase("audio_codec")) {
            this.audio_codec = Command.getNodeStringValue(n);
          } else if (tag.equalsIgnoreCase("audio_codec_mode")) {
            this.audio_codec_mode = Command.getNodeStringValue(n);
          } else if (tag.equalsIgnoreCase("audio_channels")) {
            this.audio_channels = Command.getNodeIntValue(n);
          }
        }
      }
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void createXML(MessagePrinter printer) {
    // Writes one "profile" section using the same tag names that parseXML reads, including "rtt"
    // and "vertical_up_sample", so output from here can be parsed back into a profile.
    printer.addOpenSection("profile");
    // All fields are written, including unset ones, so -200 or null values also reach the printer.
    printer.addParameter("name", this.name);
    printer.addParameter("timeout", this.timeout);
    printer.addParameter("bw_modifier", this.bw_modifier);
    printer.addParameter("max_latency", this.max_latency);
    printer.addParameter("optimal_pkt_size", this.optimal_pkt_size);
    printer.addParameter("max_pkt_delay", this.max_pkt_delay);
    printer.addParameter("rtt", this.max_rtt);
    // Flag fields go through addParameterAsBool with their stored int rather than a Java boolean.
    printer.addParameterAsBool("prefer_tcp", this.prefer_tcp);
    printer.addParameter("keep_alive_interval", this.keep_alive_interval);
    printer.addParameter("max_bandwidth", this.max_bandwidth);
    printer.addParameter("min_bandwidth", this.min_bandwidth);
    printer.addParameter("channel_bandwidth", this.channel_bandwidth);
    printer.addParameter("bandwidth_ramp", this.bandwidth_ramp);
    printer.addParameterAsBool("bandwidth_saver", this.bandwidth_saver);
    printer.addParameterAsBool("dual_stream_capable", this.dual_stream_capable);
    printer.addParameter("dims", this.dims);
    printer.addParameter("height", this.height);
    printer.addParameter("width", this.width);
    printer.addParameter("field", this.field);
    printer.addParameter("frame_step", this.frame_step);
    printer.addParameterAsBool("vertical_up_sample", this.vert_up_sample);
    printer.addParameterAsBool("use_audio", this.use_audio);
    printer.addParameter("audio_codec", this.audio_codec);
    printer.addParameter("audio_codec_mode", this.audio_codec_mode);
    printer.addParameter("audio_channels", this.audio_channels);
    // The closing tag must match the name given to addOpenSection above.
    printer.addCloseSection("profile");
  }

  @Override
  public Object getKey() {
    // The profile name serves as the key, so profiles with the same name share a key; it is null
    // for an unnamed profile.
    return this.name;
  }

  /** Creates an exact copy of this ConnectionProfile.*/
  @Override
  public ConnectionProfile clone() {
    // Starts from the blank profile and copies every field, giving the same result as the copy
    // constructor.
    ConnectionProfile cp = new ConnectionProfile();
    cp.name = name;
    cp.timeout = timeout;
    cp.bw_modifier = bw_modifier;
    cp.max_latency = max_latency;
    cp.optimal_pkt_size = optimal_pkt_size;
    cp.max_pkt_delay = max_pkt_delay;
    cp.max_rtt = max_rtt;
    cp.prefer_tcp = prefer_tcp;
    cp.keep_alive_interval = keep_alive_interval;
    cp.max_bandwidth = max_bandwidth;
    cp.min_bandwidth = min_bandwidth;
    cp.channel_bandwidth = channel_bandwidth;
    cp.bandwidth_ramp = bandwidth_ramp;
    cp.bandwidth_saver = bandwidth_saver;
    cp.dual_stream_capable = dual_stream_capable;
    cp.dims = dims;
    cp.height = height;
    cp.width = width;
    cp.field = field;
    cp.frame_step = frame_step;
    cp.vert_up_sample = vert_up_sample;
    cp.use_audio = use_audio;
    cp.audio_codec = audio_codec;
    cp.audio_codec_mode = audio_codec_mode;
    cp.audio_channels = audio_channels;
    return cp;
  }

  /** Adds this ConnectionProfile to the specified cache.*/
  public void addToCache(SettingsCache cache)
      throws CacheInvalidException, BadCacheNodeException {
    // Builds the same root node as the cache constructor, so a profile written here can be
    // reloaded by name.
    SettingNode root = new SettingNode(null, this.name, "profile");
    // Written values come from this profile as is, including -200 for unset integers and null for
    // unset strings.
    cache.setSettingValue(new SettingNode(root, null, "name"), name);
    cache.setSettingValue(new SettingNode(root, null, "timeout"),
                          Integer.toString(this.timeout));
    cache.setSettingValue(new SettingNode(root, null, "bw_modifier"),
                          Integer.toString(this.bw_modifier));
    cache.setSettingValue(new SettingNode(root, null, "max_latency"),
                          Integer.toString(this.max_latency));
    cache.setSettingValue(new SettingNode(root, null, "optimal_pkt_size"),
                          Integer.toString(this.optimal_pkt_size));
    cache.setSettingValue(new SettingNode(root, null, "max_pkt_delay"),
                          Integer.toString(this.max_pkt_delay));
    cache.setSettingValue(new SettingNode(root, null, "rtt"),
                          Integer.toString(this.max_rtt));
    // Only 1 is written as "true"; both 0 and -200 become "false", so an unset flag reads back as
    // 0 (false), no longer unset.
    cache.setSettingValue(new SettingNode(root, null, "prefer_tcp"),
                          this.prefer_tcp == 1 ? "true" : "false");
    cache.setSettingValue(new SettingNode(root, null, "keep_alive_interval"),
                          Integer.toString(this.keep_alive_interval));
    cache.setSettingValue(new SettingNode(root, null, "max_bandwidth"),
                          Integer.toString(this.max_bandwidth));
    cache.setSettingValue(new SettingNode(root, null, "min_bandwidth"),
                          Integer.toString(this.min_bandwidth));
    cache.setSettingValue(new SettingNode(root, null, "channel_bandwidth"),
                          Integer.toString(this.channel_bandwidth));
    cache.setSettingValue(new SettingNode(root, null, "bandwidth_ramp"),
                          Integer.toString(this.bandwidth_ramp));
    cache.setSettingValue(new SettingNode(root, null, "bandwidth_saver"),
                          this.bandwidth_saver == 1 ? "true" : "false");
    cache.setSettingValue(new SettingNode(root, null, "dual_stream_capable"),
                          this.dual_stream_capable == 1 ? "true" : "false");
    cache.setSettingValue(new SettingNode(root, null, "dims"),
                          Integer.toString(this.dims));
    cache.setSettingValue(new SettingNode(root, null, "height"),
                          Integer.toString(this.height));
    cache.setSettingValue(new SettingNode(root, null, "width"),
                          Integer.toString(this.width));
    // String fields are passed through unchanged and may be null.
    cache.setSettingValue(new SettingNode(root, null, "field"), this.field);
    cache.setSettingValue(new SettingNode(root, null, "frame_step"),
                          Integer.toString(this.frame_step));
    cache.setSettingValue(new SettingNode(root, null, "vertical_up_sample"),
                          this.vert_up_sample == 1 ? "true" : "false");
    cache.setSettingValue(new SettingNode(root, null, "use_audio"),
                          this.use_audio == 1 ? "true" : "false");
    cache.setSettingValue(new SettingNode(root, null, "audio_codec"),
                          this.audio_codec);
    cache.setSettingValue(new SettingNode(root, null, "audio_codec_mode"),
                          this.audio_codec_mode);
    cache.setSettingValue(new SettingNode(root, null, "audio_channels"),
                          Integer.toString(this.audio_channels));
  }

  /** Creates a profile holding the values of the given profile that differ from this one.*/
  public ConnectionProfile difference(ConnectionProfile profile) {
    // The result holds only the values of profile that differ from this one; every other field
    // stays unset, so the result can later be given to integrate to apply just those changes.
    ConnectionProfile diff = new ConnectionProfile();
    // Strings use case-sensitive equals here, unlike compareTo; a null in profile is never
    // recorded, while a non-null value is recorded whenever this profile's value differs or is
    // null.
    if (profile.name != null && profile.name.equals(this.name) == false) {
      diff.name = profile.name;
    }
    // Integers are recorded whenever they differ. With this.width 640 and profile.width 800 the
    // result's width is 800; if profile.width were -200, the result would hold -200, which reads
    // as unset.
    if (this.timeout != profile.timeout) {
      diff.timeout = profile.timeout;
    }
    if (this.bw_modifier != profile.bw_modifier) {
      diff.bw_modifier = profile.bw_modifier;
    }
    if (this.max_latency != profile.max_latency) {
      diff.max_latency = profile.max_latency;
    }
    if (this.optimal_pkt_size != profile.optimal_pkt_size) {
      diff.optimal_pkt_size = profile.optimal_pkt_size;
    }
    if (this.max_pkt_delay != profile.max_pkt_delay) {
      diff.max_pkt_delay = profile.max_pkt_delay;
    }
    if (this.max_rtt != profile.max_rtt) {
      diff.max_rtt = profile.max_rtt;
    }
    // Flags compare as raw ints, so 1 against 0 is recorded as a change, and so is 1 against -200.
    if (this.prefer_tcp != profile.prefer_tcp) {
      diff.prefer_tcp = profile.prefer_tcp;
    }
    if (this.keep_alive_interval != profile.keep_alive_interval) {
      diff.keep_alive_interval = profile.keep_alive_interval;
    }
    if (this.max_bandwidth != profile.max_bandwidth) {
      diff.max_bandwidth = profile.max_bandwidth;
    }
    if (this.min_bandwidth != profile.min_bandwidth) {
      diff.min_bandwidth = profile.min_bandwidth;
    }
    if (this.channel_bandwidth != profile.channel_bandwidth) {
      diff.channel_bandwidth = profile.channel_bandwidth;
    }
    if (this.bandwidth_ramp != profile.bandwidth_ramp) {
      diff.bandwidth_ramp = profile.bandwidth_ramp;
    }
    if (this.bandwidth_saver != profile.bandwidth_saver) {
      diff.bandwidth_saver = profile.bandwidth_saver;
    }
    if (this.dual_stream_capable != profile.dual_stream_capable) {
      diff.dual_stream_capable = profile.dual_stream_capable;
    }
    if (this.dims != profile.dims) {
      diff.dims = profile.dims;
    }
    if (this.height != profile.height) {
      diff.height = profile.height;
    }
    if (this.width != profile.width) {
      diff.width = profile.width;
    }
    // Same null-skipping rule as name: an unset field in profile is never recorded as a change.
    if (profile.field != null && profile.field.equals(this.field) == false) {
      diff.field = profile.field;
    }
    if (this.frame_step != profile.frame_step) {
      diff.frame_step = profile.frame_step;
    }
    if (this.vert_up_sample != profile.vert_up_sample) {
      diff.vert_up_sample = profile.vert_up_sample;
    }
    if (this.use_audio != profile.use_audio) {
      diff.use_audio = profile.use_audio;
    }
    if (profile.audio_codec != null && profile.audio_codec.equals(this.audio_codec) == false) {
      diff.audio_codec = profile.audio_codec;
    }
    if (profile.audio_codec_mode != null && profile.audio_codec_mode.equals(
                                              this.audio_codec_mode) == false) {
      diff.audio_codec_mode = profile.audio_codec_mode;
    }
    if (this.audio_channels != profile.audio_channels) {
      diff.audio_channels = profile.audio_channels;
    }
    // Fields that matched stay at -200 or null in the returned profile.
    return diff;
  }

  /** The name of the connection.*/
  public String name = null;

  // -200 marks an integer value that has not been set.
  /** The call timeout.*/
  public int timeout = -200;
  /** The value of the bandwidth modifier for the connection. */
  public int bw_modifier = -200;
  /** Max latency. */
  public int max_latency = -200;
  /** Optimal packet size. */
  public int optimal_pkt_size = -200;
  /** Max packet delay. */
  public int max_pkt_delay = -200;
  /** Max round trip time. */
  public int max_rtt = -200;
  /** Whether or not to prefer a TCP connection. */
  public int prefer_tcp = -200;
  /** Interval between keep alive messages. */
  public int keep_alive_interval = -200;
  /** The maximum bandwidth.*/
  public int max_bandwidth = -200;
  /** The minimum bandwidth.*/
  public int min_bandwidth = -200;
  /** The bandwidth for each channel.*/
  public int channel_bandwidth = -200;
  /** The bandwidth ramp.*/
  public int bandwidth_ramp = -200;
  /** Should this connection try and save bandwidth? */
  public int bandwidth_saver = -200;
  /** Is this profile dual stream capable?*/
  public int dual_stream_capable = -200;
  /** The number of dimensions of the video.*/
  public int dims = -200;
  /** The video profile height.*/
  public int height = -200;
  /** The video profile width.*/
  public int width = -200;
  /** The video profile field.*/
  public String field = null;
  /** The video frame step.*/
  public int frame_step = -200;
  /** Does this profile up sample vertically?*/
  public int vert_up_sample = -200;
  /** Does this profile use audio? */
  public int use_audio = -200;
  /** Specifies the audio codec to use on the connection. */
  public String audio_codec = null;
  /** Specifies the mode of the audio codec. */
  public String audio_codec_mode = null;
  /** Specifies the channel count of the audio codec. */
  public int audio_channels = -200;
}
