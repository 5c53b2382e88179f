/*
 * Builds the catalogue of alarm types an encoder can raise, for the encoder whose id is the
 * principal's UUID. The public entry method reads the controller's cached settings and component
 * info, derives capabilities from the component info, and copies the rule limits from those
 * capabilities. It then calls each category builder in a fixed order: environmental, contact,
 * tamper, ground sensor, analytics, panic and IP camera. Empty Optionals are dropped. Each kept
 * category goes through fixup, which rewrites "@" in parameter ids throughout its nested tree and
 * changes the objects in place.
 */
package com.fennoza.server.cams.service;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventCategory;
import com.fennoza.protocol.xml.commands.SystemEvent.SystemEventType;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.cams.data.AlarmParam;
import com.fennoza.server.cams.data.AlarmParamValue;
import com.fennoza.server.cams.data.SupportedAlarmType;
import com.fennoza.server.cams.data.SupportedAlarmsInfo;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.licensing.LicenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncoderAlarmsServiceImpl implements EncoderAlarmsService {

    private final ControllerInterface controller;
    private final EncoderSettingsDAO encoderSettingsDAO;
    private final LicenceManager licenceManager;

    public EncoderAlarmsServiceImpl(ControllerInterface controller, EncoderSettingsDAO encoderSettingsDAO, LicenceManager licenceManager) {
        this.controller = controller;
        this.encoderSettingsDAO = encoderSettingsDAO;
        this.licenceManager = licenceManager;
    }

    /**
     * The principal's UUID is used directly as the encoder id. Settings are looked up first, so an
     * encoder with no cached settings fails with ENCODER_NOT_CONNECTED before the component info
     * is read. A component info that the factory cannot turn into capabilities fails with
     * UNKNOWN_CONFIGURATION.
     */
    @Override
    public SupportedAlarmsInfo getSupportedAlarmsForEncoder(RBACPrincipal uuid) {
        EncoderSettings currentEncoderSettings = controller.getCachedEncoderSettings(uuid.getUuid())
                .orElseThrow(() -> new EncoderAlarmsServiceException(EncoderAlarmsServiceException.Reason.ENCODER_NOT_CONNECTED));
        ComponentInfo componentInfo = controller.getCachedComponentInfo(uuid.getUuid())
                .orElseThrow(() -> new EncoderAlarmsServiceException(EncoderAlarmsServiceException.Reason.ENCODER_NOT_CONNECTED));
        EncoderCapabilities encoderCapabilitiesFor = EncoderCapabilitiesFactory.build(componentInfo)
                .orElseThrow(() -> new EncoderAlarmsServiceException(EncoderAlarmsServiceException.Reason.UNKNOWN_CONFIGURATION));
        SupportedAlarmsInfo result = new SupportedAlarmsInfo();
        result.setMaxRules(encoderCapabilitiesFor.getMaxAlarmRules());
        // The per-rule element limit is taken from the capability's maximum number of event
        // actions.
        result.setMaxRuleElements(encoderCapabilitiesFor.getMaxEventActions());
        result.setMinimumActivationTimeSupported(encoderCapabilitiesFor.supportsMinimumActivationTime());
        result.setAlarmTypes(getSupportedAlarmsForEncoder(encoderCapabilitiesFor, currentEncoderSettings, uuid.getUuid()));
        return result;
    }

    /**
     * The order of the adds is the order callers receive the categories in. The environmental
     * category is added unconditionally, so the list is never empty. Only present Optionals reach
     * fixup.
     */
    protected List<SupportedAlarmType> getSupportedAlarmsForEncoder(EncoderCapabilities caps, EncoderSettings settings, UUID encoderUUID) {
        List<SupportedAlarmType> supportedAlarmTypes = new ArrayList<>();
        supportedAlarmTypes.add(fixup(getEnvironmentalAlarmsForEncoder(caps)));
        getContactAlarmsForEncoder(caps, settings).map(this::fixup).ifPresent(supportedAlarmTypes::add);
        getTamperAlarmsForEncoder(caps, settings).map(this::fixup).ifPresent(supportedAlarmTypes::add);
        getGroundSensorsForEncoder(caps, settings, encoderUUID).map(this::fixup).ifPresent(supportedAlarmTypes::add);
        getAnalyticsAlarmsForEncoder(caps, settings, encoderUUID).map(this::fixup).ifPresent(supportedAlarmTypes::add);
        getPanicAlarmsForEncoder(caps).map(this::fixup).ifPresent(supportedAlarmTypes::add);
        getIpCameraAlarmsForEncoder(caps, settings).map(this::fixup).ifPresent(supportedAlarmTypes::add);

        return supportedAlarmTypes;
    }

    /**
     * Returns the same instance it was given, so it can be used inside Optional.map; the
     * parameters are changed in place.
     */
    private SupportedAlarmType fixup(SupportedAlarmType supportedAlarmType) {
        supportedAlarmType.getParameters().forEach(this::fixupParameter);
        return supportedAlarmType;
    }

    private void fixupParameter(AlarmParam p) {
        p.setId(p.getId().replace("@", "frontend_only_"));
        if (p.getValues() != null) {
            p.getValues().forEach(v -> {
                if (v.getParameters() != null) {
                    v.getParameters().forEach(this::fixupParameter);
                }
            });
        }
    }

    /**
     * When the capabilities hold no environmental JSON, a new mutable list is used instead, so the
     * two adds below still work. The result therefore always has at least the connected and
     * disconnected entries.
     */
    private SupportedAlarmType getEnvironmentalAlarmsForEncoder(EncoderCapabilities caps) {
        List<AlarmParamValue> environmentalAlarms = caps.getEnvironmentalAlarms()
                .map(jsonArray -> mapEnvironmentalJsonToSupportedAlarms(jsonArray, caps))
                .orElseGet(ArrayList::new);

        // Appended after the capability entries, so these two system events always come last in
        // the value list.
        environmentalAlarms.add(new AlarmParamValue(SystemEventType.SE_ENCODER_CONNECTED.getDescription(), SystemEventType.SE_ENCODER_CONNECTED.toString()));
        environmentalAlarms.add(new AlarmParamValue(SystemEventType.SE_ENCODER_DISCONNECTED.getDescription(), SystemEventType.SE_ENCODER_DISCONNECTED.toString()));

        return new SupportedAlarmType(SystemEventCategory.ENVIRONMENTAL_ALARMS,
                Collections.singletonList(new AlarmParam("Alarm type", "frontend_only_event_type", environmentalAlarms)));
    }

    /**
     * Every array element is cast to JSONObject; any other element type throws ClassCastException.
     * optString yields "" for a missing id or name, so such an entry becomes a plain value with an
     * empty label or id.
     */
    private List<AlarmParamValue> mapEnvironmentalJsonToSupportedAlarms(JSONArray environmentAlarms, EncoderCapabilities caps) {
        return StreamSupport.stream(environmentAlarms.spliterator(), false)
                .map(o -> {
                    switch (((JSONObject) o).optString("id")) {
                        case "power_consumed":
                            return buildPowerConsumed((JSONObject) o, caps);
                        default:
                            return new AlarmParamValue(((JSONObject) o).optString("name"), ((JSONObject) o).optString("id"));
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * The threshold pattern accepts only unsigned whole numbers: "250" passes, while "2.5" and
     * "-1" fail. The threshold parameter always comes first and the units parameter, when present,
     * second.
     */
    private AlarmParamValue buildPowerConsumed(JSONObject jsonObject, EncoderCapabilities caps) {
        List<AlarmParam> params = new LinkedList<>();
        params.add(new AlarmParam("Threshold", "threshold", "^\\d+$"));
        // Optional.map is used here only for its side effect of adding the units parameter; the
        // boolean result of add is discarded.
        getPowerUnitsFor(jsonObject).map(params::add);
        return new AlarmParamValue(jsonObject.optString("name"), jsonObject.optString("id"), params);
    }

    private Optional<AlarmParam> getPowerUnitsFor(JSONObject jsonObject) {
        // optJSONArray returns null when the key is missing or is not an array, which leads to an
        // empty Optional. An empty array still yields a Units parameter, with no values.
        JSONArray powerUnits = jsonObject.optJSONArray("power_units");
        if (powerUnits != null) {
            List<AlarmParamValue> conversions = new LinkedList<>();
            for (int i = 0; i < powerUnits.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object.
                JSONObject power_unit = powerUnits.getJSONObject(i);
                conversions.add(new AlarmParamValue(power_unit.optString("name"), power_unit.optString("id")));
            }
            return Optional.of(new AlarmParam("Units", "units", conversions));
        }
        return Optional.empty();
    }

    /**
     * Returns empty both when the factory yields no parameters and when none of them has a
     * non-empty value list. For example, two parameters that both have null values produce no
     * contact category.
     */
    private Optional<SupportedAlarmType> getContactAlarmsForEncoder(EncoderCapabilities caps, EncoderSettings settings) {
        List<AlarmParam> contactAlarms = ContactAlarmsFactory.build(caps, settings);
        if (contactAlarms.size() <= 0) {
            return Optional.empty();
        }
        boolean hasValues = false;
        for (AlarmParam p : contactAlarms) {
            if (p.getValues() != null && p.getValues().size() > 0) {
                hasValues = true;
                break;
            }
        }
        if (hasValues == false) {
            return Optional.empty();
        }
        return Optional.of(new SupportedAlarmType(SystemEventCategory.CONTACT_ALARMS, contactAlarms));
    }

    /**
     * Once the tamper flag is set, the category is returned even if the factory list is empty.
     */
    private Optional<SupportedAlarmType> getTamperAlarmsForEncoder(EncoderCapabilities caps, EncoderSettings settings) {
        if (!caps.supportsTampers()) {
            return Optional.empty();
        }
        List<AlarmParam> tamperAlarms = TamperAlarmsFactory.build(caps, settings);
        return Optional.of(new SupportedAlarmType(SystemEventCategory.TAMPERS, tamperAlarms));
    }

    /**
     * The DAO and UUID are passed through so the factory can read the encoder's stored sensor
     * nodes.
     */
    private Optional<SupportedAlarmType> getGroundSensorsForEncoder(EncoderCapabilities capabilities, EncoderSettings settings, UUID encoderUUID) {
        return GroundSensorsFactory.build(capabilities, settings, encoderSettingsDAO, encoderUUID);
    }

    /**
     * The third constructor argument is computed from the licence assignment and the factory's
     * parameters.
     */
    private Optional<SupportedAlarmType> getAnalyticsAlarmsForEncoder(EncoderCapabilities caps, EncoderSettings settings, UUID uuid) {
        return AnalyticsAlarmsFactory.build(caps, settings)
                .map(alarms -> new SupportedAlarmType(SystemEventCategory.ANALYTICS, alarms, analyticsAreEnabled(alarms, uuid)));
    }

    /**
     * Returns true only when the licence assignment loaded for this encoder UUID has the
     * "safezone_2d" feature and at least one parameter is enabled. The licence is checked first,
     * so the parameters are not scanned when the feature is missing.
     */
    private boolean analyticsAreEnabled(List<AlarmParam> alarms, UUID uuid) {
        if (!LicenceManager.loadAssignment(uuid).hasFeature("safezone_2d")) {
            return false;
        }
        if (alarms.stream().filter(AlarmParam::isEnabled).findAny().isPresent()) {
            return true;
        }
        return false;
    }

    /**
     * The category's flag is true exactly when the factory returned at least one parameter.
     */
    private Optional<SupportedAlarmType> getPanicAlarmsForEncoder(EncoderCapabilities capabilities) {
        if (!capabilities.getSupportsPanicEvents()) {
            return Optional.empty();
        }
        List<AlarmParam> alarms = PanicAlarmsFactory.build(capabilities);
        return Optional.of(new SupportedAlarmType(SystemEventCategory.PANIC_ALARMS, alarms, !alarms.isEmpty()));
    }

    /**
     * IpCameraAlarmsFactory returns an empty list when the capabilities have no video inputs, and
     * the category's flag is then false.
     */
    private Optional<SupportedAlarmType> getIpCameraAlarmsForEncoder(EncoderCapabilities caps, EncoderSettings settings) {
        if (!caps.supportsIPCameraAlarms()) {
            return Optional.empty();
        }
        List<AlarmParam> alarms = IpCameraAlarmsFactory.build(caps, settings);
        return Optional.of(new SupportedAlarmType(SystemEventCategory.IP_CAMERA_ALARMS, alarms, !alarms.isEmpty()));
    }
}
