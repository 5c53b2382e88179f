/*
 * Reads and writes an encoder's audio settings as JSON. GET joins the stored values with
 * capability data, such as input lists, power options and support flags, so the client can build
 * its form. PUT first checks the chosen audio input and channel count against the encoder's listed
 * inputs, then maps the client fields back to stored keys. It sends them in one updateConfig call
 * to the encoder named in the path.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.Permission.PermissionType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jersey creates one instance per request; the executor is injected per request.
 */
@RequestScoped
public class EncoderAudioResource {
	@Context
	EncoderConfigCommandExecutor m_encoderConfig;

	@Context ControlLookup m_control_lookup;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/")
	public Response getEncoderAudioSettings(@PathParam("encoderName") String encoderName, @Context EncoderCapabilities encoderCapabilities, @Context EncoderSettings encoderSettings) {
		JSONObject encoderSettingsJson = new JSONObject();
		encoderSettingsJson.put("enable_audio", encoderSettings.getBoolean("encoding_audio"));
		encoderSettingsJson.put("audio_only", encoderSettings.getBoolean("audio_only"));
		encoderSettingsJson.put("num_audio_channels", encoderSettings.getInteger("audio_channels"));
		encoderSettingsJson.put("volume_left", encoderSettings.getInteger("audio_left_vol"));
		encoderSettingsJson.put("volume_right", encoderSettings.getInteger("audio_right_vol"));
		encoderSettingsJson.put("audio_mic_lvl_left", encoderSettings.getInteger("audio_left_mic_lev"));
		encoderSettingsJson.put("audio_mic_lvl_right", encoderSettings.getInteger("audio_right_mic_lev"));
		encoderSettingsJson.put("audio_power", getPowerSettings(encoderSettings, encoderCapabilities));
		encoderSettingsJson.put("audio_input", getAudioInput(encoderSettings, encoderCapabilities));
		encoderSettingsJson.put("has_audio_input_switch_capacity", getAudioInputSwitchCapacity(encoderCapabilities));
		encoderSettingsJson.put("audio_supported", encoderCapabilities.getAudioSupported());
		encoderSettingsJson.put("volume_supported", encoderCapabilities.volumeSupported());
		encoderSettingsJson.put("audio_mic_stereo_supported", encoderCapabilities.getAudioMicStereoSupported());
		int audioMaxGainMicLevelSupported = encoderCapabilities.getAudioMaxGainMiclevelsSupported();
		encoderSettingsJson.put("audio_mic_level_supported", audioMaxGainMicLevelSupported > 0); // on a 0-range won't be supported
		encoderSettingsJson.put("audio_mic_level_supported_max_gain", audioMaxGainMicLevelSupported);
		encoderSettingsJson.put("stereo_supported", encoderCapabilities.getStereoSupported());
		encoderSettingsJson.put("audio_in_profiles", encoderCapabilities.audioChannelsInConnectionProfile());
		encoderSettingsJson.put("balance_supported", encoderCapabilities.getBalanceSupported());
		encoderSettingsJson.put("audio_only_supported", encoderCapabilities.getAudioOnly());
		
		return Response.ok().entity(encoderSettingsJson.toString()).build();
	}

	/**
	 * Pairs the capability's power options with the stored power value; on a JSONException the
	 * trace is printed and a partial object is still returned.
	 */
	private Object getPowerSettings(EncoderSettings encoderSettings, EncoderCapabilities encoderCapabilities) {
		JSONObject powerSettings = new JSONObject();
		try {
			powerSettings.put("power_settings", getAudioPowerSettings(encoderCapabilities));
			powerSettings.put("power", encoderSettings.getInteger("audio_power"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return powerSettings;
	}
	
	private JSONObject getAudioInput(EncoderSettings encoderSettings, EncoderCapabilities encoderCapabilities) {
		JSONObject audioInput = new JSONObject();
		try {
			JSONArray audioInputs = encoderCapabilities.getAudioInputs().orElse(new JSONArray());
			audioInput.put("input_settings", audioInputs);
			// With exactly one input, that input's id is reported (-200 if it has none) instead of
			// the stored audio_input.
			if (audioInputs.length() == 1) {
				audioInput.put("input", audioInputs.getJSONObject(0).optInt("id", -200));
			} else {
				audioInput.put("input", encoderSettings.getInteger("audio_input"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return audioInput;
	}
	
	private boolean getAudioInputSwitchCapacity(EncoderCapabilities encoderCapabilities) {
		// True only when more than one audio input is listed; false when none are listed.
		return encoderCapabilities.getAudioInputs().map(audioInputs -> audioInputs.length() > 1).orElse(Boolean.FALSE);
	}
	
	/**
	 * Get the audio power settings of the first audio input that has a power id.
	 * 
	 * @param encoderCapabilities
	 * 
	 * @return JSONObject representing the audio power settings to be rendered within the Audio form.
	 */
	private JSONObject getAudioPowerSettings(EncoderCapabilities encoderCapabilities) {
		// Entries that throw while being read are skipped; the result is an empty object when no
		// input has a non-empty power_id.
		JSONObject powers = new JSONObject();
		Optional<JSONArray> audioInputs = encoderCapabilities.getAudioInputs();
		if (audioInputs.isPresent()) {
			final JSONArray audioInputsArray = audioInputs.get();
			
			JSONObject audioInput;
			String powerId;
			for (int k = 0; k < audioInputsArray.length(); k++) {
				try {
					audioInput = audioInputsArray.getJSONObject(k);
					powerId = audioInput.optString("power_id", "");
					
					if (powerId.isEmpty() == false) {
						return getAudioPowerSettings(powerId, encoderCapabilities);
					}
				} catch (Exception e) {
					// do nothing with this - we are fishing for a value
					continue;
				}
			}
		}
		
		return powers;
	}
	
	/**
	 * Get the audio power settings from the encoder capabilities.
	 * 
	 * @param powerId power id identifying the audio power array item to return
	 * @param encoderCapabilities
	 * 
	 * @return JSONObject representing the audio power settings to be rendered within the Audio form.
	 */
	private JSONObject getAudioPowerSettings(String powerId, EncoderCapabilities encoderCapabilities) {
		JSONObject power;
		JSONObject powers = new JSONObject();
		Optional<JSONArray> powerSettings = encoderCapabilities.getPowerSettings();
		if (powerSettings.isPresent()) {
			final JSONArray powerSettingsArray = powerSettings.get();
			
			for (int k = 0; k < powerSettingsArray.length(); k++) {
				power = powerSettingsArray.getJSONObject(k);
				// An entry without "id" makes getString throw, which reaches the JSONException
				// catch in getPowerSettings.
				if (power.getString("id").equals(powerId)) {
					return power;
				}
			}
		}
		
		return powers;
	}

	/**
	 * Applies only when the capabilities list audio inputs. audio_input.input must then match an
	 * input id, and num_audio_channels must be at least 1 and at most that input's audio_channels.
	 * Example: if input 2 allows 2 channels, a request for 3 gets a 400.
	 */
	private void validate(JSONObject postData, EncoderCapabilities encoderCapabilities) {
		final JSONArray audioSettings = encoderCapabilities.getAudioInputs().orElseGet(JSONArray::new);
		if (audioSettings.length() > 0) {
			final JSONObject audioInputObj = postData.optJSONObject("audio_input");
			// A missing audio_input object gives -1 and the "Missing" error; an object without
			// "input" gives 0, so input 0 is then looked up.
			int audioInputId = audioInputObj == null ? -1 : audioInputObj.optInt("input");
			
			if (audioInputId >= 0) {
				// check to make sure the number of audio channels is still valid
				JSONObject audioSetting = null;
				for (int k = 0; k < audioSettings.length(); k++) {
					audioSetting = audioSettings.optJSONObject(k);
					
					if (audioSetting != null) {
						if (audioSetting.optInt("id") == audioInputId) {
							// found the selected input, check the number of channels below
							break;
						}
					}
					// Reset on every non-matching entry, so after the loop audioSetting is
					// non-null only when the break found the input.
					audioSetting = null;
				}
				if (audioSetting == null) {
					throw new BadRequestException("Bad audio input setting supplied.");
				} else if (!(postData.has("num_audio_channels") && postData.getInt("num_audio_channels") > 0) || (postData.getInt("num_audio_channels") > audioSetting.optInt("audio_channels"))) {
					throw new BadRequestException("Invalid number of audio channels.");
				}
			} else {
				throw new BadRequestException("Missing audio input setting.");
			}
		}
	}
	
	@PUT
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value=PermissionType.MODIFY_AUDIO_PARAMETERS, targetType=TargetType.ENCODER)
	public Response setEncoderAudioSettings(@Context InternalControlSession internalControlSession, @PathParam("encoderName") String encoderName, @Context EncoderCapabilities encoderCapabilities, JSONObject postData) {
		try {
			// first validate the audio input-based settings (volume, num audio channels,...)
			validate(postData, encoderCapabilities);
			
			// once validated we can process the rest
			EncoderSettings encoderSettings = new EncoderSettings();
			// Missing or wrongly typed fields make getBoolean or getInt throw a JSONException,
			// which the catch below turns into invalid_parameter.
			encoderSettings.put("encoding_audio", postData.getBoolean("enable_audio"));
			encoderSettings.put("audio_only", postData.getBoolean("audio_only"));
			encoderSettings.put("audio_left_vol",postData.getInt("volume_left"));
			encoderSettings.put("audio_right_vol",postData.getInt("volume_right"));
			encoderSettings.put("audio_left_mic_lev", postData.getInt("audio_mic_lvl_left"));
			if (encoderCapabilities.getAudioMicStereoSupported()) {
				encoderSettings.put("audio_right_mic_lev", postData.getInt("audio_mic_lvl_right"));
			} else {
				// the Mic L and R are both set to Mic L level
				encoderSettings.put("audio_right_mic_lev", postData.getInt("audio_mic_lvl_left"));
			}
			
			encoderSettings.put("audio_power", postData.getJSONObject("audio_power").getInt("power"));
			// audio input and num channels must be validated before this point
			if (postData.getJSONObject("audio_input").has("input")) {
				encoderSettings.put("audio_input", postData.getJSONObject("audio_input").getInt("input"));
				encoderSettings.put("audio_channels", postData.getInt("num_audio_channels"));
			}
			
			// The target is the path's encoderName, not the targeted principal used by the archive
			// resource.
			m_encoderConfig.updateConfig(internalControlSession, encoderName, encoderSettings);
			
			return Response.ok().build();
		} catch (JSONException e) {
			Slf4jLoggerManager.getSystemLogger().error("JSON exception in setEncoderAudioSettings", e);
			throw new TVICommandException("invalid_parameter");
		} catch (WebApplicationException e) {
			Slf4jLoggerManager.getSystemLogger().error("Re-throwing WebApplicationException in EncoderAudioResource", e);
			throw e;
		}
	}
}
