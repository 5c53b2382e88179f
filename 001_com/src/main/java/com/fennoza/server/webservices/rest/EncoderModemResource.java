/*
 * Reports and changes the mobile modem autoswitch mode of an encoder over REST. The GET and PUT
 * handlers each take one of two paths. When the capabilities say the encoder supports a per-modem
 * JSON blob, each "modemN_config" setting carries its own "profile", which maps to a named mode.
 * Otherwise the mode is inferred from, or written into, the comma-separated "available_profiles"
 * setting. The private predicates classify that profile list, some of them also using the modem
 * model, and GET tests them in a fixed order so the broadest mode wins.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles REST API requests for some encoder config
 */
@RequestScoped
public class EncoderModemResource
{
	/**
	 * Profile tokens owned by this resource. When PUT rewrites "available_profiles", every token
	 * in this list is dropped and replaced by the chosen mode's setting, while any other token is
	 * carried over.
	 */
	private static final List<String> MOBILE_PROFILES = new ArrayList<String>() {{
			this.add(PROFILE_GPRS);
			this.add(PROFILE_EDGE);
			this.add(PROFILE_3G_UMTS);
			this.add(PROFILE_HSDPA);
			this.add(PROFILE_HSUPA);
			this.add(GENERIC_2G_PROFILES);
			this.add(GENERIC_3G_PROFILES);
			this.add(GENERIC_4G_PROFILES);
			this.add(PROFILE_CDMA);
			this.add(PROFILE_EVDO0);
			this.add(PROFILE_EVDOA);
			this.add(PROFILE_LTE);
		}
	};

	/**
	 * Mode labels reported by GET on the profile-list path; "Off" is also reported when no modem
	 * connection method exists.
	 */
	private static final String AUTOSWITCH_MODE_2G_ONLY= "2G Only";
	private static final String AUTOSWITCH_MODE_3G_ONLY= "3G Only";
	private static final String AUTOSWITCH_MODE_4G_ONLY= "4G Only";
	private static final String AUTOSWITCH_MODE_2G_3G= "2G and 3G (Auto-switching)";
	private static final String AUTOSWITCH_MODE_2G_3G_4G= "2G, 3G and 4G (Auto-switching)";
	private static final String AUTOSWITCH_MODE_OFF= "Off";

	private static final String PROFILE_GPRS = "GPRS";
	private static final String PROFILE_EDGE = "EDGE";
	private static final String PROFILE_3G_UMTS = "3G/UMTS";
	private static final String PROFILE_HSDPA = "HSDPA";
	private static final String PROFILE_HSUPA = "HSUPA";
	private static final String PROFILE_CDMA = "1XRTT";
	private static final String PROFILE_EVDO0 = "EVDOREV0";
	private static final String PROFILE_EVDOA = "EVDOREVA";
	private static final String PROFILE_LTE = "LTE";
	private static final String GENERIC_2G_PROFILES = "2G";
	private static final String GENERIC_3G_PROFILES = "3G";
	private static final String GENERIC_4G_PROFILES = "4G";

	/**
	 * Modem model strings; modemIsCDMA treats MC7750 and MC7350 as CDMA.
	 */
	private static final String MODEM_GSM_SIERRA_WIRELESS_MC7700 = "MC7700";
	private static final String MODEM_GSM_SIERRA_WIRELESS_MC7710 = "MC7710";
	private static final String MODEM_CDMA_SIERRA_WIRELESS_MC7750 = "MC7750";
	private static final String MODEM_CDMA_SIERRA_WIRELESS_MC7350 = "MC7350";

	/**
	 * Applies a partial set of settings to the named encoder on behalf of the calling session.
	 */
	@Context
	EncoderConfigCommandExecutor m_encoderConfig;

	@Context
	ControlLookup m_controlLookup;

	/**
	 * Returns an array of mode descriptions. On the blob path there is one entry per modem config
	 * (indices 0 and 1 only) whose profile matches a known mode, so the array can be empty.
	 * Otherwise it holds exactly one entry. Any exception is printed and rethrown wrapped in
	 * IllegalStateException.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/")
	public JSONArray getEncoderModemSettings(@PathParam("encoderName") String encoderName, @Context EncoderCapabilities capabilities, @Context EncoderSettings settings, @Context ComponentInfo info)
	{
		try
		{
			JSONArray jsonArray = new JSONArray();
			if (capabilities.getSupportModemJsonBlob())
			{
				// Each available mode is an object with a display "name" and the "setting" stored
				// in a modem's "profile".
				JSONArray availModes = capabilities.getAvailableAutoswitchModes().orElse(new JSONArray());
				String modemConfig;
				// Only modem indices 0 and 1 are looked up; a missing key skips that modem.
				for (int i = 0; i < 2; i++)
				{
					final String modem="modem"+i+"_config";
					if((modemConfig= settings.get(modem))!=null)
					{
						JSONObject modemJson=new JSONObject(modemConfig);
						String currSetting= modemJson.optString("profile");

						// A modem whose profile matches no mode adds no entry to the result.
						for(int j=0; j<availModes.length(); j++)
						{
							JSONObject json = availModes.optJSONObject(j);
							String setting = json.optString("setting");

							//only adds matching setting to json array
							if(currSetting.equals(setting))
							{
								JSONObject returnBone= new JSONObject();
								returnBone.put("autoswitch_mode", json.optString("name"));
								returnBone.put("friendly_name", modemJson.optString("friendlyname"));
								returnBone.put("name", modem);
								returnBone.put("enabled", modemJson.optBoolean("enabled"));
								returnBone.put("available_autoswitch_modes",availModes);
								jsonArray.put(returnBone);
								break;
							}
						}
					}
				}
				return jsonArray;
			}

			JSONObject json = new JSONObject();

			if (settings.has("connection_methods"))
			{
				String connectionMethods = settings.getString("connection_methods");
				String[]modes=connectionMethods.split(",");
				boolean modemFound;

				// Case-sensitive substring test on each comma-separated method; for "ETH,MODEM"
				// the second token matches.
				modemFound = !Arrays.stream(modes).noneMatch(e -> e.contains("MODEM"));
				if (!modemFound)
				{
					json.put("autoswitch_mode", AUTOSWITCH_MODE_OFF);
					json.put("available_autoswitch_modes", new JSONArray());
					jsonArray.put(json);
					return jsonArray;
				}
				else {
					// isCdma needs both a CDMA profile in the list and a non-empty CDMA mode list.
					// It only decides which mode list is returned, not which mode is detected.
					JSONArray availModes = capabilities.getAvailableAutoswitchModesCdma().orElse(new JSONArray());
					boolean isCdma= (hasCDMAProfile(settings.getString("available_profiles")) && availModes.length()>0);
					String autoSwitchMode;
					// Order matters because 4G auto implies 3G auto, so it is tested first, and
					// the auto checks precede the "only" checks. Example: "GPRS,EDGE,3G/UMTS,LTE"
					// also passes the 3G auto test, but it is reported with the 2G/3G/4G label.
					if (is4GAutoSwitchingEnabled(settings))
					{
						autoSwitchMode = AUTOSWITCH_MODE_2G_3G_4G;
					}
					else if (is3GAutoSwitchingEnabled(settings))
					{
						autoSwitchMode = AUTOSWITCH_MODE_2G_3G;
					}
					else if (is4GOnly(settings, info))
					{
						autoSwitchMode = AUTOSWITCH_MODE_4G_ONLY;
					}
					else if (is3GOnly(settings, info))
					{
						autoSwitchMode = AUTOSWITCH_MODE_3G_ONLY;
					}
					else if (is2GOnly(settings, info))
					{
						autoSwitchMode = AUTOSWITCH_MODE_2G_ONLY;
					}
					else
					{
						autoSwitchMode = AUTOSWITCH_MODE_OFF;
					}
					json.put("autoswitch_mode", autoSwitchMode);
					if(isCdma) {
						json.put("available_autoswitch_modes", capabilities.getAvailableAutoswitchModesCdma().orElse(new JSONArray()));
					}
					else
					{
						json.put("available_autoswitch_modes", capabilities.getAvailableAutoswitchModes().orElse(new JSONArray()));
					}
					jsonArray.put(json);
					return jsonArray;
				}
			}
			else{
					// A missing connection_methods setting is reported the same way as having no
					// modem.
					json.put("autoswitch_mode", AUTOSWITCH_MODE_OFF);
					json.put("available_autoswitch_modes", new JSONArray());
					jsonArray.put(json);
					return jsonArray;
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * True when LTE is present and no lower-generation profile is. For a CDMA modem that means
	 * none of 1XRTT, EVDOREV0 or EVDOREVA. For other modems it means none of the 3G profiles and
	 * not GPRS and EDGE together, so "GPRS,LTE" still counts as 4G only. Matching is by substring
	 * on the raw list.
	 */
	private boolean is4GOnly(EncoderSettings settings, ComponentInfo info)
	{
		String encoderProfiles = settings.getString("available_profiles");
		
		if (modemIsCDMA(info))
		{
			if(encoderProfiles.contains(PROFILE_LTE))
			{
				if(!encoderProfiles.contains(PROFILE_CDMA) && !encoderProfiles.contains(PROFILE_EVDO0) && !encoderProfiles.contains(PROFILE_EVDOA))
					return true;
				else
					return false;
			}
			else
				return false;
		}
		else
		{

			if(encoderProfiles.contains(PROFILE_LTE))
			{
				if((encoderProfiles.contains(PROFILE_GPRS) && encoderProfiles.contains(PROFILE_EDGE))
						|| encoderProfiles.contains(PROFILE_3G_UMTS) || encoderProfiles.contains(PROFILE_HSDPA) || encoderProfiles.contains(PROFILE_HSUPA))
					return false;
				else
					return true;
			}
			else
				return false;
		}
	}
	
	/**
	 * True only when LTE is present and is3GAutoSwitchingEnabled also holds; a null settings
	 * object gives false.
	 */
	private static boolean is4GAutoSwitchingEnabled(EncoderSettings settings)
	{
		if (settings == null)
		{
			return false;
		}
		else
		{
			String encoderProfiles = settings.getString("available_profiles");
			boolean has3G;
			boolean has4G = encoderProfiles.contains(PROFILE_LTE);
			if (has4G)
				has3G = is3GAutoSwitchingEnabled(settings);
			else
				has3G = false;
			
			return (has3G);
		}
	}
	
	/**
	 * The first branch applies when the modem is not CDMA and the list has no CDMA profile. It
	 * needs at least one of 3G/UMTS, HSDPA or HSUPA, no LTE, and not GPRS and EDGE together.
	 * Example: "3G/UMTS,HSDPA" gives true, and adding "LTE" gives false.
	 */
	private boolean is3GOnly(EncoderSettings settings, ComponentInfo info)
	{
		String encoderProfiles = settings.getString("available_profiles");
		boolean ret= !modemIsCDMA(info) && !hasCDMAProfile(encoderProfiles);
		if (ret)
		{
			if(!encoderProfiles.contains(PROFILE_3G_UMTS) && !encoderProfiles.contains(PROFILE_HSDPA) && !encoderProfiles.contains(PROFILE_HSUPA))
				return false;
			else
			{
				if((encoderProfiles.contains(PROFILE_GPRS) && encoderProfiles.contains(PROFILE_EDGE)) || encoderProfiles.contains(PROFILE_LTE))
					return false;
				else
					return true;
			}
		}
		else
		{
			// Reached for a CDMA modem or a CDMA profile in the list: EVDO rev 0 or rev A must
			// appear without 1XRTT or LTE.
			if(encoderProfiles.contains(PROFILE_EVDO0) || encoderProfiles.contains(PROFILE_EVDOA))
			{
				if(encoderProfiles.contains(PROFILE_CDMA) || encoderProfiles.contains(PROFILE_LTE))
					return false;
				else
					return true;
			}
			else
				return false;
		}
	}
	
	/**
	 * Checks for a pair of profiles. With any CDMA profile present, both 1XRTT and EVDOREV0 must
	 * appear; otherwise both GPRS and 3G/UMTS must. One member of the pair alone gives false, e.g.
	 * "1XRTT,EVDOREV0" gives true but "EVDOREV0" alone gives false.
	 */
	private static boolean is3GAutoSwitchingEnabled(EncoderSettings settings)
	{
		if (settings == null)
		{
			return false;
		}
		else
		{
			boolean is3Gauto = false;
			String encoderProfiles = settings.getString("available_profiles");
			boolean threeGRev0Profile;
			boolean threeGRevAProfile;
			if (hasCDMAProfile(encoderProfiles))
			{
				threeGRev0Profile = encoderProfiles.contains(PROFILE_CDMA);
				threeGRevAProfile = encoderProfiles.contains(PROFILE_EVDO0);
			}
			else
			{
				threeGRev0Profile = encoderProfiles.contains(PROFILE_GPRS);
				threeGRevAProfile = encoderProfiles.contains(PROFILE_3G_UMTS);
			}
			if (threeGRev0Profile || threeGRevAProfile)
			{
				if(threeGRevAProfile && !threeGRev0Profile)
					is3Gauto= false;
				else if(threeGRevAProfile && threeGRev0Profile)
					is3Gauto=true;
			}
			return is3Gauto;
		}
	}
	
	/**
	 * For a CDMA modem, 1XRTT must appear without EVDOREV0, EVDOREVA or LTE. For other modems,
	 * GPRS or EDGE must appear without any 3G profile or LTE; e.g. "GPRS,EDGE" gives true and
	 * "EDGE,HSDPA" gives false.
	 */
	private boolean is2GOnly(EncoderSettings settings, ComponentInfo info)
	{
		boolean ret = true;
		String encoderProfiles = settings.getString("available_profiles");
		
		if (modemIsCDMA(info))
		{
			if (encoderProfiles.contains(PROFILE_CDMA))
			{
				if(encoderProfiles.contains(PROFILE_EVDO0) || encoderProfiles.contains(PROFILE_EVDOA) || encoderProfiles.contains(PROFILE_LTE))
					return false;
				else
					return true;
			}
			else
				return false;
		}
		else
		{
			
			if ((encoderProfiles.contains(PROFILE_GPRS) || encoderProfiles.contains(PROFILE_EDGE)))
			{
				if(encoderProfiles.contains(PROFILE_3G_UMTS) || encoderProfiles.contains(PROFILE_HSDPA)
						|| encoderProfiles.contains(PROFILE_HSUPA) || encoderProfiles.contains(PROFILE_LTE))
					ret = false;
				else ret=true;
			}
			else
				ret = false;
		}
		
		return ret;
	}
	
	/**
	 * A null or empty list has no CDMA profile; otherwise any of 1XRTT, EVDOREV0 or EVDOREVA found
	 * as a substring counts.
	 */
	private static boolean hasCDMAProfile(String profiles) {
		
		if (profiles == null || profiles.isEmpty())
			return false;
		
		return profiles.contains(PROFILE_CDMA) || profiles.contains(PROFILE_EVDO0) || profiles.contains(PROFILE_EVDOA);
	}

	/**
	 * True only for the model strings MC7750 and MC7350; a null model gives false.
	 */
	private boolean modemIsCDMA(ComponentInfo info) {
		String modemModel;
		if(((modemModel = info.getModemModel())!=null)&&
                (modemModel.equals(MODEM_CDMA_SIERRA_WIRELESS_MC7750) || modemModel.equals(MODEM_CDMA_SIERRA_WIRELESS_MC7350)))
        {
            return true;
        }
		return false;

	}

	/**
	 * Needs EDIT_CONNECTION_PROFILES on the target encoder. Rejects with 400
	 * "modem_not_configured" when connection_methods is absent or no method contains "modem" in
	 * any letter case.
	 */
	@PUT
	@Path("/")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresPermission(value = Permission.PermissionType.EDIT_CONNECTION_PROFILES, targetType = TargetedPrincipals.TargetType.ENCODER)
	public Response setEncoderConnectionProfiles(@PathParam("encoderName") String encoderName, @Context InternalControlSession client, JSONArray jsonArray, @Context EncoderCapabilities capabilities, @Context EncoderSettings settings)
	{
		try
		{
			if (settings.has("connection_methods"))
			{

				String connectionMethods = settings.getString("connection_methods");
				String[] modes=connectionMethods.split(",");
				if (Arrays.stream(modes).noneMatch(e -> StringUtils.containsIgnoreCase(e,"modem"))){
					throw RestErrorException.build(Response.Status.BAD_REQUEST, "modem_not_configured");
				}

				if (capabilities.getSupportModemJsonBlob())
				{
					EncoderSettings config = new EncoderSettings();
					// Each element targets the key in its "name", defaulting to "modemN_config" by
					// array position. The modem's stored JSON is kept and only its "profile" is
					// replaced.
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject modemJson = jsonArray.getJSONObject(i);
						String modem = modemJson.optString("name","modem" + i + "_config");
						String currConfig = settings.get(modem);
						JSONObject currModemJson = new JSONObject(currConfig);
						JSONArray availModes = capabilities.getAvailableAutoswitchModes().orElse(new JSONArray());
						String currAutoSwitchMode = modemJson.optString("autoswitch_mode");
						for (int j = 0; j < availModes.length(); j++)
						{
							JSONObject json = availModes.optJSONObject(j);
							String name = json.optString("name");
							// Matches on the display name; an unknown mode leaves that modem out
							// of the update.
							if(name.equals(currAutoSwitchMode)){
								currModemJson.put("profile", json.optString("setting"));
								config.put(modem,currModemJson.toString());
								break;
							}
						}
					}
					// Only the modems whose mode matched are sent.
					m_encoderConfig.updateConfig(client, encoderName, config);
					return Response.ok().build();

				}

				// Same rule as GET: the CDMA mode list is used only when the profile list holds a
				// CDMA profile and that mode list is non-empty.
				JSONArray availModes = capabilities.getAvailableAutoswitchModesCdma().orElse(new JSONArray());
				boolean isCdma=(hasCDMAProfile(settings.getString("available_profiles")) && availModes.length()>0);
				String availableProfiles="";
				if(!isCdma) {
					availModes = capabilities.getAvailableAutoswitchModes().orElse(new JSONArray());
				}

				// This path stores a single profile list, so exactly one request element is
				// accepted; anything else gives 400 "invalid_request".
				if (jsonArray.length() != 1)
				{
					throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_request");
				}
				else
				{
					JSONObject reqJson =jsonArray.getJSONObject(0);
					String currAutoSwitchMode = reqJson.optString("autoswitch_mode");

					// getString is used here, so a mode entry without "name" or "setting" raises
					// JSONException, which is reported below as a WebApplicationException.
					for(int i=0; i<availModes.length(); i++){
						JSONObject json = availModes.getJSONObject(i);
						String name =json.getString("name");

						if(currAutoSwitchMode.equals(name)){
							availableProfiles=json.getString("setting");
							break;
						}

					}

					String dcl = settings.getString("available_profiles");

					if (dcl != null)
					{
						// Non-mobile tokens are appended after the chosen setting. Example:
						// current "GPRS,EDGE,WIFI" with setting "3G/UMTS,HSDPA" yields
						// "3G/UMTS,HSDPA,WIFI". If no mode name matched, the result is only the
						// carried-over tokens, each with a leading comma.
						String[] dcl_array = dcl.split(",");
						for (String optionTemp : dcl_array)
						{
							optionTemp = optionTemp.trim();

							if (!MOBILE_PROFILES.contains(optionTemp))
							{
								availableProfiles += ("," + optionTemp);
							}
						}
					}

					EncoderSettings config= new EncoderSettings();
					config.put("available_profiles",availableProfiles);
					m_encoderConfig.updateConfig(client, encoderName, config);
					return Response.ok().build();
				}

			}
			else
				throw RestErrorException.build(Response.Status.BAD_REQUEST, "modem_not_configured");
		}
		catch (WebApplicationException e)
		{
			// Errors that already carry an HTTP response are logged and passed through unchanged.
			Slf4jLoggerManager.getSystemLogger().error("Re-throwing WebApplicationException in EncoderModemResource", e);
			throw e;
		}
		catch (JSONException e)
		{
			// JSON parse or lookup failures are wrapped in a WebApplicationException, which JAX-RS
			// reports as 500 by default.
			Slf4jLoggerManager.getSystemLogger().error("Throwing WebApplicationException in EncoderModemResource", e);
			throw new WebApplicationException(e);
		}
	}

}
