/*
 * Executes RestApiCommands that arrive on a control connection, either by handling a few paths in
 * this process or by replaying the command as an HTTP call to the REST API on localhost.
 * processRestAPICommand picks a handler from the path and method, turns known exceptions into
 * error responses and returns Optional.empty() for the user-configuration paths, which are handed
 * to the controller's user configuration manager. Encoder principals can only reach a small
 * whitelist of /encoder/ GET paths, which are rewritten to /encoders/{principal name}/ before
 * forwarding. Both HTTP paths build a fresh client per call, send a bearer token from the
 * controller for this connection's id, and copy the HTTP body, status and headers back into the
 * command.
 */
package com.fennoza.server.controller;

import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.xml.Message;
import com.fennoza.protocol.xml.Response;
import com.fennoza.protocol.xml.commands.RestApiCommand;
import com.fennoza.server.cams.CamsArbitterNotFoundException;
import com.fennoza.server.cams.CamsAuthorizationException;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.protocol.id.ControlID;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.util.UserAgentFilter;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;

/**
 * Handles RestApiCommands received over a control connection, either internally or by forwarding
 * them over HTTP to the local REST API.
 */
public class RestAPICommandExecutor {
  /**
   * Group 1 is the literal /encoders/, group 2 the next segment and group 3 the rest of the path,
   * which must start with a slash; so /encoders/x alone does not match.
   */
  private static final Pattern LEGACY_CLIENT_ENCODER_PATTERN = Pattern.compile("(\\/encoders\\/)([^\\/]*)(\\/.*)");
  /**
   * Every forwarded request targets this base; the normalized command path is appended after it.
   */
  private static final String SERVER_URL_PREFIX = "http://localhost:9080/rest";
  /**
   * Used for both the connect and the read timeout of each forwarded request; Jersey reads these
   * properties as milliseconds.
   */
  private static final int CONNECT_TIMEOUT = 5000;
  private final ClusterServer m_cluster_server;
  /**
   * Supplies the user configuration manager, the stream service and the JSON web token sent with
   * forwarded requests.
   */
  protected ControllerInterface m_controller;
  /**
   * Its name is used as the catalog instance for user configurations, and the id itself is passed
   * when fetching the access token.
   */
  protected ControlID m_id;
  /**
   * The session principal gives the user name for user-configuration calls and decides whether the
   * encoder-only branch applies.
   */
  protected ControlSession m_session;
  protected PrincipalManagementProvider m_pmp;
  protected AccessControlProvider m_acp;
  protected Logger m_sys_log;
  /**
   * Replaces the /encoder/ prefix when an encoder principal's request is rewritten to
   * /encoders/{name}/.
   */
  private String m_principal_name;


  public RestAPICommandExecutor(ControllerInterface controller, ControlSession session, ControlID id, String principal_name, ClusterServer cluster_server,
                                Logger sys_log, PrincipalManagementProvider pmp, AccessControlProvider acp) {
    this.m_controller = controller;
    this.m_id = id;
    this.m_principal_name = principal_name;
    this.m_sys_log = sys_log;
    this.m_session = session;
    this.m_cluster_server = cluster_server;
    this.m_pmp = pmp;
    this.m_acp = acp;
  }

  /**
   * Pre-processing of RestApiCommand to allow custom implementation of internal server methods.
   * In the event when there is no specific method for the given Rest Api Command, then the request
   * will be forwarded to a HTTP Rest API.
   *
   * @param msg message carrying a RestApiCommand
   */
  public Optional<Response> processRestAPICommand(Message msg) {

    // The message is assumed to carry a RestApiCommand; any other command type fails this cast.
    RestApiCommand command = (RestApiCommand) msg.getCommand();
    Optional<Response> response = Optional.empty();
    try {
      // Branches are tried in order, and each needs both the path regex and the method to match. A
      // PUT to /userconfig/abc/version/3 skips the GET and DELETE /userconfig/(.*) branches on the
      // method and reaches the version branch.
      if (command.getPath().matches("/users/(.*)/encoders") && command.getMethod().equals("GET")) {
        response = Optional.of(this.getEncodersWithAlarmRulesOnForUser(command, msg));
      } else if (command.getPath().matches("/userconfigs") && command.getMethod().equals("GET")) {
        // The user-configuration branches leave response empty, so the caller gets
        // Optional.empty() for them.
        this.getUserConfigurations(command);
      } else if (command.getPath().matches("/userconfig") && command.getMethod().equals("POST")) {
        this.createUserConfiguration(command);
      } else if (command.getPath().matches("/userconfig/(.*)") && command.getMethod().equals("GET")) {
        this.getUserConfiguration(command);
      } else if (command.getPath().matches("/userconfig/(.*)") && command.getMethod().equals("DELETE")) {
        this.deleteUserConfiguration(command);
      } else if (command.getPath().matches("/userconfig/.*/version/.*") && command.getMethod().equals("PUT")) {
        this.editUserConfiguration(command);
      } else if (command.getPath().matches("/servers") && command.getMethod().equals("GET")) {
        response = Optional.of(this.getAvailableServers(command, msg));
      } else if (command.getPath().matches("/encoder/.*") && PrincipalType.Encoder.matchesType(m_session.getPrincipal())) {
        response = Optional.of(encoderRequestToRestApi(command, msg));
      } else {
        response = Optional.of(forwardToHttpRestApi(command, msg));
      }
    } catch (JsonProcessingException e) {
	    Slf4jLoggerManager.getSystemLogger().warn("Caught exception while processing REST API command.", e);
      return Optional.of(new Response(command, "unknown_error"));
    } catch (CamsArbitterNotFoundException e) {
	    Slf4jLoggerManager.getSystemLogger().warn("Caught exception while processing REST API command.", e);
      return Optional.of(new Response(command, "not_found"));
    } catch (CamsAuthorizationException e) {
	    Slf4jLoggerManager.getSystemLogger().warn("Caught exception while processing REST API command.", e);
      return Optional.of(new Response(command, "not_authorized"));
    } catch (IllegalArgumentException e) {
	    Slf4jLoggerManager.getSystemLogger().warn("Caught exception while processing REST API command.", e);
      return Optional.of(new Response(command, "invalid_parameter"));
    }

    return response;
  }

  /**
   * An unknown user is not an error: it yields an empty set and a normal response.
   */
  private Response getEncodersWithAlarmRulesOnForUser(RestApiCommand command, Message msg) throws JsonProcessingException {
    // Index 2 of the path is taken as the user name in /users/{name}/encoders.
    String userName = command.getParamFromPath(command.getPath(), 2).orElseThrow(IllegalArgumentException::new);

    // Collects the names of every encoder principal on which the user holds MANAGE_ALARM_RULES;
    // collecting into a set drops duplicate names.
    Set<String> encoderPrincipals = m_pmp.getPrincipal(userName)
      .map(p -> m_acp.getAllPermitted(p, Permission.PermissionType.MANAGE_ALARM_RULES, PrincipalType.Encoder)
        .stream()
        .map(RBACPrincipal::getName)
        .collect(Collectors.toSet()))
      .orElse(Collections.emptySet());

    command.setContent(encoderPrincipals);
    return new Response(command, msg.getFrom(), msg.getTo());
  }

  private Response getAvailableServers(RestApiCommand command, Message msg) throws JsonProcessingException {
    // parseBoolean gives false for a missing property or any value other than "true" in any letter
    // case, so the cluster list is only built on cluster-capable servers.
    if (!Boolean.parseBoolean(Configuration.getProperty("cluster_capable"))) {
      return new Response(command, msg.getFrom(), msg.getTo(), "not_supported");
    }

    try {
      // The reply body is a one-entry map, {"servers": [...]}.
      command.setContent(Collections.singletonMap("servers", m_cluster_server.buildControlPortList()));
      return new Response(command, msg.getFrom(), msg.getTo());
    } catch (Exception e) {
      return new Response(command, msg.getFrom(), msg.getTo(), "unknown_error");
    }
  }

  private void getUserConfigurations(RestApiCommand command) {
    String username = m_session.getPrincipal().getName();
    String catalogInstance = m_id.getName();

    m_controller.getUserConfigurationManager().getUserConfigurations(command, username, catalogInstance);
  }

  protected void createUserConfiguration(RestApiCommand command) {
    String username = m_session.getPrincipal().getName();
    String catalogInstance = m_id.getName();

    m_controller.getUserConfigurationManager().createUserConfiguration(command, username, catalogInstance);
  }

  private void getUserConfiguration(RestApiCommand command) {
    String username = m_session.getPrincipal().getName();
    String catalogInstance = m_id.getName();
    // Index 2 is the configuration uuid in /userconfig/{uuid}.
    String configUuid = command.getParamFromPath(command.getPath(), 2)
     .orElseThrow(IllegalArgumentException::new);

    m_controller.getUserConfigurationManager().getUserConfiguration(command, username, catalogInstance,
      configUuid);
  }

  private void deleteUserConfiguration(RestApiCommand command) {
    String username = m_session.getPrincipal().getName();
    String catalogInstance = m_id.getName();
    String configUuid = command.getParamFromPath(command.getPath(), 2)
      .orElseThrow(IllegalArgumentException::new);

    m_controller.getUserConfigurationManager().deleteUserConfiguration(command, username, catalogInstance,
      configUuid);
  }

  private void editUserConfiguration(RestApiCommand command) {
    String username = m_session.getPrincipal().getName();
    String catalogInstance = m_id.getName();
    // Indices 2 and 4 are the uuid and version positions in /userconfig/{uuid}/version/{version}.
    String configUuid = command.getParamFromPath(command.getPath(), 2)
      .orElseThrow(IllegalArgumentException::new);
    String version = command.getParamFromPath(command.getPath(), 4)
      .orElseThrow(IllegalArgumentException::new);

    m_controller.getUserConfigurationManager().editUserConfiguration(command, username, catalogInstance,
      configUuid, version);
  }

  private Response encoderRequestToRestApi(RestApiCommand command, Message msg) {
    // The whitelist check runs on the normalized path without its query string, before the path is
    // rewritten.
    String newPath = normalizePath(command.getPathWithoutQueryString());

    if (!whiteListForEncoder(newPath, command.getMethod()))
      return new Response(command, msg.getFrom(), msg.getTo(), "not_authorized");

    // replace rewrites every /encoder/ occurrence; /encoder/configuration/ptz/1 from encoder cam1
    // becomes /encoders/cam1/configuration/ptz/1.
    newPath = newPath.replace("/encoder/", "/encoders/" + m_principal_name + "/");

    // A new client is built per request and closed in the finally block, so no connection state is
    // kept between commands.
    Client httpClient = ClientBuilder.newClient();
    httpClient.register(JacksonObjectMapperProvider.class);
    httpClient.register(UserAgentFilter.class);

    WebTarget target = httpClient.target(SERVER_URL_PREFIX).path(newPath);
    target.property("jersey.config.client.connectTimeout", CONNECT_TIMEOUT);
    target.property("jersey.config.client.readTimeout", CONNECT_TIMEOUT);

    Multimap<String, Object> queryParameters = command.getQueryParams();

    // Each key is added once with all its values, so repeated query parameters such as ?a=1&a=2
    // are kept.
    for(String key : queryParameters.keySet()) {
      target = target.queryParam(key, queryParameters.get(key).toArray());
    }

    String accessToken = m_controller.getJsonWebToken(m_id);

    Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON_TYPE)
      .header("Authorization", "Bearer " + accessToken);

    // Stays null when the method is unsupported, which is why the finally block checks it before
    // closing.
    javax.ws.rs.core.Response restApiResponse = null;

    try {
      //Send the HTTP request and replace the content of the command with HTTP response
      switch (command.getMethod()) {
        case "GET":
          restApiResponse = invocationBuilder.get();
          break;

        case "PUT":
          restApiResponse = invocationBuilder.put(Entity.json(command.getContent()));
          break;

        case "POST":
          restApiResponse = invocationBuilder.post(Entity.json(command.getContent()));
          break;

        case "DELETE":
          restApiResponse = invocationBuilder.delete();
          break;

        // Unsupported methods return invalid_parameter without sending anything; the finally block
        // still closes the client.
        default:
          Slf4jLoggerManager.getSystemLogger().warn("unknown method" + command.getMethod() + " while processing REST API command.");
          return new Response(command, msg.getFrom(), msg.getTo(), "invalid_parameter");
      }

      // The command is reused as the reply: its content becomes the raw HTTP body string, and the
      // status and every header are copied over.
      if (restApiResponse.hasEntity())
        command.setContent(restApiResponse.readEntity(String.class));

      command.setStatus(restApiResponse.getStatus());
      restApiResponse.getStringHeaders().forEach(command::addHeader);

      return new Response(command, msg.getFrom(), msg.getTo());

    } finally {
      if (restApiResponse != null)
        restApiResponse.close();
      httpClient.close();
    }
  }

  /**
   * Older clients may pass a stream name in place of the encoder name in paths such as
   * /encoders/{name}/... . When an encoder name is known for that stream, the path is rewritten
   * to use the encoder name instead.
   *
   * @param path the original command path from incoming request
   * @return the re-written path for legacy encoder.
   */
  private String legacyClientFix(String path) throws StreamException {
    // Rewrites only the first /encoders/{segment}/ match. For /encoders/cam1-hires/config, if the
    // stream service maps cam1-hires to encoder cam1, the result is /encoders/cam1/config; an
    // unmapped segment is kept as it is.
    Matcher matcher;
    String streamId;
    if ((matcher = LEGACY_CLIENT_ENCODER_PATTERN.matcher(path)).find()) {
      streamId = m_controller.getStreamService().encoderNameForStream(matcher.group(2)).orElse(matcher.group(2));
      path = matcher.replaceFirst("$1" + streamId + "$3");
    }
    return path;
  }

  private boolean whiteListForEncoder(String path, String method) {
    // Rejects any segment that is . or .. after turning %2e in either letter case into a dot, so
    // %2E%2e is caught as well as a plain "..".
    for (String segment : path.split("/")) {
      String decoded = segment.replaceAll("(?i)%2e", ".");
      if (decoded.equals("..") || decoded.equals("."))
        return false;
    }

    // After that, only three GET path shapes under /encoder/ are allowed; any other path or method
    // returns false.
    if (path.matches("/encoder/policies/effective/.+") && method.equals("GET"))
      return true;

    if (path.matches("/encoder/configuration/ptz/.*") && method.equals("GET"))
      return true;

    if (path.matches("/encoder/configuration/alarmarming/?") && method.equals("GET"))
      return true;

    return false;
  }

  private Response forwardToHttpRestApi(RestApiCommand command, Message msg) {
    // Use the Client from Jersey library to forward contents of RestApiCommand over HTTP
    String newPath;
    try {
       // Unlike the encoder branch, this path goes through the legacy stream-name rewrite; a
       // stream lookup failure becomes unknown_error before any HTTP call.
       newPath = legacyClientFix(normalizePath(command.getPathWithoutQueryString()));
    } catch (StreamException e) {
	    Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while processing RestApiCommand: ", e);
      return new Response(command, msg.getFrom(), msg.getTo(), "unknown_error");
    }

    Client httpClient = ClientBuilder.newClient();
    httpClient.register(JacksonObjectMapperProvider.class);
    httpClient.register(UserAgentFilter.class);

    WebTarget target = httpClient.target(SERVER_URL_PREFIX).path(newPath);
    target.property("jersey.config.client.connectTimeout", CONNECT_TIMEOUT);
    target.property("jersey.config.client.readTimeout", CONNECT_TIMEOUT);

    Multimap<String, Object> queryParameters = command.getQueryParams();

    for(String key : queryParameters.keySet()) {
      target = target.queryParam(key, queryParameters.get(key).toArray());
    }

    String accessToken = m_controller.getJsonWebToken(m_id);

    Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON_TYPE)
      .header("Authorization","Bearer " + accessToken);

    // Same request, copy-back and cleanup sequence as encoderRequestToRestApi, applied to the
    // unrestricted path.
    javax.ws.rs.core.Response restApiResponse = null;

    try {
      //Send the HTTP request and replace the content of the command with HTTP response
      switch (command.getMethod()) {
        case "GET":
          restApiResponse = invocationBuilder.get();
          break;

        case "PUT":
          restApiResponse = invocationBuilder.put(Entity.json(command.getContent()));
          break;

        case "POST":
          restApiResponse = invocationBuilder.post(Entity.json(command.getContent()));
          break;

        case "DELETE":
          restApiResponse = invocationBuilder.delete();
          break;

        default:
          Slf4jLoggerManager.getSystemLogger().warn("unknown method" + command.getMethod() + " while processing REST API command.");
          return new Response(command, msg.getFrom(), msg.getTo(), "invalid_parameter");
      }

      if (restApiResponse.hasEntity())
        command.setContent(restApiResponse.readEntity(String.class));

      command.setStatus(restApiResponse.getStatus());
      restApiResponse.getStringHeaders().forEach(command::addHeader);

      return new Response(command, msg.getFrom(), msg.getTo());

    } finally {
      if (restApiResponse != null)
        restApiResponse.close();
      httpClient.close();
    }
  }

  /**
   * A missing leading slash is added, so encoders/x becomes /encoders/x. A null path throws
   * IllegalStateException, which processRestAPICommand does not catch.
   */
  private String normalizePath(String path) {
    if (path == null)
      throw new IllegalStateException("Path cannot be null");

    if(!path.startsWith("/"))
      path = "/" + path;

    return path;
  }
}
