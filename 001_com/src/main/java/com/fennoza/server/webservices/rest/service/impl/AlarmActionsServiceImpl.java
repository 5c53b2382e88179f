/*
 * Builds the list of alarm actions that a user may configure on one encoder, each with the
 * parameter descriptions a client needs to fill in. getActionsForEncoder resolves the encoder's
 * principal and loads its capabilities and settings from the controller caches. It then parses the
 * alarm actions declared in those capabilities and keeps only those that checkAction allows. Each
 * kept action gets its parameters from getParamsForEncoderActionsType, which either templates the
 * options the encoder supplied (templateParams, doSubstituteParamValues) or builds a fixed set per
 * action type. The helper builders resolve the encoder by id again on each call and read the
 * controller caches, the stream service or the lookup singletons; the only state kept between
 * calls is the injected collaborators.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.data.CameraControlData201;
import com.fennoza.protocol.xml.data.CameraInputData;
import com.fennoza.protocol.xml.data.CameraPresetData;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmAction;
import com.fennoza.server.cams.data.ParamDescription;
import com.fennoza.server.cams.data.ParamValue;
import com.fennoza.server.configuration.policy.PolicyType;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.PTZPresetInfoDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.EncoderVideoInputUtils;
import com.fennoza.server.webservices.rest.service.AlarmActionsService;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.json.OrgJSONUtils;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActionsServiceImpl implements AlarmActionsService
{
    /**
     * Principal lookup by id, used for both the user id and the encoder id throughout.
     */
    private PrincipalManagementProvider principalManagementProvider;
    private AccessControlProvider accessControlProvider;
    /**
     * Source of the cached component info and encoder settings, keyed by the encoder principal's
     * UUID rather than by the id string.
     */
    private Controller controller;
    /**
     * Used only to deserialize the capability alarm-action JSON into AlarmAction objects.
     */
    private ObjectMapper objectMapper;
    private StreamService streamService;
    /**
     * The first character must be a digit or '+', followed by 1 to 16 digits, so 2 to 17
     * characters in all; "+447700" matches, while "+" alone or "12-34" does not.
     */
    private static final String ENCODER_PHONE_NUMBER_REGEX="^[0-9+][0-9]{1,16}$";

    public AlarmActionsServiceImpl(@Context PrincipalManagementProvider principalManagementProvider,
                                   @Context AccessControlProvider accessControlProvider,
                                   @Context Controller controller,
                                   @Context ObjectMapper objectMapper,
                                   @Context StreamService streamService)
    {
        this.principalManagementProvider = principalManagementProvider;
        this.accessControlProvider = accessControlProvider;
        this.controller = controller;
        this.objectMapper = objectMapper;
        this.streamService = streamService;
    }

    /**
     * Throws NotFoundException if the encoder principal, its cached component info, its
     * capabilities or its cached settings cannot be found. Returns an empty list if the
     * capabilities declare no alarm actions. A JSONException or IOException raised while parsing
     * or building params is caught inside the lambda, so the actions added before the failure are
     * still returned. A NotFoundException from the param builders is not caught and propagates to
     * the caller.
     */
    @Override
    public List<AlarmAction> getActionsForEncoder(String userId, String encoderId)
    {
        Slf4jLoggerManager.getSystemLogger().info("AlarmActionsService getActionsForEncoder " +encoderId);

        RBACPrincipal principal = principalManagementProvider.getPrincipal(encoderId).orElseThrow(
                () -> new NotFoundException("Encoder not found: " + encoderId)
        );

        List<AlarmAction> alarmActions = new ArrayList<>();

        // Two separate messages tell apart a missing cache entry and capabilities that could not
        // be built from that entry.
        EncoderCapabilities caps = EncoderCapabilitiesFactory.build(
                controller.getCachedComponentInfo(principal.getUuid()).orElseThrow(
                        () -> new NotFoundException("Failed to load encoder component info: " + encoderId)
                )
        ).orElseThrow(
                () -> new NotFoundException("Failed to load encoder capabillities: " + encoderId)
        );

        // The settings are loaded up front because checkAction needs the camera profiles to decide
        // whether the "ptz" action is offered.
        EncoderSettings encoderSettings = controller.getCachedEncoderSettings(principal.getUuid()).orElseThrow(
                () -> new NotFoundException("Failed to load encoder settings: " + encoderId)
        );

        caps.getEncoderAlarmActions().ifPresent(json -> {
            try
            {
                // The capability JSON is streamed through the injected mapper into a typed list.
                // Parsing fails as a whole before any action is filtered.
                List<AlarmAction> players = objectMapper.readValue(
                        json.traverse(),
                        new TypeReference<List<AlarmAction>>() {}
                );
                for(AlarmAction alarmAction: players)
                {
                    // A null array element deserializes to a null entry and is skipped. Permission
                    // and availability are checked first, so params are built only for actions the
                    // user will see.
                    if (alarmAction != null && checkAction(userId, encoderId, alarmAction.getAction(), encoderSettings))
                    {
                        // The params are set on the deserialized object itself, which is then
                        // returned to the caller.
                        alarmAction.setParams(
                                getParamsForEncoderActionsType(alarmAction, encoderId, caps));
                        alarmActions.add(alarmAction);
                    }
                }

            }
            catch (JSONException | IOException e)
            {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to parse action from capabilities.", e);
            }
        });

        return alarmActions;
    }

    /**
     * Maps an action name to the check that gates it. Names with no case here are allowed, and
     * whether they then succeed depends on getParamsForEncoderActionsType, which throws for an
     * unrecognised name that carries no options. The action must be non-null, because a switch on
     * a null String throws NullPointerException.
     */
    public boolean checkAction(String userId, String encoderId, String action, EncoderSettings encoderSettings)
    {
        switch (action)
        {
            // The three recording actions share one permission, so a user who may start recording
            // may also stop it.
            case "rec":
            case "rec_pre":
            case "rec_stop":
                return checkActionsPermissions(userId, encoderId, Permission.PermissionType.START_STOP_ARCHIVING);

            case "quickformat":
                return checkActionsPermissions(userId, encoderId, Permission.PermissionType.MANAGE_RECORDING_STORAGE);

            case "live_input":
                return checkActionsPermissions(userId, encoderId, Permission.PermissionType.SWITCH_VIDEO_INPUT);

            // No permission is checked here. The action is offered only if some camera profile has
            // ptz_enabled above 0 and the DAO holds at least one preset for that profile's input.
            // For example, with profiles for inputs 0 (ptz_enabled 0) and 1 (ptz_enabled 1, two
            // presets), the result is true. An unknown encoder yields false.
            case "ptz":
                try
                {
                    return principalManagementProvider.getPrincipal(encoderId).map(
                            encoder ->
                                    encoderSettings.camera_profiles.stream().anyMatch(
                                            profile -> profile.ptz_enabled > 0
                                                    && AppDataManager.getInstance().getPTZPresetInfoDAO().getPresets(encoder.getUuid(), profile.input).size() > 0))
                             .orElse(false);
                }
                catch(Exception ex)
                {
                    // Any failure, such as a DAO error, is logged and hides the action instead of
                    // failing the whole listing.
                    Slf4jLoggerManager.getSystemLogger().warn("Failed to check if encoder can do move to preset action.", ex);
                    return false;
                }

            default:
                return true;
        }
    }

    /**
     * Returns false unless both the user and the encoder resolve to principals; every listed
     * permission must then be held, through hasAllPermissions. The variable named recorderO holds
     * the user's principal.
     */
    private boolean checkActionsPermissions(String userId, String encoderId, Permission.PermissionType... permissionTypes)
    {
        Optional<RBACPrincipal> recorderO = principalManagementProvider.getPrincipal(userId);
        Optional<RBACPrincipal> encoderO = principalManagementProvider.getPrincipal(encoderId);
        if(recorderO.isPresent() && encoderO.isPresent())
        {
            return accessControlProvider.hasAllPermissions(recorderO.get(), encoderO.get(), Arrays.asList(permissionTypes));
        }

        return false;
    }

    /**
     * Rewrites one description in place and recurses into the descriptions nested under its
     * values. Value replacements run first, then at most one placeholder type is expanded into
     * generated values, and finally '@' in the name is rewritten. paramType and paramName must be
     * non-null, because both are dereferenced unconditionally.
     */
    private void doSubstituteParamValues(ParamDescription paramDescription, Map<String, String> replacements,
                                         String encoderID)
    {
        if (paramDescription.getParamValue() != null)
        {
            Arrays.stream(paramDescription.getParamValue()).forEach(
                paramValue -> {
                    // Nested descriptions are handled depth-first, before this value's own
                    // replacement.
                    if (paramValue.getNested() != null)
                    {
                        for (ParamDescription par: paramValue.getNested())
                        {
                            doSubstituteParamValues(par, replacements, encoderID);
                        }

                    }
                    // Only a value that equals a key exactly is replaced. For example,
                    // "$HIGH_QUALITY_REC_PROFILE_NAME$" becomes the policy enum name, while a
                    // value that merely contains the placeholder is left unchanged.
                    if (replacements.containsKey(paramValue.getValue()))
                    {
                        paramValue.setValue(replacements.get(paramValue.getValue()));
                    }

                }
            );
        }

        // Matches "$VIDEO_INPUTS$" or "$VIDEO_INPUTS:<list>$" where the list contains no '$'.
        // "$VIDEO_INPUTS_BY_STREAM$" does not match, because the character after VIDEO_INPUTS must
        // be ':' or '$'.
        if (paramDescription.getParamType().matches("\\$VIDEO_INPUTS(?::[^$]+)?\\$"))
        {
            String paramType = paramDescription.getParamType();
            // Stripping the enclosing '$' and splitting on ':' turns "$VIDEO_INPUTS:x,y$" into
            // ["VIDEO_INPUTS", "x,y"].
            paramType = paramType.substring(1, paramType.length() - 1);
            String[] paramComponents = paramType.split(":");
            // A suffix with further colons, such as "$VIDEO_INPUTS:a:b$", splits into three parts
            // and falls to the unfiltered branch.
            if (paramComponents.length == 2)
            {
                // Format:
                // $VIDEO_INPUTS:<srcType>,<srcType>$
                // produces a list of the video inputs whose source type is one of the listed ones
                String[] srcTypes = paramComponents[1].split(",");
                List<ParamValue> videoInputsList = buildAvailableInputs(encoderID, new HashSet<String>(Arrays.asList(srcTypes)));
                // Any values the description already had, including ones just substituted above,
                // are replaced wholesale.
                paramDescription.setParamValue(videoInputsList.toArray(new ParamValue[0]));
            }
            else
            {
                // Format:
                // $VIDEO_INPUTS$
                // produces a list of all video inputs
                List<ParamValue> videoInputsList = buildAvailableInputs(encoderID, Collections.emptySet());
                paramDescription.setParamValue(videoInputsList.toArray(new ParamValue[0]));
            }
            // Resetting the type means the checks that follow cannot match the same description a
            // second time.
            paramDescription.setParamType("singleselect_icon");
        }
        // The placeholder must match exactly; no suffix form is accepted.
        if (paramDescription.getParamType().equals("$OUTPUT_STREAMS$"))
        {
            List<ParamValue> streamList = buildStreamList(encoderID);
            paramDescription.setParamValue(streamList.toArray(new ParamValue[0]));
            paramDescription.setParamType("singleselect_icon");
        }
        // The original param name becomes the name of the selector nested under each stream, and
        // this description is renamed to the stream param. For example,
        // "$VIDEO_INPUTS_BY_STREAM:out$" with name "cam" yields an outer param "out" whose stream
        // values each nest a "cam" input selector.
        if (paramDescription.getParamType().matches("\\$VIDEO_INPUTS_BY_STREAM(?::[^$]+)?\\$"))
        {
            String paramType = paramDescription.getParamType();
            paramType = paramType.substring(1, paramType.length() - 1);
            String[] paramComponents = paramType.split(":");
            // The name is captured before the rename below overwrites it.
            String videoInputsParam = paramDescription.getParamName();
            String videoStreamParam = "stream";
            if (paramComponents.length == 2)
            {
                videoStreamParam = paramComponents[1];
            }
            paramDescription.setParamName(videoStreamParam);
            paramDescription.setParamFriendlyName("Output stream");
            List<ParamValue> videoInputsByStreamList = buildVideoInputsByStream(encoderID, videoInputsParam);
            paramDescription.setParamValue(videoInputsByStreamList.toArray(new ParamValue[0]));
            paramDescription.setParamType("singleselect_icon");
        }
        // Substitute the '@' character to indicate frontend-only items.
        paramDescription.setParamName(paramDescription.getParamName().replace("@", "frontend_only_"));
    }

    /**
     * Mutates the given list's elements and returns the same list, with the two recording-profile
     * placeholders mapped to policy enum names.
     */
    protected List<ParamDescription> templateParams(String encoderID, List<ParamDescription> params)
    {
        Map<String, String> replacements = new HashMap<>();
        replacements.put("$HIGH_QUALITY_REC_PROFILE_NAME$", PolicyType.ENCODER_RECORDING_PROFILE_POLICY_HIGH.name());
        replacements.put("$LOW_QUALITY_REC_PROFILE_NAME$", PolicyType.ENCODER_RECORDING_PROFILE_POLICY_LOW.name());
        params.forEach(
                p -> doSubstituteParamValues(p, replacements, encoderID)
        );
        return params;
    }

    /**
     * Options supplied by the encoder take precedence and are only templated. Otherwise a fixed
     * set is built for each known action. An unknown action throws NotFoundException, which
     * getActionsForEncoder does not catch. "quickformat" yields an empty list.
     */
    protected List<ParamDescription> getParamsForEncoderActionsType(AlarmAction alarmAction, String encoderId, EncoderCapabilities caps) {

        if (alarmAction.getOptions() != null)
        {
            return templateParams(encoderId, alarmAction.getOptions());
        }

        List<ParamDescription> params = new ArrayList<>();
        switch (alarmAction.getAction()) {
            case "rec":
                // A numeric range from 1 to 9999 seconds in steps of 1, defaulting to 30.
                ParamDescription duration = rangeSeconds(1L, 9999L, 1L, 30L);
                params.add(duration);
                break;

            case "rec_pre":
                // A frontend-only choice: "off" records until stopped, while "specified" nests the
                // same 1–9999 second duration range under that value.
                ParamDescription durationOpt1 = new ParamDescription(
                        "frontend_only_opt_duration",
                        "Recording duration",
                        "singleselect_icon",
                        new ParamValue[] {
                            new ParamValue(
                                "Until stopped",
                                "off"),
                            new ParamValue(
                                "Duration(secs)",
                                "specified",
                                new ParamDescription[] { rangeSeconds(1L, 9999L, 1L, 30L) })
                        },
                        ""
                );
                params.add(durationOpt1);

                // Pre-roll values are seconds as digit strings, and the pattern accepts digits
                // only.
                ParamDescription preRoll = new ParamDescription(
                    "pre_roll",
                    "Pre-roll duration",
                    "singleselect_icon",
                    new ParamValue[] {
                            new ParamValue("None", "0"),
                            new ParamValue("5 seconds", "5"),
                            new ParamValue("15 seconds", "15"),
                            new ParamValue("30 seconds", "30")
                    },
                    "^\\d+$"
                );
                params.add(preRoll);
                break;

            case "rec_stop":
                // Post-record values are in seconds, so "5 minutes" is sent as "300".
                ParamDescription postRecord = new ParamDescription(
                        "post_record",
                        "Post-record duration",
                        "singleselect_icon",
                        new ParamValue[] {
                                new ParamValue("None", "0"),
                                new ParamValue("1 minute", "60"),
                                new ParamValue("5 minutes", "300"),
                                new ParamValue("10 minutes", "600"),
                                new ParamValue("15 minutes", "900")
                        },
                        "^\\d+$"
                );
                params.add(postRecord);
                break;

            case "quickformat":
                break;

            case "sms":
                params.add(new ParamDescription(
                        "dest",
                        "Phone number",
                        "string",
                        ENCODER_PHONE_NUMBER_REGEX,
                        16,
                        false
                ));
                break;

            case "sms_template":
                // Same phone-number field as the "sms" action, followed by the message and the
                // token list.
                params.add(new ParamDescription(
                        "dest",
                        "Phone number",
                        "string",
                        ENCODER_PHONE_NUMBER_REGEX,
                        16,
                        false
                ));
                // The message accepts any single-line text up to 160 characters. The extra
                // trailing flag sets a constructor option that the "dest" field leaves out.
                params.add(new ParamDescription(
                        "template",
                        "Message",
                        "string",
                        "^.*$",
                        160,
                        false,
                        true
                ));
                // Lists the tokens available for the template, each given by a single value.
                params.add(new ParamDescription(
                    "template_token",
                    "Template Token",
                    "string",
                    new ParamValue[]{
                            new ParamValue("$ENCODER_NAME$"),
                            new ParamValue("$SERVER_NAME$"),
                            new ParamValue("$ALERT_TITLE$"),
                            new ParamValue("$EVENT:X$")
                    },
                    ""));
                break;

            case "live_input":
                // An empty filter set means every input is listed. Disabled IP cameras are
                // dropped, and other disabled inputs are kept but marked not enabled.
                List<ParamValue> input = buildAvailableInputs(encoderId, Collections.emptySet());

                params.add(new ParamDescription(
                    "input",
                    "Video input",
                    "singleselect_icon",
                    input.toArray(new ParamValue[input.size()]),
                    ""
                    ));
                break;

            case "relay":
                RBACPrincipal principal =
                        principalManagementProvider.getPrincipal(encoderId).orElseThrow(
                                () -> new NotFoundException("Encoder not found: " + encoderId));

                // Unlike powerRailsFor, a missing cache entry or a failed build yields null here
                // instead of an exception.
                EncoderCapabilities encoderCapabilities = EncoderCapabilitiesFactory.build(
                        controller.getCachedComponentInfo(principal.getUuid()).orElse(null)).orElse(null);

                List<ParamValue> relayOutputs = new ArrayList<>();

                encoderCapabilities.getPowerSettings().ifPresent(

                        settings -> {

                            // Only JSON objects flagged is_relay true become options; non-object
                            // entries make optJSONObject return null and are skipped.
                            for (int i = 0; i < settings.length(); i++)
                            {
                                JSONObject relay = settings.optJSONObject(i);
                                if (relay != null && relay.optBoolean("is_relay", false))
                                {
                                    // A relay without a name is numbered by its position among the
                                    // relays found so far, so the third unnamed relay becomes
                                    // "Relay Output 3". A relay without "id" makes getString throw
                                    // JSONException, which getActionsForEncoder catches.
                                    relayOutputs.add(new ParamValue(
                                            relay.optString("name", "Relay Output " + (relayOutputs.size() + 1)),
                                            relay.getString("id")));
                                }
                            }
                        }
                );

                // The relay selector is added only when at least one relay was found, but the
                // duration and switch params are always added.
                if (relayOutputs.size() > 0)
                {
                    params.add(new ParamDescription(
                            "id",
                            "Relay output",
                            "singleselect_icon",
                            relayOutputs.toArray(new ParamValue[relayOutputs.size()]),
                            "^.+$"
                    ));
                }
                params.add(rangeSeconds(1L, 9999L, 1L, 30L));

                // The switch state is sent as "1" for powered and "0" for off.
                params.add(new ParamDescription(
                    "on",
                    "Switch relay",
                    "singleselect_icon",
                    new ParamValue[] { new ParamValue("Powered", "1"), new ParamValue("Off", "0") },
                    "^\\d+$")
                );
                break;
            // The power-rail selector is followed by the same 1–9999 second duration.
            case "power_rail":
                params.add(powerRailsFor(encoderId));
                params.add(rangeSeconds(1L, 9999L, 1L, 30L));
                break;
            case "ptz":
                // The encoder is resolved twice into ptzPrincipal and player, and both refer to
                // the same principal.
                RBACPrincipal ptzPrincipal =
                        principalManagementProvider.getPrincipal(encoderId).orElseThrow(
                                () -> new NotFoundException("Encoder not found: " + encoderId));

                List<ParamValue> presets = new ArrayList<>();
                PTZPresetInfoDAO ptzDAO = AppDataManager.getInstance().getPTZPresetInfoDAO();

                RBACPrincipal player =
                        principalManagementProvider.getPrincipal(encoderId).orElseThrow(
                                () -> new NotFoundException("Encoder not found: " + encoderId));

                EncoderCapabilities recorderCaps = EncoderCapabilitiesFactory.build(
                        controller.getCachedComponentInfo(ptzPrincipal.getUuid()).orElse(null)).orElse(null);

                EncoderSettings encoderSettings = controller.getCachedEncoderSettings(ptzPrincipal.getUuid()).orElse(null);

                // Presets are requested with input -1 instead of one profile's input; each
                // returned entry carries its own camera input id, which is used to match it to a
                // profile.
                List<CameraPresetData> ptzData = ptzDAO.getPresets(player.getUuid(), -1);

                // Collectors.toMap throws IllegalStateException if two camera profiles share an
                // input number.
                Map<Integer, CameraProfileData> inputToProfile = encoderSettings.camera_profiles.stream()
                        .collect(Collectors.toMap(p -> p.input, p -> p));

                // Capability inputs are keyed by their "index", which optInt reads as 0 when
                // absent; no video inputs gives an empty map.
                Map<Integer, JSONObject> inputToInfo = OrgJSONUtils.toMap(
                        jo -> jo.optInt("index"), recorderCaps.getVideoInputs().orElseGet(JSONArray::new));

                for (CameraPresetData presetData: ptzData)
                {
                    List<ParamValue> options = new ArrayList<>();
                    // Each stored preset becomes an option labelled "key - name", e.g. "3 - Gate",
                    // with the value "3".
                    for (Map.Entry<Integer, String> entry: presetData.getPresets().entrySet())
                    {
                        options.add(new ParamValue(
                            entry.getKey() + " - " + entry.getValue(),
                            entry.getKey().toString()
                        ));
                    }

                    CameraProfileData profile = inputToProfile.get(presetData.getCameraInputId());
                    // Presets for an input that has no camera profile are left out.
                    if (profile == null)
                    {
                        continue;
                    }

                    JSONObject camInputInfo = inputToInfo.get(profile.input);

                    // Each input becomes one value, keyed by input number, with its own nested
                    // preset selector.
                    presets.add(
                        new ParamValue(
                            EncoderVideoInputUtils.buildInputName(profile, camInputInfo),
                            Integer.toString(profile.input),
                            new ParamDescription[]{new ParamDescription(
                                "preset",
                                "Presets",
                                "singleselect_icon",
                                options.toArray(new ParamValue[options.size()]),
                                "")}
                            ));
                }

                params.add(new ParamDescription(
                    "input",
                    "Video input",
                    "singleselect_icon",
                    presets.toArray(new ParamValue[presets.size()]),
                    ""));
                break;

            default:
                throw new NotFoundException("Unknown action type: " + alarmAction.getAction());
        }

        return params;
    }

    /**
     * Unlike the "relay" case, throws NotFoundException when the capabilities cannot be built.
     * Power settings without "alarm_actions", or without a non-empty id and name, are skipped. The
     * returned description is built even when no rail qualifies, in which case it has no values.
     */
    public ParamDescription powerRailsFor(String encoderId)
    {
        RBACPrincipal principal =
                principalManagementProvider.getPrincipal(encoderId).orElseThrow(
                        () -> new NotFoundException("Encoder not found: " + encoderId));

        EncoderCapabilities encoderCapabilities = EncoderCapabilitiesFactory.build(
                controller.getCachedComponentInfo(principal.getUuid())).orElseThrow(
                () -> new NotFoundException("Failed to load encoder capabilities: " + encoderId)
        );

        List<ParamValue> powerRailOutputs = new ArrayList<>();

        // Missing power settings become an empty array, so the result is an empty selector rather
        // than an error.
        OrgJSONUtils.toList(jo -> jo, encoderCapabilities.getPowerSettings().orElseGet(JSONArray::new))
            .stream()
            .filter(ps -> ps.has("alarm_actions"))
            .forEach(powerSetting -> {
                List<ParamValue> options = new ArrayList<>();
                JSONArray actions = powerSetting.optJSONArray("alarm_actions");
                String id = powerSetting.optString("id");
                String name = powerSetting.optString("name");
                if (actions != null && !StringUtils.isEmpty(id) && !StringUtils.isEmpty(name))
                {
                    int i = 0;
                    for (; i < actions.length(); ++i)
                    {
                        JSONObject action = actions.optJSONObject(i);
                        if (action != null)
                        {
                            String label = action.optString("name");
                            // -1 is the default that marks a missing "setting". Entries whose
                            // setting is 6 are also dropped. For example,
                            // [{name:"On",setting:1},{name:"X",setting:6},{setting:2}] yields only
                            // the option "On" with value "1".
                            int setting = action.optInt("setting", -1);
                            if (!StringUtils.isEmpty(label) && setting != -1 && setting != 6)
                            {
                                options.add(new ParamValue(label, Integer.toString(setting)));
                            }
                        }
                    }
                    // A rail is added even when all of its actions were filtered out, leaving it
                    // with an empty "option" selector.
                    ParamDescription pd = new ParamDescription("option", "On/Off", "singleselect_icon",
                            options.toArray(new ParamValue[options.size()]), "");
                    ParamDescription[] toggle = new ParamDescription[] { pd };
                    powerRailOutputs.add(new ParamValue(name, id, toggle));
                }
            });

        return new ParamDescription(
                "power_rail",
                "Switch power",
                "singleselect_icon",
                powerRailOutputs.toArray(new ParamValue[powerRailOutputs.size()]),
                "");
    }

    /**
     * A free-text duration of 1 to 4 digits, so values from 0 to 9999 are accepted.
     */
    private static ParamDescription durationSeconds()
    {
        return new ParamDescription(
                "duration",
                "Duration(secs)",
                "string",
                "^[0-9]{1,4}$");
    }

    /**
     * Every range built here uses the name "duration", so a list may contain only one such range.
     */
    private static ParamDescription rangeSeconds(long min, long max, long step, long defaultValue)
    {
        return new ParamDescription(
                "duration",
                "Duration(secs)",
                "numeric-range",
                min,
                max,
                step,
                defaultValue);
    }

    /**
     * An empty set disables source-type filtering. Throws NotFoundException when the encoder, its
     * component info, its capabilities or its settings are missing. Each input is reported through
     * a callback that pairs its camera profile with the matching capability JSON, and the result
     * keeps the callback order.
     */
    public List<ParamValue> buildAvailableInputs(String encoderID, final Set<String> filterBySrcTypes)
    {
        final ArrayList<ParamValue> availableVideoInputsList = new ArrayList<>();
        RBACPrincipal principal = principalManagementProvider.getPrincipal(encoderID)
                .orElseThrow(() -> new NotFoundException("Encoder not found: " + encoderID));
        EncoderCapabilities encoderCapabilities = EncoderCapabilitiesFactory.build(
                controller.getCachedComponentInfo(principal.getUuid())
                        .orElseThrow(
                                () -> new NotFoundException("Failed to load encoder component info: " + encoderID)
                        )
        ).orElseThrow(
                () -> new NotFoundException("Failed to load encoder capabilities: " + encoderID)
        );
        EncoderSettings encoderSettings = controller.getCachedEncoderSettings(principal.getUuid())
                .orElseThrow(() -> new NotFoundException("Encoder settings: " + encoderID));

        EncoderVideoInputUtils.forEachVideoInput(encoderCapabilities, encoderSettings, (CameraProfileData profile, JSONObject videoInput) -> {
            if (filterBySrcTypes.size() != 0 && !filterBySrcTypes.contains(profile.getSrcType()))
            {
                // A set of srcTypes was specified, but does not contain this input.
                return;
            }
            if ("ipcamera".equals(profile.getSrcType()) && profile.enabled <= 0)
            {
                // IP Cameras which are not enabled should be excluded from the list entirely.
                return;
            }
            String name = EncoderVideoInputUtils.buildInputName(profile, videoInput);
            // The value sent back is the profile's input number as a string.
            ParamValue paramValue = new ParamValue(name, Integer.toString(profile.input));
            // Disabled inputs that are not IP cameras stay in the list, but their value is marked
            // not enabled.
            paramValue.setEnabled(profile.enabled > 0);
            availableVideoInputsList.add(paramValue);
        });

        return availableVideoInputsList;
    }

    /**
     * Lists the encoder's streams with the stream id as the value. A StreamException becomes a 500
     * error with a generic message, while a NotFoundException for an unknown encoder passes
     * through unchanged.
     */
    public List<ParamValue> buildStreamList(String encoderID)
    {
        try
        {
            List<ParamValue> streamsList = new ArrayList<>();
            RBACPrincipal principal = principalManagementProvider.getPrincipal(encoderID)
                    .orElseThrow(() -> new NotFoundException("Encoder not found: " + encoderID));
            List<EVStream> streams = streamService.getForEncoder(principal);
            for (EVStream stream: streams)
            {
                streamsList.add(new ParamValue(stream.getName(), stream.getStreamId().toString()));
            }

            return streamsList;
        }
        catch(StreamException ex)
        {
            throw RestErrorException.build(
                Response.Status.INTERNAL_SERVER_ERROR,
                "exception");
        }
    }
    /**
     * Builds one value per encoder stream, nesting a selector of the enabled camera inputs mapped
     * to that stream's index. A stream with no camera control data still appears, with an empty
     * selector. Errors are handled as in buildStreamList.
     */
    public List<ParamValue> buildVideoInputsByStream(String encoderID, String videoInputsParam)
    {
        try
        {
            List<ParamValue> streamsList = new ArrayList<>();
            RBACPrincipal encoderPrincipal =
                    principalManagementProvider.getPrincipal(encoderID).orElseThrow(
                            () -> new NotFoundException("Encoder not found: " + encoderID));

            List<EVStream> encoderStreams = streamService.getForEncoder(encoderPrincipal);

            // The camera control data comes from the lookup singletons, keyed by the encoder's
            // control id rather than by the principal.
            ControlID encoderControlID = ControlLookup.instance().getControlID(encoderID);
            Map<Integer, CameraControlData201> streamIndexToCameraControl =
                    StreamLookup.instance().getCameraControlDataByStreamIndex(encoderControlID);
            for (EVStream stream : encoderStreams)
            {
                CameraControlData201 cameraControlDataForStream = streamIndexToCameraControl.get(stream.getIndex());
                List<ParamValue> videoInputsList = new ArrayList<>();

                if (cameraControlDataForStream != null)
                {
                    for (CameraInputData cid: cameraControlDataForStream.camera_inputs.values())
                    {
                        // Only inputs whose enabled flag is exactly 1 are offered.
                        if (cid.enabled == 1)
                        {
                            videoInputsList.add(new ParamValue(cid.name, Integer.toString(cid.id)));
                        }
                    }
                }

                // The value here is the stream index, not the stream id that buildStreamList uses,
                // so the two selectors expect different identifiers.
                ParamValue inputParamValue = new ParamValue(stream.getName(), Integer.toString(stream.getIndex()),
                        new ParamDescription[] {
                                new ParamDescription(videoInputsParam,
                                                     "Video input",
                                                     "singleselect_icon",
                                                     videoInputsList.toArray(new ParamValue[0]),
                                                     "")
                        });
                streamsList.add(inputParamValue);
            }

            return streamsList;
        }
        catch(StreamException ex)
        {
            throw RestErrorException.build(
                Response.Status.INTERNAL_SERVER_ERROR,
                "exception");
        }
    }
}
