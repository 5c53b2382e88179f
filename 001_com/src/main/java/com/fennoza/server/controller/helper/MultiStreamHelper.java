package com.fennoza.server.controller.helper;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.commands.GetSettings;
import com.fennoza.protocol.xml.data.CameraControlData201;
import com.fennoza.protocol.xml.data.CameraInputData;
import com.fennoza.protocol.xml.data.CameraProfileData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.protocol.xml.events.ConfigChanged;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.data.model.bean.StreamInput;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.protocol.id.StreamID;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.configuration.SettingNode;
import com.fennoza.utils.configuration.SettingNodeSimpleKey;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Helper or maybe Wrapper is more correct here. The point is to hide the logic needed for legacy
 * system to stay compatible with legacy clients as being single stream or multistream stuff.
 */
public class MultiStreamHelper {

    private final Logger logger;
    private StreamLookup streamLookup;
    private ControlID controlID;
    private ObjectMapper mapper;
    private StreamService streamService;

    public MultiStreamHelper(StreamLookup streamLookup, ControlID controlID, StreamService streamService) {
        this.controlID = controlID;
        this.streamService = streamService;
        this.logger = Slf4jLoggerManager.getSystemLogger();
        this.streamLookup = streamLookup;
        // JsonOrgModule and Jdk8Module let this mapper read org.json types and Optional fields
        // when parsing the input_stream_mapping JSON.
        mapper = new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());
    }

    private Optional<CameraInputData> getCameraInputData(StreamID stream, int inputIndex) {
        CameraInputData inputData = null;
        // Without a CameraControlData201 under this key the result is empty, so callers fall back
        // to their default.
        if (stream.getParams().containsKey("camera_control_data") &&
                stream.getParam("camera_control_data") instanceof CameraControlData201) {
            CameraControlData201 cameraControlData = (CameraControlData201) stream.getParam("camera_control_data");
            if (cameraControlData != null && cameraControlData.camera_inputs != null) {
                inputData = cameraControlData.camera_inputs.get(inputIndex);
            }
        }
        return Optional.ofNullable(inputData);
    }

    /**
     * Extract camera_control_data from stream params
     * Hardware streams with telemetry have this type of data in params
     *
     * @return -200 if invalid or something else happens
     */
    private int getInputEnabledForStream(int inputIndex, String streamName) {
        //params != null -> input index -> enabled
        return streamLookup.getAllStreams(controlID).stream()
                .filter(inputStream -> inputStream.getName().matches(streamName + "-telemetry"))
                .map(s -> getCameraInputData(s, inputIndex))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(o -> o.enabled)
                .findFirst()
                .orElse(-200);
    }

    /**
     * Fix config changed event for old (legacy) systems so that camera profiles include
     * the enabled state of their video input
     */
    public void fixConfigChangedCameraInfoForLegacyClients(ConfigChanged confChanged, EVStream stream) {
        SettingNodeSimpleKey inputKey = new SettingNodeSimpleKey("input");
        SettingNodeSimpleKey cameraProfiles = new SettingNodeSimpleKey("camera_profiles");
        Map add_map;
        // Each camera_profiles entry must be a Map keyed by SettingNode with a String "input"
        // value, or the casts throw.
        if ((add_map = (Map) confChanged.getAddMap().get(cameraProfiles)) != null) {
            add_map.forEach((BiConsumer<SettingNode, Object>) (name, profile) -> {
                Map map;
                String input;
                if (StringUtils.isNotBlank(input = (String) (map = (Map) profile).get(inputKey))) {
                    try {
                        int videoInputIndex = Integer.parseInt(input);
                        int enabled = getInputEnabledForStream(videoInputIndex, stream.getName());
                        // Only 1 counts as enabled; 0, the -200 fallback or any other value is
                        // written as "false".
                        map.put(new SettingNode(name, null, "enabled"), enabled == 1 ? "true" : "false");
                    } catch (NumberFormatException e) {
                        logger.warn("Failed to parse input in camera profile for config changed - {}", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Update add_map with current video input in ConfigChanged for given stream.
     */
    public void fixConfigChangedInputsForLegacyClients(ConfigChanged confChanged, List<StreamInput> inputs, EVStream stream) {
        Iterator<StreamInput> iterator = inputs.iterator();
        while (iterator.hasNext()) {
            StreamInput input = iterator.next();
            // Only the first input mapped to this stream's index is used; with no match the add
            // map is left unchanged.
            if (input.getStream() == stream.getIndex()) {
                confChanged.getAddMap().put(new SettingNode("video_input"), input.getVideoInput());
                break;
            }
        }
    }

    /**
     * Check if settings hidden in encoder_settings contain telemetry info, and append it to camera profiles.
     * Used when sending get_settings toward legacy viewer clients.
     */
    public void fixCameraProfilesSettingsForLegacyViewer(Message message, GetSettings settings) {
        EncoderSettings encoderSettings;
        List<CameraProfileData> cameraProfiles;
        if ((encoderSettings = settings.getEncoderSettings()) != null) {
            if ((cameraProfiles = settings.getEncoderSettings().getCameraProfiles()) != null) {
                Iterator<CameraProfileData> iterator = cameraProfiles.iterator();
                while (iterator.hasNext()) {
                    CameraProfileData cameraProfile = iterator.next();
                    // The stream name comes from the message recipient; a profile whose input
                    // cannot be resolved gets -200 as enabled.
                    cameraProfile.enabled = getInputEnabledForStream(cameraProfile.input, message.getTo());
                }
            }
        }
    }

    /**
     * Fix old code to be compatible with current version of video input handling
     * by injecting video input field into get_settings result for specific stream
     */
    public void fixVideoInputSettingsForLegacyViewer(Message message, GetSettings maybeT, RBACPrincipal user) {
        try {
            // input_stream_mapping holds a JSON array of StreamInput objects stored as a string.
            if (maybeT.getEncoderSettings() != null && maybeT.getEncoderSettings().has("input_stream_mapping")) {
                List<StreamInput> data = mapper.readValue(maybeT.getEncoderSettings().getString("input_stream_mapping"), new TypeReference<List<StreamInput>>() {
                });
                // Throws StreamException for an unknown stream, which is logged below and leaves
                // the settings unchanged.
                int ssID = streamService.getIndex(message.getTo());
                for (StreamInput i : data) {
                    // The first entry for this stream wins; without one no video_input is added.
                    if (i.getStream() == ssID) {
                        maybeT.getEncoderSettings().put("video_input", i.getVideoInput());
                        break;
                    }
                }
            }
        } catch (IOException | StreamException e) {
            logger.warn("Failed to input stream mapping to input for {}", user.getName(), e);
        }
    }
}
