/*
 * Answers control messages from a client that the server treats as incompatible, replying to a
 * small set of commands and refusing the rest. handleMessage accepts only messages addressed to no
 * one or to the configured server name. It turns each one into a command and dispatches on the
 * command name, mostly to handlers inherited from EVPControlSession. Every reply goes out through
 * m_controller.routeResponse. Stream info requests get two placeholder encoders whose names tell
 * the user to upgrade, so the client shows that text instead of real streams.
 */
package com.fennoza.server.protocol.evp;

import com.fennoza.protocol.Channel;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.ParseException;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.Command;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.protocol.xml.commands.StreamInfo;
import com.fennoza.protocol.xml.data.EncoderData;
import com.fennoza.protocol.xml.data.EncoderSensorData;
import com.fennoza.protocol.xml.data.SensorData;
import com.fennoza.protocol.xml.data.StreamData;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.PublicKeysDelegate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IncompatibleClientControlSession extends EVPControlSession {

    public IncompatibleClientControlSession(LoginManager loginManager, 
            PrincipalManagementProvider pmp, 
            AccessControlProvider acp, 
            String host, String protocol, String clientID, int windowSize, 
            Map<String, String> transportDetails, String serverName, 
            String serverGroup, String deviceID, String brandName, Channel channel, PolicyManager pm, PublicKeysDelegate pkd) {
        super(loginManager, pmp, acp, host, protocol, clientID, windowSize, transportDetails, serverName,
                serverGroup, deviceID, brandName, channel, pm, pkd);
    }

    /**
     * Shorter form that passes no host, protocol, client ID or brand name to the superclass.
     */
    public IncompatibleClientControlSession(LoginManager loginManager, 
            PrincipalManagementProvider pmp, 
            AccessControlProvider acp, 
            int windowSize, Map<String, String> transportDetails, String serverName, 
            String serverGroup, String deviceID, Channel channel, PolicyManager pm, PublicKeysDelegate pkd) {
        super(loginManager, pmp, acp, windowSize, transportDetails, serverName,
                serverGroup, deviceID, channel, pm, pkd);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            String name = Configuration.getProperty("server_name");
            // A null or empty recipient counts as addressed to this server; any other recipient
            // falls through to the invalid_command reply below.
            if ((msg.getTo() == null) || (msg.getTo().equals("")) || (msg.getTo().equals(name))) {
                // createCommand may throw ParseException, which is caught at the end and answered
                // with unknown_error rather than invalid_command.
                Command cmd = msg.createCommand();
                String cmdName = cmd.getCommandName();
                switch (cmdName) {
                    case "authenticate":
                        processAuthenticate(msg);
                        break;
                    case "drop_stream":
                        processDropStream(msg);
                        break;
                    case "goodbye":
                        processGoodbye(msg);
                        break;
                    case "keep_alive":
                        processKeepAlive(msg);
                        break;
                    case "register_interest":
                        // register_interest is only acknowledged with a plain success response;
                        // nothing about the interest is recorded here.
                        m_controller.routeResponse(new Response(msg));
                        break;
                    case "rest_api_command":
                        RestApiCommand restApiCmd = (RestApiCommand) msg.getCommand();
                        // Only the /servers path is served; StringUtils.equals also returns false
                        // for a null path, so that case gets invalid_command as well.
                        if (StringUtils.equals(restApiCmd.getPath(), "/servers")) {
                            processRestAPICommand(msg);
                        }
                        else {
                            m_controller.routeResponse(new Response(msg, "invalid_command"));
                        }
                        break;
                    case "stream_info":
                        processStreamInfo(msg);
                        break;
                    case "time":
                        processTime(msg);
                        break;
                    default:
                        // Any command name not matched above is refused with invalid_command.
                        m_controller.routeResponse(new Response(msg, "invalid_command"));
                        break;
                }
            }
            else {
                m_controller.routeResponse(new Response(msg, "invalid_command"));
            }
        }
        catch (ParseException ex) {
            m_controller.routeResponse(new Response(msg, "unknown_error"));
        }
    }

    @Override
    protected void processStreamInfo(Message msg) {
        m_controller.routeResponse(buildStreamInfo(msg));
    }

    private Response buildStreamInfo(Message msg) {
        // A session still in the unauthenticated state gets not_authenticated and no encoder list.
        if (getState() == UNAUTHENTICATED_STATE) {
            return new Response(msg, "not_authenticated");
        }
        // Double-brace initializers build anonymous subclasses and set their fields directly. Each
        // of the two encoders is marked connected and holds one stream and one sensor, with sensor
        // ID 0000 named master, and both names carry the upgrade text.
        List<EncoderData> encoders = Arrays.asList(new EncoderData() {{
            name = "This client is incompatible";
            connected = true;
            streams.add(new StreamData() {{
                name = "This client is incompatible";
            }});
            sensor_data = new EncoderSensorData() {{
                m_sensors.add(new SensorData() {{
                    m_sensor_id = "0000";
                    m_friendly_name = "master";
                }});
            }};
        }},
        new EncoderData() {{
            name = "Upgrade required to view streams";
            connected = true;
            streams.add(new StreamData() {{
                name = "Upgrade required to view streams";
            }});
            sensor_data = new EncoderSensorData() {{
                m_sensors.add(new SensorData() {{
                    m_sensor_id = "0000";
                    m_friendly_name = "master";
                }});
            }};
        }});
        // The list is set on the request's own command before the Response is built from msg, so
        // the Response is built from the filled command.
        StreamInfo info = (StreamInfo) msg.getCommand();
        info.setEncoders(encoders);
        return new Response(msg);
    }
}
