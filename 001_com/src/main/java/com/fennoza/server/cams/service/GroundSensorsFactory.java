/*
 * Builds the ground-sensor alarm category from the encoder's serial-alarm capabilities and its
 * configured serial-alarm device type. build returns nothing when the capabilities list no serial
 * alarms. Otherwise buildParams first looks for a capability entry whose id equals the configured
 * type and uses that entry's parameter tree. In that tree, every value named "Specific node" is
 * replaced by a list of sensor nodes read through the DAO. Without such an entry, a switch on the
 * type picks a built-in tree: two come from static lists built once when the class loads, and one
 * is built on each call with a sensor lookup.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.domain.EncoderSettingData;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventCategory;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.cams.data.AlarmParamValue;
import com.fennoza.server.cams.data.SerialAlarm;
import com.fennoza.server.cams.data.SupportedAlarmType;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class GroundSensorsFactory {

    /**
     * A serial-alarm array that is present but has length zero is treated the same as an absent
     * one.
     */
    public static Optional<SupportedAlarmType> build(EncoderCapabilities capabilities, EncoderSettings encoderSettings, EncoderSettingsDAO encoderSettingsDAO, UUID encoderUUID) {
        Optional<JSONArray> serialAlarms = capabilities.getSerialAlarms();
        if (!serialAlarms.isPresent() || serialAlarms.get().length() <= 0) {
            return Optional.empty();
        }

        // The lambda ignores the array itself. Because of the check above, the Optional is always
        // present here, so buildParams always runs.
        List<AlarmParam> alarmParams = serialAlarms
                .map(json -> buildParams(capabilities, encoderSettings, encoderSettingsDAO, encoderUUID))
                .orElseGet(Collections::emptyList);

        // The category's flag is read from the "use_serialalarm_device" setting, not from whether
        // any parameters were built.
        return Optional.of(new SupportedAlarmType(SystemEventCategory.GROUND_SENSORS, alarmParams, encoderSettings.getBoolean("use_serialalarm_device")));

    }

    /**
     * The supplier runs once for each matching value, so every "Specific node" gets a freshly
     * built value and its own DAO read. The node parameter and its wrapping value are marked
     * enabled only when at least one node is found. The device type is passed on as the source
     * used to filter the nodes.
     */
    private static List<AlarmParam> templateParams(List<AlarmParam> params, EncoderSettingsDAO encoderSettingsDAO, UUID encoderUUID, String type) {
        Map<String, Supplier<AlarmParamValue>> replacements = new HashMap<>();
        replacements.put("Specific node", () -> {
            List<AlarmParamValue> nodes = sensorNodesForEncoder(encoderSettingsDAO, encoderUUID, type);
            AlarmParam nodeIdParam = new AlarmParam("Node id", "node_id", nodes);
            nodeIdParam.setEnabled(!nodes.isEmpty());
            return new AlarmParamValue("Specific node", "single_selected", Collections.singletonList(nodeIdParam), !nodes.isEmpty());
        });
        return doTemplateParams(params, replacements);
    }

    /**
     * Values are matched against the replacement map by display name, not by id. A replaced value
     * is swapped whole and is not recursed into. Every other value has its nested parameters
     * templated recursively and is kept in its original position. The passed lists are changed in
     * place through setValues and setParameters, and the same list is returned. Parameters with
     * null values are left as they are.
     */
    private static List<AlarmParam> doTemplateParams(List<AlarmParam> params, Map<String, Supplier<AlarmParamValue>> replacements) {
        params.forEach(alarmParam -> {
            if (alarmParam.getValues() == null) {
                // No values to recurse over
                return;
            }

            List<AlarmParamValue> newParams = new ArrayList<>();
            alarmParam.getValues().forEach(alarmParamValue -> {
                if (replacements.containsKey(alarmParamValue.getName())) {
                    newParams.add(replacements.get(alarmParamValue.getName()).get());
                } else {
                    if (alarmParamValue.getParameters() != null && alarmParamValue.getParameters().size() > 0) {
                        // Recurse
                        alarmParamValue.setParameters(doTemplateParams(alarmParamValue.getParameters(), replacements));
                    }
                    newParams.add(alarmParamValue);
                }
            });
            alarmParam.setValues(newParams);
        });
        return params;
    }

    private static List<AlarmParam> buildParams(EncoderCapabilities capabilities, EncoderSettings encoderSettings, EncoderSettingsDAO encoderSettingsDAO, UUID encoderUUID) {
        // When the type is not set it defaults to "none". That matches no switch case, so it logs
        // a warning unless some capability entry has the id "none".
        String serialAlarmDeviceType = encoderSettings.getString("serialalarm_device_type", "none");

        List<SerialAlarm> alarms = capabilities.getSerialAlarmsPojo();
        // If several capability entries share an id, the first one wins.
        Optional<SerialAlarm> match = alarms.stream().filter(a -> serialAlarmDeviceType.equals(a.getId())).findFirst();

        if (match.isPresent()) {
            List<AlarmParam> matchParams = match.get().getParameters();
            // A matching entry with a null or empty parameter list falls through to the built-in
            // trees below.
            if (matchParams != null && !matchParams.isEmpty()) {
                return templateParams(matchParams, encoderSettingsDAO, encoderUUID, serialAlarmDeviceType);
            }
        }

        // In the default case this empty list is returned, so build still produces a ground-sensor
        // category, but with no parameters.
        List<AlarmParam> params = Collections.emptyList();
        switch (serialAlarmDeviceType) {
            case "vortex":
                // The unmodifiable wrappers block adding and removing elements, but the AlarmParam
                // objects inside are the same instances on every call.
                params = Collections.unmodifiableList(VORTEX_PARAMS);
                break;
            case "instar":
                params = Collections.unmodifiableList(INSTAR_PARAMS);
                break;
            case "zimiti":
                // Built on each call because it includes the encoder's current sensor nodes from
                // the DAO.
                params = buildZimitiParams(encoderSettingsDAO, encoderUUID);
                break;
            default:
                Slf4jLoggerManager.getSystemLogger().warn("Unknown ground sensor type {}", serialAlarmDeviceType);
                break;
        }

        return params;
    }

    /**
     * Returns three parameters in this order: node selection (any node, a stored node, or a
     * manually entered id), alarm type with nested event choices, and a fixed source value. The
     * inner block only limits the scope of the local variables.
     */
    private static List<AlarmParam> buildZimitiParams(EncoderSettingsDAO encoderSettingsDAO, UUID encoderUUID) {
        AlarmParamValue any = new AlarmParamValue("Any alarm type", "any");
        {
            List<AlarmParamValue> conditions = Arrays.asList(
                    new AlarmParamValue("Person", "2"),
                    new AlarmParamValue("Large disturbance", "3"),
                    new AlarmParamValue("Vehicle", "4"),
                    new AlarmParamValue("Boat", "8"),
                    new AlarmParamValue("Digging", "6"),
                    new AlarmParamValue("PIR", "0010"),
                    new AlarmParamValue("Magnetometer", "0011")
            );

            // The same "event_type" parameter id is reused under three alarm types, each time with
            // a different list of values.
            AlarmParamValue detectionEvent = new AlarmParamValue("Detection event", "I", new AlarmParam("Event", "event_type", conditions));

            List<AlarmParamValue> events = Arrays.asList(
                    new AlarmParamValue("Ext input 1 trigger", "C"),
                    new AlarmParamValue("Ext input 2 trigger", "E"),
                    new AlarmParamValue("Ext input 1 none", "D"),
                    new AlarmParamValue("Ext input 2 none", "F")
            );
            AlarmParamValue asnDetection = new AlarmParamValue("ASN / TCS detection event", "G", new AlarmParam("Event", "event_type", events));

            List<AlarmParamValue> environmentalEvents = Arrays.asList(
                    new AlarmParamValue("Loss of node", "7"),
                    new AlarmParamValue("Low battery", "A")
            );
            AlarmParamValue environmentalEvent = new AlarmParamValue("Environmental event", "H", new AlarmParam("Event", "event_type", environmentalEvents));

            List<AlarmParamValue> alarm_types = Arrays.asList(any, detectionEvent, environmentalEvent, asnDetection);
            AlarmParam alarm = new AlarmParam("Alarm type", "frontend_only_alarm_category", alarm_types);

            AlarmParamValue anyNode = new AlarmParamValue("Any node", "any");
            AlarmParamValue specificNode = new AlarmParamValue("Specific node", "single_selected",
                    new AlarmParam("Node id", "node_id", sensorNodesForEncoder(encoderSettingsDAO, encoderUUID, "zimiti")));
            AlarmParamValue manualNode = new AlarmParamValue("Manually enter node id", "single",
                    new AlarmParam("Node id", "node_id", "^[A-F0-9]{4}$"));
            List<AlarmParamValue> nodes = new ArrayList<>();
            nodes.add(anyNode);
            if (specificNode.getParameters().size() > 0) {
                nodes.add(specificNode);
            }
            nodes.add(manualNode);
            AlarmParam node = new AlarmParam("Node", "frontend_only_node_selection", nodes);

            // Each built-in tree ends with a "source" parameter whose single value names the
            // device type.
            AlarmParam zimiti = new AlarmParam("Source", "source", new AlarmParamValue("", "zimiti"), true);

            return Arrays.asList(node, alarm, zimiti);
        }
    }

    /**
     * Sensors with id "0000" are removed first. A sensor is then kept when its source equals the
     * mapped source; for the "rdc" source only, sensors with a null or empty source are kept as
     * well. For example, with source "rdc", the sensors {"0000",""}, {"1A2B",""}, {"3C4D","rdc"}
     * and {"5E6F","other"} yield 1A2B and 3C4D. Each kept sensor's friendly name becomes the label
     * and its sensor id becomes the value id.
     */
    private static List<AlarmParamValue> sensorNodesForEncoder(EncoderSettingsDAO encoderSettingsDAO, UUID encoderUUID, String type) {
        // zimiti nodes are matched by the "rdc" source
        String source = type.equals("zimiti") ? "rdc" : type;
        // The stored setting is cast to EncoderSensorData. If there is no first data setting, the
        // Optional is empty and the method returns an empty list.
        EncoderSettingData settings = encoderSettingsDAO.getSettings(encoderUUID, "EncoderSensorData");
        return Optional.ofNullable((EncoderSensorData) settings.getFirstDataSetting("EncoderSensorData"))
                .map(encoderSensorData -> encoderSensorData.m_sensors.stream()
                        .filter(e -> {
                            if ("0000".equals(e.m_sensor_id)) {
                                return false;
                            }
                            return true;
                        })
                        .filter(e -> {
                            // StringUtils.isEmpty is true for both null and "".
                            if (StringUtils.isEmpty(e.m_source) && source.equals("rdc")) {
                                return true;
                            }
                            return source.equals(e.m_source);
                        })
                        .map(e -> new AlarmParamValue(e.m_friendly_name, e.m_sensor_id)).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }


    /**
     * Built once when the class loads, in this order: source-sensor selection, alarm category,
     * then the fixed source parameter.
     */
    private static final List<AlarmParam> VORTEX_PARAMS;

    static {
        VORTEX_PARAMS = new ArrayList<>();
        // A specific sensor address must be exactly four digits, such as "0042".
        List<AlarmParamValue> vortexSensors = Arrays.asList(
                new AlarmParamValue("Any sensor", "any"),
                new AlarmParamValue("Specific sensor", "single", new AlarmParam("Sensor address", "address", "^[0-9]{4}$"))
        );
        VORTEX_PARAMS.add(new AlarmParam("Source sensor", "frontend_only_sensor_selection", vortexSensors));

        AlarmParam vortexAlarmType = new AlarmParam("Alarm type", "alarm", Arrays.asList(
                new AlarmParamValue("Mag L", "vortex_scout_mag_l"),
                new AlarmParamValue("Mag R", "vortex_scout_mag_r"),
                new AlarmParamValue("Mag D", "vortex_scout_mag_d"),
                new AlarmParamValue("Seismic", "vortex_scout_seismic"),
                new AlarmParamValue("PIR L", "vortex_scout_pir_l"),
                new AlarmParamValue("PIR R", "vortex_scout_pir_r"),
                new AlarmParamValue("PIR D", "vortex_scout_pir_d"),
                new AlarmParamValue("Tamper", "vortex_scout_tamper"),
                new AlarmParamValue("External A", "vortex_scout_external_a"),
                new AlarmParamValue("External B", "vortex_scout_external_b"),
                new AlarmParamValue("External C", "vortex_scout_external_c"),
                new AlarmParamValue("Self Test", "vortex_scout_self_test"),
                new AlarmParamValue("Fused", "vortex_scout_fused")));

        // The "Low battery" choice carries a nested battery parameter whose single value is "1".
        List<AlarmParamValue> alarmParamValues = Arrays.asList(
                new AlarmParamValue("Any alarm", "any"),
                new AlarmParamValue("Specific alarm type", "specific", vortexAlarmType),
                new AlarmParamValue("Low battery", "battery", new AlarmParam("", "battery", new AlarmParamValue("", "1"), true))
        );
        VORTEX_PARAMS.add(new AlarmParam("Alarm type", "frontend_only_alarm_category", alarmParamValues));
        VORTEX_PARAMS.add(new AlarmParam("Source", "source", new AlarmParamValue("", "vortex"), true));
    }

    /**
     * Assigned from Arrays.asList, so the list has a fixed size. The order is event, source id,
     * input id, then the fixed source parameter.
     */
    private static final List<AlarmParam> INSTAR_PARAMS;

    static {
        AlarmParam events = new AlarmParam("Event", "frontend_only_event_type", Arrays.asList(
                new AlarmParamValue("Any event", "any"),
                new AlarmParamValue("Specific event type", "single", new AlarmParam("Event type", "instar_event_type", Arrays.asList(
                        new AlarmParamValue("Tamper", "Tamper"),
                        new AlarmParamValue("Status", "Status"),
                        new AlarmParamValue("Trigger", "Trigger"))))));

        AlarmParam sourceId = new AlarmParam("Source", "frontend_only_source_id", Arrays.asList(
                new AlarmParamValue("Any source", "any"),
                new AlarmParamValue("Specific source", "single", new AlarmParam("Source id", "sourceid", ""))));

        AlarmParam inputId = new AlarmParam("Input", "frontend_only_input_id", Arrays.asList(
                new AlarmParamValue("Any input", "any"),
                new AlarmParamValue("Specific input", "single", new AlarmParam("Input id", "inputid", ""))));

        AlarmParam instar = new AlarmParam("Source", "source", new AlarmParamValue("", "instar"), true);

        INSTAR_PARAMS = Arrays.asList(events, sourceId, inputId, instar);
    }
}
