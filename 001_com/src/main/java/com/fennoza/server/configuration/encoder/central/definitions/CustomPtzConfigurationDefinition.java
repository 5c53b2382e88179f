/*
 * Declares the schema for a user-defined PTZ serial protocol. It covers a default baud rate and
 * serial type, a fixed set of camera movement commands, and three lists for auxiliary on/off,
 * preset and free-form custom commands. The constructor builds each element, attaches nested
 * definitions to composite ones, and registers each with put. Pan and tilt nest three levels deep:
 * direction, then speed level, then a start/stop pair. Zoom, focus and iris nest two levels, while
 * auto focus, auto iris and backlight use the toggle definition. Every command value is typed as a
 * hex string.
 */
package com.fennoza.server.configuration.encoder.central.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ElementValue;
import com.fennoza.server.configuration.policy.ValidRange;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Each construction creates new ElementDefinition objects for every element it declares, including
 * all nested speed and start/stop levels.
 */
public class CustomPtzConfigurationDefinition  extends ConfigurationDefinition {

    private static final String NAME = "name";
    private static final String DEFAULT_BAUD = "defaultBaud";
    private static final String DEFAULT_SERIAL_TYPE = "defaultSerialType";
    private static final String FIXED_COMMANDS = "fixedCommands";
    private static final String AUX_COMMANDS = "auxCommands";
    private static final String PRESET_COMMANDS = "presetCommands";
    private static final String CUSTOM_COMMANDS = "customCommands";

    /**
     * These keys name children of the fixed-commands composite, not top-level elements. A pan-left
     * start command sits at fixedCommands, then panLeft, then a speed such as slow, then start.
     */
    private static final String PAN_LEFT = "panLeft";
    private static final String PAN_RIGHT = "panRight";
    private static final String TILT_UP = "tiltUp";
    private static final String TILT_DOWN = "tiltDown";
    private static final String ZOOM_TELE = "zoomTele";
    private static final String ZOOM_WIDE = "zoomWide";
    private static final String FOCUS_NEAR = "focusNear";
    private static final String FOCUS_FAR = "focusFar";
    private static final String AUTO_FOCUS = "autoFocus";
    private static final String IRIS_OPEN = "irisOpen";
    private static final String IRIS_CLOSE = "irisClose";
    private static final String AUTO_IRIS = "autoIris";
    private static final String BACKLIGHT = "backlight";

    /**
     * Field keys for entries of the aux, preset and custom lists. LABEL, DESCRIPTION and INDEX are
     * reused across lists, each time with its own separately built definition.
     */
    private static final String LABEL = "label";
    private static final String DESCRIPTION = "description";
    private static final String COMMAND = "command";
    private static final String INDEX = "index";
    private static final String ON = "on";
    private static final String OFF = "off";

    private static final String SET = "set";
    private static final String GO = "go";


    /**
     * Each top-level element is fully configured, including setElements for composites, before its
     * put call. They are registered in the order baud, serial type, fixed, aux, preset, custom.
     */
    public  CustomPtzConfigurationDefinition() {



        // Default baud rate
        final ElementDefinition<Long> defaultBaudDefinition = new ElementDefinition<>();
        defaultBaudDefinition.setFriendlyName("Default baud rate");
        defaultBaudDefinition.setDescription("The default baud rate for the PTZ protocol");
        defaultBaudDefinition.setType(ConfigurationDataType.NUMBER);
        // Only these nine rates are listed. The default of 9600 set below is one of them, so the
        // default agrees with the list.
        defaultBaudDefinition.setValidValues(Arrays.asList(
                new ElementValue<>(1200L),
                new ElementValue<>(2400L),
                new ElementValue<>(4800L),
                new ElementValue<>(9600L),
                new ElementValue<>(19200L),
                new ElementValue<>(38400L),
                new ElementValue<>(57600L),
                new ElementValue<>(115200L),
                new ElementValue<>(230400L)
        ));
        defaultBaudDefinition.setDefault(9600L);
        defaultBaudDefinition.setOptional(false);
        put(DEFAULT_BAUD, defaultBaudDefinition);

        // Default serial type
        final ElementDefinition<String> defaultSerialTypeDefinition = new ElementDefinition<>();
        defaultSerialTypeDefinition.setFriendlyName("Default serial type");
        defaultSerialTypeDefinition.setDescription("The default serial type for the PTZ protocol");
        defaultSerialTypeDefinition.setType(ConfigurationDataType.STRING);
        // These ElementValue entries take two strings each, while the baud values take one. The
        // default "rs232" below matches the first argument of the first entry, not the uppercase
        // second one.
        defaultSerialTypeDefinition.setValidValues(Arrays.asList(
                new ElementValue<>("rs232", "RS232"),
                new ElementValue<>("rs422", "RS422"),
                new ElementValue<>("rs485", "RS485"),
                new ElementValue<>("usb", "USB")
        ));
        defaultSerialTypeDefinition.setDefault("rs232");
        defaultSerialTypeDefinition.setOptional(false);
        put(DEFAULT_SERIAL_TYPE, defaultSerialTypeDefinition);

        // Pre-defined 'fixed' commands
        ElementDefinition<LinkedHashMap> fixedCommandsDefinition = new ElementDefinition<>();
        fixedCommandsDefinition.setFriendlyName("Fixed PTZ commands");
        fixedCommandsDefinition.setDescription("The basic set of PTZ commands for the protocol");
        // COMPOSITE rather than COMPOSITE_LIST: this is a single nested object, not a list. Its
        // children are the thirteen fixed commands declared in the initializer below.
        fixedCommandsDefinition.setType(ConfigurationDataType.COMPOSITE);
        fixedCommandsDefinition.setElements(new ConfigurationDefinition() {
            {
                // Pan left
                ElementDefinition<LinkedHashMap> panLeftDefinition = new ElementDefinition<>();
                panLeftDefinition.setFriendlyName("Pan left");
                panLeftDefinition.setDescription("Commands to pan camera to the left");
                panLeftDefinition.setType(ConfigurationDataType.COMPOSITE);
                // The friendly name must be set before this line, because it is read back through
                // getFriendlyName as the prefix for the speed labels. For example, "Pan left"
                // yields "Pan left at fast speed". Moving setFriendlyName later would change that
                // prefix.
                panLeftDefinition.setElements(new ThreeSpeedPTZConfigurationDefinition(panLeftDefinition.getFriendlyName()));
                put(PAN_LEFT, panLeftDefinition);

                // Pan right
                ElementDefinition<LinkedHashMap> panRightDefinition = new ElementDefinition<>();
                panRightDefinition.setFriendlyName("Pan right");
                panRightDefinition.setDescription("Commands to pan camera to the right");
                panRightDefinition.setType(ConfigurationDataType.COMPOSITE);
                // Same three-speed pattern as pan left, giving labels such as "Pan right at medium
                // speed".
                panRightDefinition.setElements(new ThreeSpeedPTZConfigurationDefinition(panRightDefinition.getFriendlyName()));
                put(PAN_RIGHT, panRightDefinition);

                // Tilt up
                ElementDefinition<LinkedHashMap> tiltUpDefinition = new ElementDefinition<>();
                tiltUpDefinition.setFriendlyName("Tilt up");
                tiltUpDefinition.setDescription("Commands to tilt camera upwards");
                tiltUpDefinition.setType(ConfigurationDataType.COMPOSITE);
                // Tilt uses the same nesting as pan, so each tilt direction needs six hex
                // commands: start and stop at three speeds.
                tiltUpDefinition.setElements(new ThreeSpeedPTZConfigurationDefinition(tiltUpDefinition.getFriendlyName()));
                put(TILT_UP, tiltUpDefinition);

                // Tilt down
                ElementDefinition<LinkedHashMap> tiltDownDefinition = new ElementDefinition<>();
                tiltDownDefinition.setFriendlyName("Tilt down");
                tiltDownDefinition.setDescription("Commands to tilt camera downwards");
                tiltDownDefinition.setType(ConfigurationDataType.COMPOSITE);
                tiltDownDefinition.setElements(new ThreeSpeedPTZConfigurationDefinition(tiltDownDefinition.getFriendlyName()));
                put(TILT_DOWN, tiltDownDefinition);

                // Tele (zoom in)
                ElementDefinition<LinkedHashMap> zoomTeleDefinition = new ElementDefinition<>();
                zoomTeleDefinition.setFriendlyName("Zoom in (Tele)");
                zoomTeleDefinition.setDescription("Command to zoom camera in");
                zoomTeleDefinition.setType(ConfigurationDataType.COMPOSITE);
                // Zoom, focus and iris each take a single start/stop pair with no speed levels,
                // unlike pan and tilt.
                zoomTeleDefinition.setElements(new ContinuousPTZConfigurationDefinition());
                put(ZOOM_TELE, zoomTeleDefinition);

                // Wide (zoom out)
                ElementDefinition<LinkedHashMap> zoomWideDefinition = new ElementDefinition<>();
                zoomWideDefinition.setFriendlyName("Zoom out (Wide)");
                zoomWideDefinition.setDescription("Command to zoom camera out");
                zoomWideDefinition.setType(ConfigurationDataType.COMPOSITE);
                zoomWideDefinition.setElements(new ContinuousPTZConfigurationDefinition());
                put(ZOOM_WIDE, zoomWideDefinition);


                // Focus Near
                ElementDefinition<LinkedHashMap> focusNearDefinition = new ElementDefinition<>();
                focusNearDefinition.setFriendlyName("Focus near");
                focusNearDefinition.setDescription("Command to focus camera on near objects");
                focusNearDefinition.setType(ConfigurationDataType.COMPOSITE);
                focusNearDefinition.setElements(new ContinuousPTZConfigurationDefinition());
                put(FOCUS_NEAR, focusNearDefinition);

                // Focus Far
                ElementDefinition<LinkedHashMap> focusFarDefinition = new ElementDefinition<>();
                focusFarDefinition.setFriendlyName("Focus far");
                focusFarDefinition.setDescription("Command to focus camera on far objects");
                focusFarDefinition.setType(ConfigurationDataType.COMPOSITE);
                focusFarDefinition.setElements(new ContinuousPTZConfigurationDefinition());
                put(FOCUS_FAR, focusFarDefinition);

                // Auto-focus
                ElementDefinition<LinkedHashMap> autoFocusDefinition = new ElementDefinition<>();
                autoFocusDefinition.setFriendlyName("Auto focus");
                autoFocusDefinition.setDescription("Command for controlling auto focus");
                autoFocusDefinition.setType(ConfigurationDataType.COMPOSITE);
                // Auto focus, auto iris and backlight use TogglePTZConfigurationDefinition instead
                // of a start/stop pair.
                autoFocusDefinition.setElements(new TogglePTZConfigurationDefinition());
                put(AUTO_FOCUS, autoFocusDefinition);

                // Iris Open
                ElementDefinition<LinkedHashMap> irisOpenDefinition = new ElementDefinition<>();
                irisOpenDefinition.setFriendlyName("Iris open");
                irisOpenDefinition.setDescription("Command to open camera iris");
                irisOpenDefinition.setType(ConfigurationDataType.COMPOSITE);
                irisOpenDefinition.setElements(new ContinuousPTZConfigurationDefinition());
                put(IRIS_OPEN, irisOpenDefinition);

                // Iris Close
                ElementDefinition<LinkedHashMap> irisCloseDefinition = new ElementDefinition<>();
                irisCloseDefinition.setFriendlyName("Iris close");
                irisCloseDefinition.setDescription("Command to close camera iris");
                irisCloseDefinition.setType(ConfigurationDataType.COMPOSITE);
                irisCloseDefinition.setElements(new ContinuousPTZConfigurationDefinition());
                put(IRIS_CLOSE, irisCloseDefinition);

                // Auto-iris
                ElementDefinition<LinkedHashMap> autoIrisDefinition = new ElementDefinition<>();
                autoIrisDefinition.setFriendlyName("Auto iris");
                autoIrisDefinition.setDescription("Command for automatic iris control");
                autoIrisDefinition.setType(ConfigurationDataType.COMPOSITE);
                autoIrisDefinition.setElements(new TogglePTZConfigurationDefinition());
                put(AUTO_IRIS, autoIrisDefinition);

                // Backlight
                ElementDefinition<LinkedHashMap> backlightDefinition = new ElementDefinition<>();
                backlightDefinition.setFriendlyName("Backlight");
                backlightDefinition.setDescription("Command for controlling camera back-light mode");
                backlightDefinition.setType(ConfigurationDataType.COMPOSITE);
                backlightDefinition.setElements(new TogglePTZConfigurationDefinition());
                put(BACKLIGHT, backlightDefinition);

            }
        });
        // Registered only after setElements has attached all thirteen children.
        put(FIXED_COMMANDS, fixedCommandsDefinition);

        // Auxiliary on / off commands
        final ElementDefinition<LinkedHashMap> auxCommandsDefinition = new ElementDefinition<>();
        auxCommandsDefinition.setFriendlyName("Aux PTZ command");
        auxCommandsDefinition.setDescription("Auxiliary commands with an 'on' / 'off' command.");
        auxCommandsDefinition.setType(ConfigurationDataType.COMPOSITE_LIST);
        // Must stay before setElements. The entry definition built in that call reads this value
        // for the index range, so with 8 the valid indexes are 1 to 8. If it were set afterwards,
        // the range would be built from whatever value was held when the initializer ran.
        auxCommandsDefinition.setMaxLength(8L);
        auxCommandsDefinition.setElements(new ConfigurationDefinition() {
            {
                // label
                ElementDefinition<String> labelDefinition = new ElementDefinition<>();
                labelDefinition.setFriendlyName("Label");
                labelDefinition.setDescription("The text displayed on command button");
                labelDefinition.setType(ConfigurationDataType.STRING);
                // The hyphen at the end of the character class is literal. "Wiper On-2" matches,
                // while "Wiper_On" fails on the underscore and an empty label fails the minimum of
                // one character.
                labelDefinition.setValidation("^[A-Za-z 0-9-]{1,30}$");
                labelDefinition.setValidationMessage("Text must be 1 to 30 characters and only contain A-Z, a-z, 0-9, space and -");
                put(LABEL, labelDefinition);

                // description
                ElementDefinition<String> descriptionDefinition = new ElementDefinition<>();
                descriptionDefinition.setFriendlyName("Description");
                descriptionDefinition.setDescription("The description of the command");
                descriptionDefinition.setType(ConfigurationDataType.STRING);
                // Same character set as the label but with a minimum of 0, so an empty description
                // matches. A 141-character description fails.
                descriptionDefinition.setValidation("^[A-Za-z 0-9-]{0,140}$");
                descriptionDefinition.setValidationMessage("Text can be up to 140 characters and only contain A-Z, a-z, 0-9, space and -");
                put(DESCRIPTION, descriptionDefinition);

                // Index
                ElementDefinition<Long> indexDefinition = new ElementDefinition<>();
                indexDefinition.setFriendlyName("index");
                indexDefinition.setDescription("The index of the Aux command");
                indexDefinition.setType(ConfigurationDataType.NUMBER);
                // The upper bound comes from the list's own maximum length. This ties indexes to
                // the list size: 1 to 8 while the list allows 8 entries.
                indexDefinition.setRange(new ValidRange( 1L, auxCommandsDefinition.getMaxLength(), 1L));
                indexDefinition.setOptional(false);
                // Marked unique, so two aux entries both using index 3 conflict under this
                // definition.
                indexDefinition.setUnique(true);
                put(INDEX, indexDefinition);

                // On
                ElementDefinition<String> onDefinition = new ElementDefinition<>();
                onDefinition.setFriendlyName("On command");
                onDefinition.setType(ConfigurationDataType.HEX_STRING);
                // On and off are both required, so every aux entry carries two hex commands.
                onDefinition.setOptional(false);
                put(ON, onDefinition);

                // Off
                ElementDefinition<String> offDefinition = new ElementDefinition<>();
                offDefinition.setFriendlyName("Off command");
                offDefinition.setType(ConfigurationDataType.HEX_STRING);
                offDefinition.setOptional(false);
                put(OFF, offDefinition);
            }
        });
        put(AUX_COMMANDS, auxCommandsDefinition);

        // Camera pre-set position commands
        final ElementDefinition<LinkedHashMap> presetCommandsDefinition = new ElementDefinition<>();
        presetCommandsDefinition.setFriendlyName("Camara pre-set position commands");
        presetCommandsDefinition.setDescription("Commands for setting and retrieving camera pre-set positions.");
        presetCommandsDefinition.setType(ConfigurationDataType.COMPOSITE_LIST);
        // Read back below as the top of the preset index range, so presets are numbered 1 to 255.
        // Changing this limit moves the index range with it, provided it stays before setElements.
        presetCommandsDefinition.setMaxLength(255L);
        presetCommandsDefinition.setElements(new ConfigurationDefinition() {
            {
                // Index
                ElementDefinition<Long> indexDefinition = new ElementDefinition<>();
                indexDefinition.setFriendlyName("index");
                indexDefinition.setDescription("The index of the preset");
                indexDefinition.setType(ConfigurationDataType.NUMBER);
                // Built once while the entry definition is constructed, from the maximum length
                // already set on the preset list.
                indexDefinition.setRange(new ValidRange( 1L, presetCommandsDefinition.getMaxLength(), 1L));
                indexDefinition.setOptional(false);
                // As with aux commands, each preset index is required and unique within the list.
                indexDefinition.setUnique(true);
                put(INDEX, indexDefinition);

                // Set
                ElementDefinition<String> setDefinition = new ElementDefinition<>();
                setDefinition.setFriendlyName("Set pre-set command");
                setDefinition.setType(ConfigurationDataType.HEX_STRING);
                setDefinition.setOptional(false);
                // Set and go are both required, so each preset entry carries one command to store
                // its position and one to return to it.
                put(SET, setDefinition);

                // Go
                ElementDefinition<String> goDefinition = new ElementDefinition<>();
                goDefinition.setFriendlyName("Goto pre-set command");
                goDefinition.setType(ConfigurationDataType.HEX_STRING);
                goDefinition.setOptional(false);
                put(GO, goDefinition);
            }
        });
        // Registered after its entry shape is attached, like the aux list above.
        put(PRESET_COMMANDS, presetCommandsDefinition);
        // User defined custom commands
        final ElementDefinition<LinkedHashMap> customCommandsDefinition = new ElementDefinition<>();
        customCommandsDefinition.setFriendlyName("Custom PTZ command");
        customCommandsDefinition.setDescription("User defined custom PTZ commands for the protocol");
        customCommandsDefinition.setType(ConfigurationDataType.COMPOSITE_LIST);
        // Unlike the aux and preset lists, no maximum length is set on this list, and its entries
        // carry no index field.
        customCommandsDefinition.setElements(new ConfigurationDefinition() {
            {
                // label
                ElementDefinition<String> labelDefinition = new ElementDefinition<>();
                labelDefinition.setFriendlyName("Label");
                labelDefinition.setDescription("The text displayed on command button");
                labelDefinition.setType(ConfigurationDataType.STRING);
                labelDefinition.setValidation("^[A-Za-z 0-9-]{1,30}$");
                labelDefinition.setValidationMessage("Text must be 1 to 30 characters and only contain A-Z, a-z, 0-9, space and -");
                // Marked required here; the aux label uses the same pattern and message without a
                // setOptional call.
                labelDefinition.setOptional(false);
                put(LABEL, labelDefinition);

                // description
                ElementDefinition<String> descriptionDefinition = new ElementDefinition<>();
                descriptionDefinition.setFriendlyName("Description");
                descriptionDefinition.setDescription("The description of the command");
                descriptionDefinition.setType(ConfigurationDataType.STRING);
                descriptionDefinition.setValidation("^[A-Za-z 0-9-]{0,140}$");
                descriptionDefinition.setValidationMessage("Text can be up to 140 characters and only contain A-Z, a-z, 0-9, space and -");
                put(DESCRIPTION, descriptionDefinition);

                // command to send when the button is pressed
                ElementDefinition<String> commandDefinition = new ElementDefinition<>();
                commandDefinition.setFriendlyName("Command to send");
                commandDefinition.setDescription("The command to send to the camera when the button is pressed");
                commandDefinition.setType(ConfigurationDataType.HEX_STRING);
                // Custom entries hold a single hex command rather than the on/off, set/go or
                // start/stop pairs used elsewhere in this definition.
                commandDefinition.setOptional(false);
                put(COMMAND, commandDefinition);
            }
        });
        // Last of the six top-level keys registered by the constructor.
        put(CUSTOM_COMMANDS, customCommandsDefinition);

    }
}
