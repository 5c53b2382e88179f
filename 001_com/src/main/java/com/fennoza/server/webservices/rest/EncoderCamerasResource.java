/*
 * Serves a JSON REST endpoint that reads and updates an encoder's per-input camera settings:
 * enable flags, PTZ protocol, port, address, baud and serial framing, plus power and termination
 * options. GET merges the current EncoderSettings with the EncoderCapabilities. It builds one JSON
 * object per camera profile, attaches physical power and port data, and marks inputs whose
 * protocol allows LAN control before adding the protocol, port and termination lists. PUT
 * validates the whole request against capabilities and current settings, then copies each input's
 * values onto the matching existing camera profile. Those profiles, with power and termination
 * values, go into a fresh EncoderSettings patch sent in one updateConfig call. Validation runs on
 * the untouched settings before the loop that writes into profile objects taken from them.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.PortFinder;
import com.fennoza.server.encoders.PortInterrogator;
import com.fennoza.server.encoders.PortUser;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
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

@RequestScoped
public class EncoderCamerasResource
{
    /**
     * Fallback name prefixes used by buildJSONInput when a profile has no name; the number shown
     * after them is the zero-based input index plus one.
     */
    public final static String INPUT_NAME_PREFIX = "Input ";
    public final static String CAMERA_INPUT_NAME_PREFIX = "Camera Input ";

    /**
     * Marker port value used in both directions: GET writes it into ptz_port for inputs whose
     * protocol allows LAN, and PUT turns it back into the encoder's archive_ip_addr setting and
     * skips COM port checks for it.
     */
    public final static String LAN_PTZ = "LAN";

    /**
     * Receives the finished patch in setEncoderCameras; it is the only path by which PUT changes
     * the encoder.
     */
    @Context
    EncoderConfigCommandExecutor m_encoderConfig;
    @Context
    ControlLookup m_controlLookup;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/")
    @RequiresPermission(value = Permission.PermissionType.MONITOR_ENCODERS, targetType = TargetedPrincipals.TargetType.ENCODER)
    public Response getEncoderCameras(@PathParam("encoderName") String encoderName,
                                      @Context EncoderCapabilities capabilities,
                                      @Context EncoderSettings settings)
    {
        try
        {
            JSONObject response = new JSONObject();
            // Inputs are built first so that swapIPAddresses can overwrite the ptz_port of those
            // whose protocol lists LAN.
            JSONArray videoInputs = getVideoInputSettings(settings, capabilities, capabilities.getSerialVersion());
            // Includes any extra protocols contributed by the encoder's configured archive type,
            // not only the capability list.
            JSONArray ptzProtocols = getSupportedPTZProtocols(settings, capabilities);

            swapIPAddresses(videoInputs, ptzProtocols);

            // Read once and used both for the response flag and to size num_inputs.
            boolean canViewAllInputs = getCanViewAllInputs(settings, capabilities);

            response.put("can_view_all_inputs", canViewAllInputs);
            // When an archive can view all inputs one profile is left out of the count, so 5
            // profiles report 4; validateVideoInputSettings expects the same number back on PUT.
            response.put("num_inputs", (canViewAllInputs)? (settings.camera_profiles.size() - 1) : settings.camera_profiles.size());
            response.put("video_input_settings", videoInputs);
            response.put("supported_ptz_protocols", ptzProtocols);
            // Only ports whose values array contains PTZ are offered for PTZ use; the filter runs
            // on each port JSON object.
            response.put("available_ptz_ports", EncoderPortsResource.getAvailablePortsWithUsage(settings, capabilities, port -> OrgJSONUtils.contains(port.optJSONArray("values"), "PTZ")));
            response.put("termination_settings", getTerminationSettings(settings, capabilities));
            response.put("single_ptz_configuration", capabilities.getSinglePTZConfiguration());
            response.put("can_disable_inputs", capabilities.getCanDisableInputs());
            response.put("supports_custom_ptz", capabilities.getSupportsCustomPTZ());

            return Response.ok().entity(response.toString()).build();
        }
        catch(Exception e)
        {
            // Any failure while building the response, JSON or otherwise, surfaces as an
            // IllegalStateException after its stack trace is printed.
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets ptz_port to LAN on every input whose ptz_protocol equals the given protocol id. Inputs
     * without a ptz_protocol string make getString throw JSONException and are skipped, so inputs
     * without PTZ settings stay unchanged.
     */
    public void swapIPAddress(JSONArray videoInputs, String ptzProtocol)
    {
        for ( int x =0; x < videoInputs.length(); x++)
        {
            try
            {
                JSONObject videoInput = videoInputs.getJSONObject(x);
                if ( ptzProtocol.equals(videoInput.getString("ptz_protocol")))
                {
                   videoInput.put("ptz_port", LAN_PTZ);
                }

            } catch (JSONException e )
            {
                continue;
            }
        }
    }

    /**
     * For each supported protocol whose allowed_serial_protocols contains LAN, rewrites the
     * matching inputs through swapIPAddress. Protocols without that array are ignored; a LAN
     * protocol lacking ptz_id throws JSONException, which is not caught here.
     */
    public void swapIPAddresses(JSONArray videoInputs, JSONArray ptzProtocols)
    {
        for ( int x = 0; x < ptzProtocols.length(); x++ )
        {
            JSONObject ptzProtocol = ptzProtocols.getJSONObject(x);
            JSONArray availablePorts = ptzProtocol.optJSONArray("allowed_serial_protocols");
            if ( availablePorts != null )
            {
                for ( int y = 0; y < availablePorts.length(); y++ )
                {
                    // A protocol listing LAN more than once repeats the rewrite, which writes the
                    // same value again.
                    if ( LAN_PTZ.equals( availablePorts.getString(y)))
                    {
                        swapIPAddress(videoInputs, ptzProtocol.getString("ptz_id"));
                    }
                }
            }
        }
    }

    /**
     * Applies the client's per-input settings as a patch; the injected encoderSettings supply the
     * existing profiles to update and the archive_ip_addr used for LAN ports.
     */
    @PUT
    @Path("/")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = Permission.PermissionType.EDIT_PTZ_SETTINGS, targetType = TargetedPrincipals.TargetType.ENCODER)
    public Response setEncoderCameras(@PathParam("encoderName") String encoderName,
                                      @Context InternalControlSession session,
                                      @Context EncoderCapabilities capabilities,
                                      @Context EncoderSettings encoderSettings, //We need the current settings to find the COM port number for the LAN device
                                      JSONObject inputData)
    {
        try
        {
            // Starts empty so only the keys and profiles set below are sent to updateConfig.
            EncoderSettings patch = new EncoderSettings();

            // Termination ids are checked against capabilities before any are copied into the
            // patch, so an unknown id aborts the request with nothing written.
            validateTerminationSettingIDs(inputData.optJSONArray("termination_settings"), capabilities);
            updateTerminationSetting(patch, inputData.optJSONArray("termination_settings"));

            // Checks input count, power, termination and PTZ consistency for the whole request
            // before any profile is touched.
            validateCameraSettings(inputData, encoderSettings, capabilities.getPTZ(), capabilities);

            JSONArray array = inputData.getJSONArray("video_input_settings");

            for (int x = 0; x < array.length(); x++)
            {
                JSONObject inputInfo = array.getJSONObject(x);
                // The profile comes from the current settings list and is edited in place, keeping
                // fields the request does not send; an index with no profile rejects the request.
                CameraProfileData inputProfile = getCameraProfileForID(encoderSettings, inputInfo.getInt("index")).orElseThrow(() -> new TVICommandException("invalid_parameter"));
                inputProfile.enabled = (inputInfo.getBoolean("enabled"))? 1 : 0;

                if ( capabilities.getPTZ() )
                {
                    // PTZ is cleared first so a disabled input, or one sent with ptz_enabled false
                    // or missing, ends up with PTZ off while its other PTZ fields keep their
                    // stored values.
                    inputProfile.ptz_enabled = 0;
                    if ( inputProfile.enabled == 1 )
                    {
                        if (inputInfo.optBoolean("ptz_enabled"))
                        {
                            inputProfile.ptz_enabled = 1;
                            inputProfile.type = inputInfo.getString("ptz_protocol");
                            // Custom protocols carry their own settings JSON, so the serial fields
                            // are overwritten with -200 or null instead of being read from the
                            // request.
                            if (inputProfile.type.equalsIgnoreCase("custom"))
                            {
                                JSONArray customPtzSettings = inputInfo.optJSONArray("custom_ptz_settings");
                                if (customPtzSettings != null && customPtzSettings.length() > 0)
                                {
                                    inputProfile.custom_ptz_settings = customPtzSettings.toString();
                                    inputProfile.address = -200;
                                    inputProfile.serial_port = null;
                                    inputProfile.baud_rate = -200;
                                    inputProfile.data_bits = -200;
                                    inputProfile.stop_bits = -200;
                                    inputProfile.parity = null;
                                }
                                else
                                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_custom_ptz_settings");
                            }
                            else
                            {
                                // ptz_address is optional and becomes 0 when absent;
                                // validateVideoInputAddress only requires it when the protocol
                                // declares a non-zero num_addresses.
                                inputProfile.address = inputInfo.optInt("ptz_address");
                                // A missing ptz_port raises JSONException here, which is reported
                                // as invalid_parameter.
                                String com_device = inputInfo.getString("ptz_port");
                                // This is the reverse of swapIPAddresses in GET, which shows such
                                // inputs with a LAN port.
                                if (LAN_PTZ.equals(com_device))
                                {
                                    // LAN devices use this scheme when communicating to the encoder for setting COM device.
                                    inputProfile.serial_port = encoderSettings.get("archive_ip_addr");
                                }
                                else
                                {
                                    inputProfile.serial_port = com_device;
                                }
                                inputProfile.baud_rate = inputInfo.getInt("ptz_baud_rate");
                                // Only serial version 2 encoders take data bits, stop bits and
                                // parity; for others those fields keep their stored values.
                                if (capabilities.getSerialVersion() == 2)
                                {
                                    inputProfile.data_bits = inputInfo.getInt("data_bits");
                                    inputProfile.stop_bits = inputInfo.getInt("stop_bits");
                                    inputProfile.parity = inputInfo.optString("parity");
                                }
                            }
                        }
                    }
                }
                // Every listed input is added to the patch, whether or not PTZ is supported or
                // enabled.
                patch.camera_profiles.add(inputProfile);
                // Power is validated and written per input after its profile is added; an invalid
                // id throws and the whole request fails before updateConfig runs.
                validatePowerSettingID(inputInfo.optJSONObject("power_setting"), capabilities);
                updatePowerSetting(patch, inputInfo.optJSONObject("power_setting"));
            }

            // One call sends termination, power and camera profile changes together.
            m_encoderConfig.updateConfig(session, encoderName, patch);
            return Response.ok().build();
        }
        catch(JSONException e)
        {
            // Any missing or mistyped field reached through the get methods lands here and is
            // reported to the client as invalid_parameter.
            Slf4jLoggerManager.getSystemLogger().error("JSON exception in setEncoderCameras", e);
            throw new TVICommandException("invalid_parameter");
        }
        catch(NotFoundException e)
        {
            // NotFoundException is a WebApplicationException, so this catch must stay above the
            // next one for the failure to be reported as cant_load_settings.
            Slf4jLoggerManager.getSystemLogger().error("Failed to load encoder settings", e);
            throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "cant_load_settings", e);
        }
        catch(WebApplicationException e)
        {
            // Don't rewrap, let others handle it.
            Slf4jLoggerManager.getSystemLogger().error("Re-throwing WebApplicationException in setEncoderCameras", e);
            throw e;
        }
    }

    /**
     * Accepts a null power_setting or an empty id; a non-empty id must exist in the capability
     * power settings.
     */
    private void validatePowerSettingID(JSONObject powerSetting, EncoderCapabilities capabilities)
    {
        if(powerSetting != null)
        {
            String powerID = powerSetting.optString("id", "");
            if(powerID.isEmpty() == false && getPowerSettingForID(powerID, capabilities).isPresent() == false)
            {
                throw new TVICommandException("invalid_parameter");
            }
        }
    }

    /**
     * Every non-empty termination id in the request must match an id in the capability termination
     * list, and non-object entries and empty ids are skipped.
     */
    private void validateTerminationSettingIDs(JSONArray terminationSettings, EncoderCapabilities capabilities)
    {
        if(terminationSettings != null)
        {
            // A missing capability list is treated as empty, so any non-empty id in the request is
            // then rejected.
            JSONArray terminators = capabilities.getTermination().orElse(new JSONArray());
            for(int i = 0; i < terminationSettings.length(); ++i)
            {
                JSONObject terminationSetting = terminationSettings.optJSONObject(i);
                // Non-object entries give an empty id and are skipped.
                String id = (terminationSetting != null) ? terminationSetting.optString("id", "") : "";
                if(id.isEmpty() == false)
                {
                    boolean known = false;
                    for(int j = 0; j < terminators.length(); ++j)
                    {
                        JSONObject terminator = terminators.optJSONObject(j);
                        if(terminator != null && id.equals(terminator.optString("id", "")))
                        {
                            known = true;
                            break;
                        }
                    }
                    if(known == false)
                    {
                        throw new TVICommandException("invalid_parameter");
                    }
                }
            }
        }
    }

    /**
     * Writes the power value as a top-level settings key named by its id; a missing current_value
     * is written as -200. Any failure is reported as invalid_parameter.
     */
    private void updatePowerSetting(EncoderSettings patch, JSONObject powerSetting)
    {
        try
        {
            if(powerSetting != null)
            {
                String powerID = powerSetting.optString("id", "");
                if(powerID.isEmpty() == false)
                {
                    patch.put(powerID, powerSetting.optInt("current_value", -200));
                }
            }
        }
        catch(Exception e)
        {
            throw new TVICommandException("invalid_parameter");
        }
    }

    /**
     * Writes each termination entry under its id as a boolean, false when current_value is
     * missing; a non-object entry makes getJSONObject throw, reported as invalid_parameter.
     */
    private void updateTerminationSetting(EncoderSettings patch, JSONArray terminationSettings)
    {
        try
        {
            if(terminationSettings != null)
            {
                for(int i = 0; i < terminationSettings.length(); ++i)
                {
                    JSONObject terminationSetting = terminationSettings.getJSONObject(i);
                    // optString gives an empty string for a missing id, so such entries are
                    // skipped.
                    String id = terminationSetting.optString("id");
                    if(id.isEmpty() == false)
                    {
                        boolean current_value = terminationSetting.optBoolean("current_value");
                        // The int round trip yields the same boolean, so true is stored for true
                        // and false otherwise.
                        patch.put(id, (current_value ? 1 : 0) == 1);
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw new TVICommandException("invalid_parameter");
        }
    }

    /**
     * Returns the capability protocol list, with the configured archive's
     * archive_extra_ptz_protocols appended when archive_type is non-empty and found among the
     * supported archives.
     */
    private JSONArray getSupportedPTZProtocols(EncoderSettings settings, EncoderCapabilities capabilities)
    {
        JSONArray supportedPTZProtocols = capabilities.getSupportedPTZProtocols().orElse(new JSONArray());
        if ( settings.has("archive_type") && !settings.getString("archive_type").isEmpty() )
        {
            String archiveType = settings.getString("archive_type");
            capabilities.getSupportedArchives().ifPresent(supportedArchives -> getArchiveWithName(supportedArchives, archiveType).ifPresent(archive -> {
                JSONArray extraProtocols = archive.optJSONArray("archive_extra_ptz_protocols");
                if ( extraProtocols != null )
                {
                    for ( int x = 0; x < extraProtocols.length(); x++)
                    {
                        try
                        {
                            // A non-object extra entry is printed and skipped, leaving the other
                            // extras in place.
                            supportedPTZProtocols.put(extraProtocols.getJSONObject(x));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }));
        }
        return supportedPTZProtocols;
    }

    /**
     * Scans the full supported list, archive extras included, so if two entries share a ptz_id the
     * last one is returned; entries without ptz_id never match a non-empty id.
     */
    private Optional<JSONObject> getPTZProtocolFromCapabilities( String protocolID, EncoderSettings settings, EncoderCapabilities capabilities )
    {
        JSONObject result = null;
        JSONArray supportedProtocols = getSupportedPTZProtocols(settings, capabilities);
        for ( int x =0; x < supportedProtocols.length(); x ++)
        {
            String ptz_id = supportedProtocols.getJSONObject(x).optString("ptz_id", "");
            if ( ptz_id.equals(protocolID) )
                result = supportedProtocols.getJSONObject(x);
        }

        return Optional.ofNullable(result);
    }

    /**
     * True only when archive_type is non-empty, the encoder reports supported archives, one of
     * them has that archive_id, and its archive_can_view_all_inputs flag is true.
     */
    private boolean getCanViewAllInputs(EncoderSettings settings, EncoderCapabilities capabilities)
    {
        boolean result = false;
        if ( settings.has("archive_type") && !settings.getString("archive_type").isEmpty() )
        {
            String archiveType = settings.getString("archive_type");
            result = capabilities.getSupportedArchives()
            .map (
                // Get the information described by an archive from the list of archives
                supportedArchives -> getArchiveWithName(supportedArchives, archiveType)
                // Convert that information to "true" if the encoder can view all inputs or "false" otherwise
                .map (
                    archive -> archive.optBoolean("archive_can_view_all_inputs", false)
                )
                // If the archive name wasn't found in the supported archives list, default to false
                .orElse(false)
            )
            // If the encoder reports no supported archives, default to false
            .orElse(false);
        }
        return result;
    }

    /**
     * Returns the first archive whose archive_id matches. A non-object entry throws JSONException,
     * which ends the scan and returns whatever was found before it.
     */
    private Optional<JSONObject> getArchiveWithName(JSONArray supportedArchives, String archiveName)
    {
        JSONObject result = null;
        try
        {
            for ( int x = 0; x < supportedArchives.length(); x++ )
            {
                String name = supportedArchives.getJSONObject(x).optString("archive_id", "");
                if ( name.equals(archiveName) )
                {
                    result = supportedArchives.getJSONObject(x);
                    break;
                }
            }
        } catch (JSONException e) {}

        return Optional.ofNullable(result);
    }

    /**
     * Matches on the profile's input index, not its list position; the first match wins.
     */
    private Optional<CameraProfileData> getCameraProfileForID(EncoderSettings encoderSettings, final int id)
    {
        return encoderSettings.camera_profiles.stream().filter(input -> input.input == id).findFirst();
    }

    /**
     * map wraps the inner Optional in another Optional and orElse unwraps it, so the result is
     * empty both when no power settings exist and when none has this id. Non-object entries are
     * skipped.
     */
    private Optional<JSONObject> getPowerSettingForID(String powerID, EncoderCapabilities encoderCapabilities)
    {
        return encoderCapabilities.getPowerSettings().map(array -> {
            JSONObject result = null;
            for(int i = 0; i < array.length(); ++i )
            {
                JSONObject currentPowerSetting = array.optJSONObject(i);
                if(currentPowerSetting != null)
                {
                    String currentPowerID = currentPowerSetting.optString("id", "");
                    if ( currentPowerID.equals(powerID) )
                    {
                        result = currentPowerSetting;
                        break;
                    }
                }
            }
            return Optional.ofNullable(result);
        }).orElse(Optional.empty());
    }

    /**
     * flatMap yields empty when capabilities list no video inputs or none has this index; entries
     * lacking index are read as -200.
     */
    private Optional<JSONObject> getInputForID(int inputIndex, EncoderCapabilities capabilities)
    {
        return capabilities.getVideoInputs().flatMap(array -> {
            JSONObject result = null;
            for(int i = 0; i < array.length(); ++i)
            {
                JSONObject obj = array.optJSONObject(i);
                if(obj != null)
                {
                    int currentInputIndex = obj.optInt("index", -200);
                    if(currentInputIndex == inputIndex)
                    {
                        result = obj;
                        break;
                    }
                }
            }
            return Optional.ofNullable(result);
        });
    }

    /**
     * An input counts as physical when the capability video inputs describe it; only those receive
     * power and allowed port data in GET.
     */
    private boolean isPhysicalInput(int inputIndex, EncoderCapabilities capabilities)
    {
        return getInputForID(inputIndex, capabilities).map(obj -> true).orElse(false);
    }

    /**
     * Keeps the order of camera_profiles; serialVersion decides whether serial framing fields
     * appear.
     */
    private JSONArray getVideoInputSettings(EncoderSettings settings, EncoderCapabilities capabilities, int serialVersion)
    {
        JSONArray result = new JSONArray();
        settings.camera_profiles.forEach(profile -> {
            //We don't report the catch-all input to the GUI
            if(profile.input != -1)
            {
                JSONObject input = buildJSONInput(profile, settings, serialVersion);
                if ( isPhysicalInput(profile.input, capabilities) )
                {
                    input = addPhysicalProperties(profile.input, input, settings, capabilities);
                }
                result.put(input);
            }
        });
        return result;
    }

    /**
     * Here archive types OFF and WIN-ENC-DVR both count as no camera archive, which only changes
     * the default name prefix.
     */
    private JSONObject buildJSONInput(CameraProfileData inputData, EncoderSettings encoderSettings, int serialVersion)
    {
        boolean isCameraArchive = false;
        if(encoderSettings.has("archive_type"))
        {
            String archiveType = encoderSettings.getString("archive_type");
            isCameraArchive = !archiveType.equals("OFF") && !archiveType.equals("WIN-ENC-DVR");
        }

        JSONObject jsInput = new JSONObject();
        try
        {
            String namePrefix = (isCameraArchive)? CAMERA_INPUT_NAME_PREFIX:INPUT_NAME_PREFIX;
            // A missing or empty name falls back to the prefix plus the index plus one, so input 0
            // shows as Input 1, or Camera Input 1 with a camera archive.
            jsInput.put("name", (inputData.name != null && !inputData.name.isEmpty())? inputData.name:(namePrefix + (inputData.input + 1)));
            jsInput.put("index", inputData.input);
            jsInput.put("enabled", inputData.enabled == 1);
            jsInput.put("src_type", inputData.getSrcType());

            boolean ptzConfigurable = inputData.getPTZConfigurable();
            jsInput.put("ptz_configurable", ptzConfigurable);

            // PTZ fields are only reported for profiles that say they are configurable; others
            // return just the base fields.
            if ( ptzConfigurable )
            {
                jsInput.put("ptz_enabled", inputData.ptz_enabled == 1);
                jsInput.put("ptz_protocol", inputData.type);

                // A blank protocol leaves only ptz_enabled and ptz_protocol in the output.
                if (StringUtils.isNotBlank(inputData.type))
                {
                    if (inputData.type.equalsIgnoreCase("custom"))
                    {
                        // Stored custom settings are a JSON array string; blank values give an
                        // empty array, so the client always sees an array for custom.
                        if (StringUtils.isNotBlank(inputData.custom_ptz_settings))
                            jsInput.put("custom_ptz_settings", new JSONArray(inputData.custom_ptz_settings));
                        else
                            jsInput.put("custom_ptz_settings", new JSONArray());
                    }
                    else
                    {
                        jsInput.put("ptz_address", inputData.address);
                        // LAN inputs still carry the stored address here; getEncoderCameras
                        // replaces it with LAN afterwards through swapIPAddresses when their
                        // protocol allows LAN.
                        jsInput.put("ptz_port", (inputData.serial_port != null) ? inputData.serial_port : "");
                        jsInput.put("ptz_baud_rate", inputData.baud_rate);
                        if (serialVersion == 2)
                        {
                            jsInput.put("data_bits", inputData.data_bits);
                            jsInput.put("stop_bits", inputData.stop_bits);
                            jsInput.put("parity", inputData.parity);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // A failure stops filling this input, but the partly built object is still returned
            // and listed.
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception generating camera input response.", e);
        }
        return jsInput;
    }

    /**
     * Adds power_setting and allowed_ptz_ports from the capability input entry; with no entry the
     * input is returned unchanged.
     */
    private JSONObject addPhysicalProperties(int inputID, JSONObject input, EncoderSettings settings, EncoderCapabilities capabilities)
    {
        getInputForID(inputID, capabilities).ifPresent(inputInfo -> {
            try
            {
                String powerID = inputInfo.optString("power_id", "");
                // Without a matching power setting, an object with an empty options array is used,
                // so the client always gets an options list.
                JSONObject powerSetting = getPowerSettingForID(powerID, capabilities).orElse(new JSONObject().put("options", new JSONArray()));
                int powerSettingCurrentValue = 0;
                // With no power_id the current value is reported as 0; otherwise it is read from
                // the settings key named by power_id, and a failure there is logged and skips
                // allowed_ptz_ports too.
                if (!powerID.isEmpty())
                {
                    powerSettingCurrentValue = settings.getInteger(powerID);
                }

                powerSetting.put("current_value", powerSettingCurrentValue);

                input.put("power_setting", powerSetting);

                JSONArray allowed_com_ports = inputInfo.optJSONArray("allowed_ptz_ports");
                // org.json removes the key when the value is null, so inputs without
                // allowed_ptz_ports omit the field.
                input.put("allowed_ptz_ports", allowed_com_ports);
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().warn("Caught exception generating camera input properties.", e);
            }
         });

        return input;
    }

    /**
     * Returns each capability terminator entry with current_value set from the boolean settings
     * key that has the same id.
     */
    public JSONArray getTerminationSettings(EncoderSettings settings, EncoderCapabilities capabilities)
    {
        JSONArray result = new JSONArray();
        Optional<JSONArray> terminators = capabilities.getTermination();
        try
        {
            if (terminators.isPresent())
            {
                for ( int x = 0; x < terminators.get().length(); x ++)
                {
                    JSONObject currentTerminator = terminators.get().optJSONObject(x);
                    // A non-object entry or an unreadable setting throws, which ends the loop;
                    // entries added before it are still returned.
                    currentTerminator.put("current_value", settings.getBoolean(currentTerminator.optString("id")) );
                    result.put(currentTerminator);
                }
            }
        }
        catch(Exception e)
        {
            Slf4jLoggerManager.getSystemLogger().warn("Caught exception generating camera input properties.", e);
        }

        return result;
    }

    /**
     * Looks up the capability port entry by name, ignoring case, for the baud rate check.
     */
    private JSONObject getPortJSON(String id, EncoderCapabilities capabilities)
    {
        JSONObject[] portInfo = new JSONObject[1];
        capabilities.getAvailablePorts().ifPresent(ports -> {
            for(int i = 0; i < ports.length(); i++ )
            {
                portInfo[0] = ports.optJSONObject(i);
                if ( portInfo[0].optString("name").equalsIgnoreCase(id))
                    break;
            }
        });
        return portInfo[0];
    }

    private JSONArray getPortsForType(String type, EncoderCapabilities capabilities)
    {
        JSONArray result = new JSONArray();
        capabilities.getAvailablePorts().ifPresent(ports -> {
            for(int i = 0; i < ports.length(); i++ )
            {
                try
                {
                    JSONArray values = ports.getJSONObject(i).getJSONArray("values");
                    for (int j = 0; j < values.length(); j++)
                    {
                        if (values.getString(j).equals(type))
                        {
                            result.put(ports.getJSONObject(i));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return result;
    }

    private JSONObject booleansToInts(JSONObject input)
    {
        JSONArray array = input.getJSONArray("video_input_settings");
        for ( int x = 0; x < array.length(); x++ )
        {
            JSONObject videoInput = array.getJSONObject(x);
            videoInput.put("enabled", (videoInput.optBoolean("enabled", false)) ? 1 : 0 );
            videoInput.put("ptz_enabled", (videoInput.optBoolean("ptz_enabled", false)) ? 1 : 0 );
        }
        return input;
    }

    /**
     * Runs the power and termination checks only without a camera archive, then the input count
     * and PTZ checks in all cases. JSON and command errors become invalid_parameter; other
     * exception types pass through with their own codes.
     */
    private void validateCameraSettings(JSONObject data, EncoderSettings settings, boolean ptz, EncoderCapabilities capabilities)
    {
        try
        {
            boolean isCameraArchive = false;
            if (settings.has("archive_type"))
            {
                String archiveType = settings.getString("archive_type");
                // Any archive_type other than OFF counts as a camera archive here.
                isCameraArchive = !archiveType.equals("OFF");
            }

            // Power settings are only validated when no camera archive is set
            if (!isCameraArchive)
            {
                validatePowerSettings(data, capabilities);
            }

            // Termination settings are only validated when no camera archive is set
            if (!isCameraArchive)
            {
                validateTerminationSettings(data, capabilities);
            }

            validateVideoInputSettings (data, settings, ptz, capabilities);
        }
        catch(JSONException | TVICommandException e)
        {
            Slf4jLoggerManager.getSystemLogger().error("Exception while validating camera settings", e);
            throw new TVICommandException("invalid_parameter", e);
        }
    }

    /**
     * For each input sending termination, the input must exist in capabilities and have a
     * termination object; when its id is non-empty, the value must be one of that setting's
     * options.
     */
    private void validateTerminationSettings(JSONObject data, EncoderCapabilities capabilities)
    {
        JSONArray videoInputSettings = data.getJSONArray("video_input_settings");
        for(int i = 0; i < videoInputSettings.length(); ++i)
        {
            JSONObject videoInputConfig = videoInputSettings.getJSONObject(i);
            int inputIndex = videoInputConfig.getInt("index");
            if(videoInputConfig.has("termination"))
            {
                int terminationValue = videoInputConfig.getInt("termination");
                // getJSONObject throws when the capability input has no termination object, and
                // validateCameraSettings turns the JSONException into invalid_parameter.
                JSONObject terminationSetting = getInputForID(inputIndex, capabilities).orElseThrow(() -> new TVICommandException("invalid_parameter"))
                        .getJSONObject("termination");

                String id = terminationSetting.getString("id");
                if(id.isEmpty() == false)
                {
                    validateTerminationSetting(terminationValue, terminationSetting);
                }
            }
        }
    }

    /**
     * Collects each option's setting number and asks WebInputValidator.validateIn whether the
     * value is among them.
     */
    private void validateTerminationSetting(int terminationValue, JSONObject terminationSetting)
    {
        List<Integer> terminationOptions = new ArrayList<>();
        JSONArray terminationSettingOptions = terminationSetting.getJSONArray("options");
        for(int j = 0; j < terminationSettingOptions.length(); ++j)
        {
            JSONObject option = terminationSettingOptions.getJSONObject(j);
            terminationOptions.add(option.getInt("setting"));
        }
        WebInputValidator.validateIn(terminationValue, terminationOptions, allowedValue -> allowedValue.equals(terminationValue));
    }

    /**
     * Inputs sending power must exist in capabilities; when the input has a power_id, that setting
     * must exist and the value must be one of its option settings. Inputs without power_id accept
     * any value.
     */
    private void validatePowerSettings(JSONObject data, EncoderCapabilities capabilities)
    {
        JSONArray videoInputs = data.getJSONArray("video_input_settings");
        for(int i = 0; i < videoInputs.length(); ++i)
        {
            JSONObject videoInputConfig = videoInputs.getJSONObject(i);
            if(videoInputConfig.has("power"))
            {
                int powerSettingValue = videoInputConfig.getInt("power");
                int inputID = videoInputConfig.getInt("index");
                JSONObject physicalInputConfig = getInputForID(inputID, capabilities).orElseThrow(() -> new TVICommandException("invalid_parameter"));
                if(physicalInputConfig.has("power_id"))
                {
                    String powerID = physicalInputConfig.getString("power_id");
                    JSONObject powerSetting = getPowerSettingForID(powerID, capabilities).orElseThrow(() -> new TVICommandException("invalid_parameter"));
                    validatePowerSetting(powerSettingValue, powerSetting);
                }
            }
        }
    }

    private void validatePowerSetting(int powerSettingValue, JSONObject powerSetting)
    {
        List<Integer> powerSettingOptions = new ArrayList<>();
        JSONArray powerSettingOptionsJSON = powerSetting.getJSONArray("options");
        for(int j = 0; j < powerSettingOptionsJSON.length(); ++j)
        {
            JSONObject option = powerSettingOptionsJSON.getJSONObject(j);
            powerSettingOptions.add(option.getInt("setting"));
        }
        WebInputValidator.validateIn(powerSettingValue, powerSettingOptions, allowedValue -> allowedValue.equals(powerSettingValue));
    }

    private void validateVideoInputSettings(JSONObject data, EncoderSettings encoderSettings, boolean encoderHasPTZ, EncoderCapabilities encoderCapabilities)
    {

        List<CameraProfileData> settingsVideoInputSettings = encoderSettings.camera_profiles;
        // This is the same flag getEncoderCameras reports as can_view_all_inputs.
        boolean isCameraArchive = getCanViewAllInputs(encoderSettings, encoderCapabilities);

        JSONArray dataVideoInputSettings = data.getJSONArray("video_input_settings");
        // Must match num_inputs from GET: with 5 profiles the client sends 4 inputs when all
        // inputs can be viewed and 5 otherwise.
        int expectedAmountOfSettings = (isCameraArchive)? (settingsVideoInputSettings.size() -1): settingsVideoInputSettings.size();
        // Check to make sure that the client sent back the correct number of settings
        WebInputValidator.validateEquals(expectedAmountOfSettings, dataVideoInputSettings.length());

        if(encoderHasPTZ)
        {
            validatePTZSettings(encoderSettings, encoderCapabilities, dataVideoInputSettings);
        }
    }

    /**
     * The three maps are shared across all inputs and keyed by the resolved port, so conflicts
     * between different inputs in the same request are found.
     */
    private void validatePTZSettings(EncoderSettings encoderSettings, EncoderCapabilities encoderCapabilities, JSONArray dataVideoInputSettings)
    {
        PortInterrogator interrogator = new PortInterrogator(encoderSettings, encoderCapabilities);
        // When true, several inputs may share one port as long as they agree on protocol, device
        // and baud.
        boolean allow_shared_ptz_configuration = encoderCapabilities.isAllowedSharedPTZConfiguration();
        boolean supports_custom_ptz = encoderCapabilities.getSupportsCustomPTZ();

        //Validate the PTZ settings if the client sent back information for the PTZ tab.
        Map<String, String> portToPTZProtocol = new HashMap<>();
        Map<String, String> portToPTZPort = new HashMap<>();
        Map<String, Integer> portToPTZBaud = new HashMap<>();

        for(int i = 0; i < dataVideoInputSettings.length(); ++i)
        {
            JSONObject videoInput = dataVideoInputSettings.getJSONObject(i);

            // Only inputs that are enabled with PTZ on are checked; both flags must be present
            // booleans or a JSONException results.
            if (videoInput.getBoolean("enabled") && videoInput.getBoolean("ptz_enabled"))
            {
                String ptzProtocol = videoInput.getString("ptz_protocol");

                WebInputValidator.validateNotEmpty(ptzProtocol);
                if(!"custom".equals(ptzProtocol))
                {
                    // Named protocols must exist in the supported list, archive extras included;
                    // those marked configurable false skip the address, port, baud and sharing
                    // checks.
                    JSONObject ptzSettings = getPTZProtocolFromCapabilities(ptzProtocol, encoderSettings, encoderCapabilities).orElseThrow(() -> new TVICommandException("invalid_parameter"));
                    boolean configurable = ptzSettings.has("configurable") ? ptzSettings.getBoolean("configurable") : true;
                    if (configurable)
                    {
                        validateVideoInputAddress(videoInput, ptzSettings);
                        validateVideoInputPort(videoInput, ptzSettings, interrogator);
                        validateVideoInputBaudRate(videoInput, ptzSettings, encoderCapabilities);
                        // optString and optInt turn missing values into an empty device, which is
                        // not tracked, and baud 0.
                        checkSharedPTZConfig(interrogator, allow_shared_ptz_configuration, portToPTZProtocol, portToPTZPort, portToPTZBaud, ptzProtocol, videoInput.optString("ptz_port"), videoInput.optInt("ptz_baud_rate"));
                    }
                }
                else
                {
                    if(!supports_custom_ptz)
                    {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "custom_ptz_not_supported");
                    }
                    if (videoInput.has("custom_ptz_settings"))
                    {
                        try
                        {
                            JSONArray ptzSettings = videoInput.getJSONArray("custom_ptz_settings");
                            for(int k = 0; k < ptzSettings.length(); k++)
                            {
                                JSONObject customProtocol = ptzSettings.getJSONObject(k);
                                String com_device = customProtocol.getString("port");
                                // Each custom entry's id takes the place of the protocol name when
                                // checking shared ports.
                                checkSharedPTZConfig(interrogator, allow_shared_ptz_configuration, portToPTZProtocol, portToPTZPort, portToPTZBaud, customProtocol.getString("id"), com_device, customProtocol.getInt("baud"));
                            }
                        }
                        catch (JSONException ex)
                        {
                            // Malformed custom entries are reported as invalid_custom_ptz_settings
                            // rather than invalid_parameter.
                            Slf4jLoggerManager.getSystemLogger().warn("Failed to parse custom ptz settings.", ex);
                            throw RestErrorException.build(Response.Status.BAD_REQUEST, "invalid_custom_ptz_settings");
                        }
                    }
                    else
                    {
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "missing_custom_ptz_settings");
                    }
                }
            }
        }
    }

    /**
     * Empty devices, and devices the interrogator cannot map to a port, are not tracked. Without
     * sharing, a second input on the same port fails with port_in_use; with sharing, it must
     * repeat the first protocol, device and baud. For example, a port first seen at 9600 baud and
     * again at 4800 fails with shared_ptz_configuration_mismatch.
     */
    private void checkSharedPTZConfig(PortInterrogator interrogator, boolean allow_shared_ptz_configuration, Map<String, String> portToPTZProtocol, Map<String, String> portToPTZPort, Map<String, Integer> portToPTZBaud, String ptzProtocol, String com_device, int baud)
    {
        if (!StringUtils.isEmpty(com_device))
        {
            // The same interrogator, built from the current settings, also resolves ports in
            // validateVideoInputPort.
            interrogator.getPort(com_device).ifPresent(com_port -> {
                if (!allow_shared_ptz_configuration)
                {
                    if (portToPTZProtocol.containsKey(com_port))
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "port_in_use");
                }
                else if (portToPTZProtocol.containsKey(com_port))
                {
                    if (!ptzProtocol.equals(portToPTZProtocol.get(com_port)) || !com_device.equals(portToPTZPort.get(com_port)) || baud != portToPTZBaud.get(com_port))
                        throw RestErrorException.build(Response.Status.BAD_REQUEST, "shared_ptz_configuration_mismatch");
                }
                // All three maps are updated together, so the baud lookup above never unboxes a
                // missing value.
                portToPTZProtocol.put(com_port, ptzProtocol);
                portToPTZPort.put(com_port, com_device);
                portToPTZBaud.put(com_port, baud);
            });
        }
    }

    /**
     * Only protocols with a non-zero num_addresses require an address;
     * WebInputValidator.validateRange checks it against 0 and that count.
     */
    private void validateVideoInputAddress(JSONObject videoInput, JSONObject ptzSettings)
    {
        boolean addressesSpecified = ptzSettings.has("num_addresses") && ptzSettings.getInt("num_addresses") != 0;
        if(addressesSpecified)
        {
            int address = videoInput.getInt("ptz_address");
            WebInputValidator.validateRange(address, 0, ptzSettings.getInt("num_addresses"));
        }
    }

    /**
     * Only protocols with a non-empty ptz_ports list require a port; LAN passes without further
     * checks.
     */
    private void validateVideoInputPort(JSONObject videoInput, JSONObject ptzSettings, PortInterrogator interrogator)
    {
        boolean portsSpecified = ptzSettings.has("ptz_ports") && ptzSettings.getJSONArray("ptz_ports").length() != 0;
        if(portsSpecified)
        {
            String ptz_port = videoInput.getString("ptz_port");
            WebInputValidator.validateNotEmpty(ptz_port);

            if (!LAN_PTZ.equals(ptz_port))
            {
                // The client's device name is resolved to a port name, which must appear in the
                // protocol's ptz_ports and be usable for PTZ according to the interrogator.
                String ptz_com_name = interrogator.getPort(ptz_port).orElseThrow(() -> new TVICommandException("invalid_parameter"));
                JSONArray allowedPorts = ptzSettings.getJSONArray("ptz_ports");

                boolean isValid = false;
                for(int portNumber = 0; portNumber < allowedPorts.length(); ++portNumber)
                {
                    if(ptz_com_name.equals(allowedPorts.getString(portNumber)))
                    {
                        isValid = true;
                        break;
                    }
                }

                if(isValid == false)
                {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "ptz_port_not_supported");
                }

                // Check if the COM port is in use
                if(interrogator.canUsePort(ptz_com_name, PortUser.PORT_USER_PTZ) == false)
                {
                    throw RestErrorException.build(Response.Status.BAD_REQUEST, "ptz_port_in_use");
                }
            }
        }
    }

    /**
     * Unlike the port check, this always requires a non-empty ptz_port. LAN skips the baud check;
     * otherwise the device is resolved through PortFinder and the entered baud must be one of that
     * port's baud_rates.
     */
    private void validateVideoInputBaudRate(JSONObject videoInput, JSONObject ptzSettings, EncoderCapabilities capabilities)
    {
        String ptz_port = videoInput.getString("ptz_port");
        WebInputValidator.validateNotEmpty(ptz_port);
        PortFinder finder = new PortFinder(capabilities);

        if (!LAN_PTZ.equals(ptz_port))
        {
            String ptz_com_name = finder.findFromDevice(ptz_port).orElseThrow(() -> new TVICommandException("invalid_parameter"));
            JSONObject portInfo = getPortJSON(ptz_com_name, capabilities);

            int enteredBaud = videoInput.getInt("ptz_baud_rate");
            JSONArray allowedBaudRates = portInfo.getJSONArray("baud_rates");
            List<Integer> baudRateList = new ArrayList<>();
            for(int portNumber = 0; portNumber < allowedBaudRates.length(); ++portNumber)
            {
                int baudVal = allowedBaudRates.getInt(portNumber);
                baudRateList.add(baudVal);
            }
            WebInputValidator.validateIn(enteredBaud, baudRateList, allowedValue -> allowedValue.equals(enteredBaud));
        }
    }
}
