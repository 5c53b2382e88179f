package com.fennoza.server.configuration.encoder.alarms;

import static com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException.Reason.BAD_PARAMETER;
import static com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException.Reason.UNKNOWN_EVENT_TYPE;

import com.fennoza.protocol.xml.commands.SystemEvent;

import org.apache.commons.lang3.StringUtils;

import lombok.SneakyThrows;

/**
 * Helper class for CAMS based event functions.
 */
public class CamsHelper {
    /**
     * Analytics event types that translateEventType tells apart.
     */
    private static final String SMARTVIS_SAFEZONE_VIRTUAL_TYPE = "smartvis_safezone";
    private static final String SAFEZONE_2D_START = "safezone_2d_start";
    private static final String SAFEZONE_2D_END = "safezone_2d_end";

    /**
     * Translates a EncoderMetaRule fixed event into a valid SystemEvent one. Other events are unaffected.
     * See EncoderMetaRule and SystemEvent classes
     *
     * @param category the category of the event
     * @param type the name of the event
     * @return the name of the event to use for its matcher
     */
    @SneakyThrows
    public static String translateEventType(String category, String type) throws AlarmConfigurationException {
        // A null type becomes empty, because a switch on a null string throws
        // NullPointerException.
        String eventType = type == null ? "" : type;

        SystemEvent.SystemEventCategory eventCategory;
        try {
            // An unknown name is reported as BAD_PARAMETER. A null category throws
            // NullPointerException from valueOf instead.
            eventCategory = SystemEvent.SystemEventCategory.valueOf(category);
        } catch (IllegalArgumentException ex) {
            throw new AlarmConfigurationException(BAD_PARAMETER, ex);
        }
        switch (eventCategory) {
            // These categories all map to the external trigger, whatever their type.
            case CONTACT_ALARMS:
            case GROUND_SENSORS:
            case TAMPERS:
            case IP_CAMERA_ALARMS:
                return SystemEvent.SystemEventType.SE_EXTERNAL_TRIGGER.toString();
            case ANALYTICS:
                // Analytics events are told apart by their type
                switch (eventType) {
                    case SMARTVIS_SAFEZONE_VIRTUAL_TYPE:
                        return SystemEvent.SystemEventType.SE_EXTERNAL_TRIGGER.toString();
                    case SAFEZONE_2D_START:
                        return SystemEvent.SystemEventType.SE_ANALYTICS_START.toString();
                    case SAFEZONE_2D_END:
                        return SystemEvent.SystemEventType.SE_ANALYTICS_END.toString();
                    default:
                        return SystemEvent.SystemEventType.SE_UNKNOWN_EVENT.toString();
                }
            case SCHEDULE:
                return SystemEvent.SystemEventType.SE_SCHEDULED_EVENT.toString();
        }

        // Reached only for categories not listed above. Their own type is passed through and must
        // not be blank.
        if (StringUtils.isBlank(eventType)) {
            throw new AlarmConfigurationException(UNKNOWN_EVENT_TYPE);
        }

        return eventType;
    }
}
