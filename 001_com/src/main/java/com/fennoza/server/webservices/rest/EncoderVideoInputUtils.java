/*
 * Static helpers that name an encoder's video inputs and pair each camera profile with the video
 * input capability whose "index" matches its input number. An input's name comes from the
 * capability's "name" when present, else from the profile.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.utils.json.OrgJSONUtils;

import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EncoderVideoInputUtils
{
  public static String buildInputName(CameraProfileData profile, JSONObject videoInput)
  {
    if(videoInput != null)
    {
      return videoInput.optString("name", resolveProfileName(profile));
    }
    else
    {
      return resolveProfileName(profile);
    }
  }

  private static String resolveProfileName(CameraProfileData profile)
  {
    // Falls back to a 1-based label when the name is null or empty, so input 0 becomes "Video
    // input 1".
    return (!StringUtils.isEmpty(profile.name)) ? profile.name : "Video input " + (profile.input + 1);
  }

  /**
   * Passes each camera profile, except disabled IP cameras, to the consumer together with the
   * video input capability whose index matches the profile's input (or null if there is none).
   */
  public static void forEachVideoInput(
          EncoderCapabilities encoderCapabilities,
          EncoderSettings encoderSettings,
          BiConsumer<CameraProfileData, JSONObject> consumer)
  {
    // With no video inputs reported the map is empty and every profile is paired with null.
    JSONArray videoInputs = encoderCapabilities.getVideoInputs().orElseGet(JSONArray::new);

    // Entries without an "index" key fall under 0, since optInt defaults to 0.
    Map<Integer, JSONObject> videoInputsMap = OrgJSONUtils.toMap(json -> json.optInt("index"), videoInputs);

    encoderSettings.camera_profiles.stream().
            filter(p -> !"ipcamera".equals(p.getSrcType()) || p.enabled > 0).
            forEach(p -> consumer.accept(p, videoInputsMap.get(p.input)));
  }
}
