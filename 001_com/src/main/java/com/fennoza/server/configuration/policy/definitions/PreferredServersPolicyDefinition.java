/*
 * Declares encoder server-preference settings: a list of preferred server pools and a flag
 * allowing encoders to move server while streaming. The pool list has no fixed allowed values.
 * Instead, an anonymous ElementDefinition subclass overrides getValidValues to read the current
 * tags from the server settings database on every call, using each tag as both value and label.
 */
package com.fennoza.server.configuration.policy.definitions;

import com.fennoza.server.configuration.ConfigurationDataType;
import com.fennoza.server.configuration.ConfigurationDefinition;
import com.fennoza.server.configuration.policy.ElementDefinition;
import com.fennoza.server.configuration.policy.ElementValue;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PreferredServersPolicyDefinition extends ConfigurationDefinition {

    /**
     * This is the limit passed to setMaxLength for the pool list definition.
     */
    public static final Long MAX_TAG_LENGTH = 30L;

    public static final String PREFERRED_SERVERS = "preferred_servers";
    public static final String SWITCH_TO_PREFERRED_WHILE_STREAMING = "switch_to_preferred_while_streaming";

    public PreferredServersPolicyDefinition() {
        // List of preferred server pools for an encoder
        ElementDefinition<String> serverPools = new ElementDefinition<String>() {

            @Override
            public List<ElementValue<String>> getValidValues() {
                // A SQLException is logged and the method falls back to an empty list, so callers
                // see no valid pools rather than an exception.
                try {
                    // Each tag maps to an ElementValue whose value and label are the same string,
                    // e.g. the tag "east" gives ("east", "east").
                    return AppDataManager.getInstance().getServerSettingsDB().getTags().stream()
                            .map(tag -> new ElementValue<>(tag, tag))
                            .collect(Collectors.toList());
                } catch (SQLException ex) {
                    Slf4jLoggerManager.getSystemLogger().error("Failed to load available server pools.", ex);
                }
                return Collections.emptyList();
            }
        };
        serverPools.setFriendlyName("List of server pools");
        serverPools.setDescription("A list of the server pools that the encoder prefers.");
        serverPools.setType(ConfigurationDataType.STRING_LIST);
        serverPools.setMaxLength(MAX_TAG_LENGTH);
        put(PREFERRED_SERVERS, serverPools);

        // Whether any encoders on the preferred server pool may switch to a preferred server while it is broadcasting.
        ElementDefinition<Boolean> forceSwitchOver = new ElementDefinition<>();
        forceSwitchOver.setFriendlyName("Allow encoders to move server while streaming");
        forceSwitchOver.setDescription("Enabling this option provides better load balancing but may interrupt active streams.");
        forceSwitchOver.setType(ConfigurationDataType.BOOLEAN);
        put(SWITCH_TO_PREFERRED_WHILE_STREAMING, forceSwitchOver);
    }
}
