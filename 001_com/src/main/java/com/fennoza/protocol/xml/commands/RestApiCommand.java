package com.fennoza.protocol.xml.commands;

import com.fennoza.protocol.xml.MessageParser;
import com.fennoza.protocol.xml.MessagePrinter;
import com.fennoza.protocol.xml.ParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one REST call (path with optional query string, method, body, target endpoint, headers,
 * status) so it can travel as an XML command.
 */
public class RestApiCommand extends Command
{
	private String m_path = "";
	private String m_method = "";
	private String m_content = "";
	private String m_endpoint = "";
	private int m_status;
	private Map<String, String> m_headers = new HashMap<String, String>();
	/**
	 * The JsonOrgModule registered in the constructor lets org.json objects be serialized as body
	 * content.
	 */
	private ObjectMapper m_mapper = new ObjectMapper();

	public static final String ENDPOINT_CAMS = "cams";
	public static final String ENDPOINT_SERVER = "server";
	public static final String ENDPOINT_MS = "ms";
	
	// GET /users - return all users
	public static final String GET_USERS_PATH = "/users";
	
	// GET /users/viewer/{encoder_id} - return all users allowed to view the specified encoder
	// the path will include the encoder ID
	public static final String GET_USERS_FOR_ENCODER_PATH = "/users/viewer/(.*)";
	/**
	 * Path parameter indices count the empty token before the leading slash:
	 * "/users/viewer/e1".split("/") gives ["", "users", "viewer", "e1"], so the encoder ID is at
	 * 3.
	 */
	public static final int GET_USERS_FOR_ENCODER_PATH_PARAM_INDEX = 3;

	// GET /users/{user_id}/encoders - return all encoders visible by this user
	public static final String GET_ENCODERS_FOR_USER_PATH = "/users/(.*)/encoders";
	/**
	 * "/users/u1/encoders" splits to ["", "users", "u1", "encoders"]; the user ID is at 2.
	 */
	public static final int GET_ENCODERS_FOR_USER_PATH_INDEX = 2;

	// GET /userconfig - return a list of the user configurations
	public static final String CONFIG_PATH = "/userconfig";
	// GET /userconfig/{user_id} - return the configuration for a user
	public static final String GET_CONFIG_PATH = "/userconfig/(.*)";
	public static final int GET_CONFIG_PARAM_INDEX = 2;
	
	// POST /userconfig/{user_id}/version/{version} - edit configuration for a specific user
	public static final String EDIT_CONFIG_PATH = "/userconfig/.*/version/.*";
	public static final int EDIT_CONFIG_PARAM_INDEX = 2;
	public static final int EDIT_CONFIG_VERSION_PARAM_INDEX = 4;
	// DELETE /userconfig/{user_id} - delete configuration for a user
	public static final String DELETE_CONFIG_PATH = "/userconfig/(.*)";
	public static final int DELETE_CONFIG_PARAM_INDEX = 2;
	// GET /userconfigs
	public static final String GET_CONFIGS_PATH = "/userconfigs";
	
	// GET /servers - get list of all servers
	public static final String GET_SERVERS_PATH = "/servers";
	// headers for user configuration objects
	public static final String HEADER_DOCUMENT_VERSION = "document-version";
	// the user ID as appears in the server
	public static final String HEADER_DOCUMENT_ID = "document-id";
	
	// GET /categories - return list of all categories
	public static final String GET_CATEGORIES_PATH = "/categories";
	// GET /category/{category_id}/encoders - return list of encoders in a category
	public static final String GET_ENCODERS_IN_CATEGORY_PATH = "/category/.*/encoders";
	public static final int GET_ENCODERS_IN_CATEGORY_PATH_PARAM_INDEX = 2;

	public static final String GET_CATEGORIES_SUPPORTED_BY_ENCODER_PATH = "/encoders/.*/categories";
	public static final int GET_CATEGORIES_SUPPORTED_BY_ENCODER_PATH_INDEX = 2;
	
	// GET /actions - return list of all actions
	public static final String GET_ACTIONS_PATH = "/actions";
	
	// GET /action/{action}/encoders - return list of encoders that support this action
	public static final String GET_ENCODERS_FOR_ACTION_PATH = "/action/.*/encoders";
	public static final int GET_ENCODERS_FOR_ACTION_PARAM_INDEX = 2;
	
	// GET /encoder/{encoder}/actions - return list of actions supported by this encoder
	public static final String GET_ACTIONS_FOR_ENCODER_PATH = "/encoder/.*/actions";
	public static final int GET_ACTIONS_FOR_ENCODER_PARAM_INDEX = 2;

	public static final String GET_SUPPORTED_RULE_FEATURES_FOR_ENCODER_PATH = "/encoder/.*/rule-features";
	public static final int GET_SUPPORTED_RULE_FEATURES_FOR_ENCODER_PARAM_INDEX = 2;
	
	// GET /encoder/{encoder}/actions/{action}/params - return the parameter types supported by this
	// encoder and action
	public static final String GET_PARAMS_FOR_ENCODER_ACTION_PATH = "/encoder/.*/actions/.*/params";
	public static final int GET_PARAMS_FOR_ENCODER_ACTION_TYPE_INDEX = 2;
	/**
	 * "/encoder/e1/actions/a1/params" splits to ["", "encoder", "e1", "actions", "a1", "params"]:
	 * encoder at 2, action at 4.
	 */
	public static final int GET_PARAMS_FOR_ENCODER_ACTION_NAME_INDEX = 4;
	
	// GET /events/{category}/{encoder}/params - get relevant parameters for a category and encoder
	public static final String GET_EVENTS_CATEGORY_ENCODER_PARAMS = "/events/.*/.*/params";
	/**
	 * "/events/c1/e1/params" gives the category at 2 and the encoder at 3.
	 */
	public static final int[] GET_EVENTS_CATEGORY_ENCODER_PARAMS_INDICES = {2, 3};
	
	// GET /encoders/{encoder}/alarmrules - return list of alarm rules for the specified encoder
	public static final String GET_ALARMS_FOR_ENCODER = "/encoders/.*/alarmrules";
	public static final int[] GET_ALARMS_FOR_ENCODER_INDICES = {2};
	
	// GET /encoders/contactalarms - return list of encoders that support contact closure alarms
	public static final String GET_ENCODERS_WITH_CONTACT_ALARMS_PATH = "/encoders/contactalarms";

	// GET /encoder/{id} - return encoder data
	public static final String ENCODER_PATH = "/encoder/.*";

	// GET /environmentalalarms - return list of environmental-related alarms
	public static final String GET_ENVIRONMENTAL_ALARMS_PATH = "/environmentalalarms";

	// GET /encoders/environmentalalarms - return list of encoders that support environmental alarms
	public static final String GET_ENCODERS_WITH_ENVIRONMENTAL_ALARMS_PATH = "/encoders/environmentalalarms";
	
	// GET /environmentalalarms/{alarm}/encoders - return list of encoders that support a specific environmental alarm
	public static final String GET_ENCODERS_FOR_ENVIRONMENTAL_ALARM_PATH = "/environmentalalarms/.*/encoders";
	public static final int GET_ENCODERS_FOR_ENVIRONMENTAL_ALARM_PARAM_INDEX = 2;

	// GET /encoders/analyticsalarms - return list of encoders that accept analytics alarms
	public static final String GET_ENCODERS_WITH_ANALYTICS_ALARMS_PATH = "/encoders/analyticsalarms";

	// GET /encoders/rdccapable - return list of RDC capable encoders
	public static final String GET_RDC_CAPABLE_ENCODERS_PATH = "/encoders/rdccapable";
	
	// GET /rule/{id}
	// POST /rule; POST /rule/{id} to edit alarm rule
	// DELETE /rule/{id} to delete alarm rule
	public static final String RULE_PATH = "/rule";
	/**
	 * "/rule/r1" splits to ["", "rule", "r1"], so the rule ID is at 2.
	 */
	public static final String GET_ALARM_RULE_PATH = RULE_PATH + "/(.*)";
	public static final int GET_ALARM_RULE_PARAM_INDEX = 2;

	public static final String NOTIFICATIONS_PATH = "/notifications";

	public static final int EDIT_RULE_ID_PARAM_INDEX = 2;
	public static final String EDIT_RULE_PATH = RULE_PATH + "/.*";
	
	public static final int DELETE_RULE_PARAM_INDEX = 2;
	public static final String DELETE_RULE_PATH = RULE_PATH + "/(.*)";
	
	// GET /rules - return all rules
	public static final String RULES_PATH = "/rules";

	// POST /rule/{id}/status/enabled - mark alarm rule as enabled
	// POST /rule/{id}/status/disabled - mark alarm rule as disabled
	public static final int ENABLE_OR_DISABLE_RULE_ID_PARAM_INDEX = 2;
	public static final int ENABLE_OR_DISABLE_PARAM_INDEX = 4;
	
	// GET /rule/{id}/status - return the current status of an alarm rule
	public static final String GET_ALARM_RULE_STATUS_PATH = "/rule/(.*)/status";
	/**
	 * "/rule/r1/status/enabled" gives the rule ID at 2 and "enabled" or "disabled" at 4.
	 */
	public static final String ENABLE_OR_DISABLE_RULE_PATH = "/rule/(.*)/status/(enabled|disabled)";
	
	// GET /encoder/{id}/notifications/{type}/params - get the parameters of a notification type
	// for the encoder
	public static final int[] GET_PARAMS_FOR_NOTIFICATION_PATH_PARAM_INDICES = {2, 4};
	public static final String GET_PARAMS_FOR_NOTIFICATION_PATH = "/encoder/.*/notifications/.*/params";

	public static final String ENCODER_ZERO_POWER_CONSUMED = "/power/consumed/reset";

	public RestApiCommand() {
		m_mapper.registerModule(new JsonOrgModule());
	}

	public RestApiCommand(String path, String method, String content, String endpoint) {
		this();

		m_path = path;
		m_method = method;
		m_content = content;
		m_endpoint = endpoint;
	}

	/**
	 * The body is serialized to JSON here, so serialization errors surface at construction.
	 */
	public RestApiCommand(String path, String method, Object content, String endpoint) throws JsonProcessingException {
		this();

		m_path = path;
		m_method = method;
		m_content = m_mapper.writeValueAsString(content);
		m_endpoint = endpoint;
	}

	public String getMethod() {
		return m_method;
	}

	public void setMethod(String method) {
		m_method = method;
	}

	public Multimap<String, Object> getQueryParams() {
		Multimap<String, Object> map = ArrayListMultimap.create();
		try {
		if (m_path != null) {
			// Without a '?' the index is 0 and the whole path is scanned; segments without '=' add
			// nothing.
			int query_index = m_path.indexOf('?') + 1;
			if (m_path.length() >= query_index) {
				String query = m_path.substring(query_index);
				String[] parts = query.split("&");
				for (String part : parts) {
					int equal_index = part.indexOf("=");
					// Pairs with an empty key or empty value are skipped. Repeated keys keep every
					// value in order: "?a=1&a=2&b=" gives a -> [1, 2] and no b.
					if (equal_index > 0 && equal_index + 1 < part.length()) {
						map.put(URLDecoder.decode(part.substring(0, equal_index), "UTF-8"),
								URLDecoder.decode(part.substring(equal_index + 1), "UTF-8"));
					}
				}
			}
			return map;
		}
		}
		catch (UnsupportedEncodingException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
		return map;
	}

	public String getPathWithoutQueryString() {
		if (m_path != null) {
			try {
				// Returns only the path part of the URI, so "/rules?x=1" gives "/rules". A null or
				// unparsable path yields null.
				return new URI(m_path).getPath();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public String getPath() {
		return m_path;
	}

	public void setPath(String path) {
		m_path = path;
	}

	public String getContent() {
		return m_content;
	}

	public void setContent(String content) {
		m_content = content;
	}
	
	public void setContent(Object content) throws JsonProcessingException {
		m_content = m_mapper.writeValueAsString(content);
	}

	public void addHeader(String key, String value) {
		m_headers.put(key, value);
	}

	public void addHeader(String key, List<String> values) {
		// Values are joined with ';', so ["a", "b"] is stored as "a;b". An empty list leaves any
		// existing header under the key unchanged.
		values.stream().reduce((s1, s2) -> s1 + ";" + s2).ifPresent(v -> {
			String s = m_headers.put(key, v);
		});
	}

	public Map<String, String> getHeaders() {
		return m_headers;
	}

    public String getEndpoint() { return m_endpoint; }

    public void setEndpoint(String endpoint) {
        m_endpoint = endpoint;
    }

	@Override
	public void reset()
	{
		// Only path, method and content are cleared; endpoint, status and headers keep their
		// values.
		m_path = "";
		m_method = "";
		m_content = "";
	}

	public void setStatus(int status) { m_status = status; }

	public int getStatus() { return m_status; }

	@Override
	public String getMessagePurpose() {
		return "Rest API Wrapper Command";
	}

	@Override
	public String getCommandName()
	{
		return "rest_api_command";
	}

	@Override
	protected boolean createErrorReply(MessagePrinter printer) {
		if ( m_path != null ) printer.addCDataParameter("path", m_path);
		if ( m_method != null ) printer.addParameter("method", m_method);
        printer.addOpenSection("headers", m_headers, true);

		return true;
	}

	@Override
	protected boolean createReply(MessagePrinter printer)
	{
		return createMessage(printer);
	}

	@Override
	protected boolean createMessage(MessagePrinter printer)
	{
		if ( m_path != null ) printer.addCDataParameter("path", m_path);
		if ( m_method != null ) printer.addParameter("method", m_method);
		if ( m_endpoint != null ) printer.addParameter("endpoint", m_endpoint);
		if ( m_content != null ) printer.addCDataParameter("content", m_content);
		printer.addParameter("status", m_status);
        printer.addOpenSection("headers", m_headers, true);

		return true;
	}

	@Override
	public void parseReply(MessageParser parser) throws ParseException
	{
		parseContent(parser, parser.getReplyContent());
	}

	@Override
	public void parseMessage(MessageParser parser) throws ParseException
	{
		parseContent(parser, parser.getMessageContent());
	}
	
	/**
	 * Shared by message and reply parsing. An element with no child text leaves the current field
	 * value unchanged.
	 */
	protected void parseContent(MessageParser parser, Node content) throws ParseException
	{
		NodeList items = parser.getChildNodes(content);
		if ( items != null ) {
			for (int i = 0; i < items.getLength(); i++) {
				Node node = items.item(i);
				String tag = node.getNodeName();
				Node data;
				switch (tag) {
					case "path":
						data = node.getFirstChild();
						if (data != null) {
							m_path = data.getNodeValue();
						}
						break;
					case "method":
						data = node.getFirstChild();
						if (data != null) {
							m_method = data.getNodeValue();
						}
						break;
					case "content":
						data = node.getFirstChild();
						if (data != null) {
							m_content = data.getNodeValue();
						}
						break;
					case "endpoint":
						data = node.getFirstChild();
						if (data != null) {
							m_endpoint = data.getNodeValue();
						}
						break;
					case "status":
						data = node.getFirstChild();
						if (data != null) {
							// A non-numeric status throws NumberFormatException.
							m_status = Integer.parseInt(data.getNodeValue());
						}
						break;
					case "headers":
						// Headers arrive as attributes of the headers element and are merged into
						// the existing map, replacing values for the same names.
						NamedNodeMap headers = node.getAttributes();
						if (headers != null) {
							for (int j = 0; j < headers.getLength(); j++) {
								Attr attr = (Attr) headers.item(j);
								m_headers.put(attr.getName(), attr.getValue());
							}
						}
						break;
				}
			}
		}
	}

	public Optional<String> getParamFromPath(String path, int param_index) {
		// Split drops trailing empty tokens but keeps the leading one, so index 0 is always the
		// empty token before '/'. An index past the last token gives an empty Optional.
		String[] tokens = path.split("/");
		if (tokens.length > param_index) {
			return Optional.ofNullable(tokens[param_index]);
		}
		else {
			return Optional.empty();
		}
	}

	public Optional<String[]> getParamsFromPath(String path, int... indices) {
		String[] tokens = path.split("/");
		String[] params = null;
		// The result is either all requested params or empty. With no indices the maximum is -1,
		// so an empty array is returned.
		if (tokens.length > maxIndex(indices)) {
			params = new String[indices.length];
			for (int i=0; i<indices.length; i++) {
				params[i] = tokens[indices[i]];
			}
		}
		return Optional.ofNullable(params);
	}

	private int maxIndex(int... indices) {
		 return IntStream.of(indices).reduce(-1, (a, b) -> (a > b) ? a : b);
	}
}
