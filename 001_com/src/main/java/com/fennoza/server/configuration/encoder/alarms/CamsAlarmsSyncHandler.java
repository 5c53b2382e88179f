/*
 * Sends alarm rules to CAMS and removes them from it through the controller's asynchronous request
 * method, then blocks on each returned future for at most TIMEOUT milliseconds. Any failure while
 * waiting (interruption, execution error or timeout) becomes a locally built 408 response, so
 * callers only ever compare status codes. syncWithCams issues one PUT per rule before waiting on
 * any of them. It then records an enabled or failed status per rule id through the supplied setter
 * and reports whether every reply was 200. CamsResponse keeps each pending future paired with its
 * rule id so the resolved response stays matched to the right rule.
 */
package com.fennoza.server.configuration.encoder.alarms;

import static com.fennoza.server.cams.data.alarms.AlarmMetaRule.Status.STATUS_ENABLED;
import static com.fennoza.server.cams.data.alarms.AlarmMetaRule.Status.STATUS_FAILED;
import static com.fennoza.server.configuration.encoder.alarms.AlarmConfigurationException.Reason.SERIALISATION_FAILED;
import static javax.ws.rs.core.Response.Status.REQUEST_TIMEOUT;
import static javax.ws.rs.core.Response.Status.Family.SUCCESSFUL;

import com.fennoza.server.configuration.encoder.alarms.beans.CamsRule;
import com.fennoza.server.controller.ControllerInterface;
import com.fennoza.utils.function.TriConsumer;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import lombok.SneakyThrows;

/**
 * Handles sync actions with CAMS.
 */
public class CamsAlarmsSyncHandler {

    /**
     * Milliseconds allowed per future. Waits run one after another, so n requests that all time
     * out can block for n times this value.
     */
    public static final int TIMEOUT = 5000;
    /**
     * The registered modules let Jackson serialise org.json types and JDK 8 types such as Optional
     * inside a CamsRule.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());
    private ControllerInterface controller;

    public CamsAlarmsSyncHandler(ControllerInterface controller) {
        this.controller = controller;
    }

    /**
     * Every DELETE is issued before any is awaited. Only replies outside the 2xx family that are
     * not 404 count as errors, and each one is logged. Example: replies 204, 404 and 500 leave
     * only 500, which returns false. An empty id list returns true.
     */
    public boolean deleteRules(String encoderId, List<String> ruleIds) {
        List<Future<Response>> responses = new ArrayList<>();
        ruleIds.forEach(id -> responses.add(deleteFromCams(id, encoderId)));

        List<Integer> statuses = waitOnResponses(responses).stream()
                .filter(response -> response.getStatusInfo().getFamily() != SUCCESSFUL && response.getStatus() != 404)
                .map(Response::getStatus)
                .collect(Collectors.toList());
        statuses.forEach(status -> Slf4jLoggerManager.getSystemLogger().warn("CAMS returned error response: {}", status));

        return statuses.isEmpty();
    }

    /**
     * No query or body is sent. The encoder id and the rule id are passed through to the
     * controller alongside the path.
     */
    private Future<Response> deleteFromCams(String camsRuleId, String encoderId) {
        return controller.sendRequestToCams("DELETE",
                "/rule/" + camsRuleId, null, null, encoderId, camsRuleId);
    }

    /**
     * Syncs the rules with CAMS
     *
     * @param encoder  UUID of the encoder
     * @param ruleName the name of the alarm rule
     * @param rules    the cams rules that should be pushed to CAMS
     * @param setter   consumer for the configuration
     * @return true if all rules where successfully synchronised with CAMS
     */
    public boolean syncWithCams(String encoder, String ruleName, List<CamsRule> rules,
                                TriConsumer<String, String, Map<String, Object>> setter) throws AlarmConfigurationException {
        // An empty list returns early, so the setter is not called and any stored status is left
        // as it was.
        if (rules.isEmpty()) {
            return true;
        }

        final List<CamsResponse> updates = new ArrayList<>();
        for (CamsRule rule : rules) {
            // A serialisation error throws SERIALISATION_FAILED here, and the PUTs already issued
            // for earlier rules are not awaited.
            Entity<String> entity = Entity.json(convertToStringOrThrow(rule));
            CamsResponse result = new CamsResponse(controller.sendRequestToCams("PUT",
                    "/rule", null, entity, encoder, rule.getId().toString()), rule.getId());
            updates.add(result);
        }

        // This fills in each CamsResponse.response, so it must run before the statuses are read
        // below.
        waitOnCamsResponses(updates);
        // Keyed by rule id string. Only exactly 200 maps to enabled; 201, 204 or the synthetic 408
        // all map to failed. A repeated id keeps the status of its last entry.
        final HashMap<String, String> statuses = new HashMap<>();
        updates.forEach(update -> statuses.put(update.camsId.toString(),
                (update.response.getStatus() == 200) ?
                STATUS_ENABLED.getStatus() : STATUS_FAILED.getStatus()));

        // The status map is stored even when some rules failed, so each rule's outcome is recorded
        // individually.
        setter.accept(ruleName, encoder, Collections.singletonMap("cams_rules_status", statuses));
        // These are CAMS status codes, we succeed if everything is 200
        return updates.stream().allMatch(e -> e.response.getStatus() == 200);
    }

    private List<Response> waitOnResponses(List<Future<Response>> futures) {
        List<Response> ret = new ArrayList<>();
        futures.forEach(e -> ret.add(waitOnResponse(e)));
        return ret;
    }

    private void waitOnCamsResponses(List<CamsResponse> responses) {
        responses.forEach(e -> e.response = waitOnResponse(e.futureResponse));
    }

    /**
     * The 408 is built locally and never comes from CAMS, so a slow or broken request is
     * indistinguishable from a CAMS-reported timeout.
     */
    private Response waitOnResponse(Future<Response> future) {
        try {
            return future.get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return Response.status(REQUEST_TIMEOUT).build();
        }
    }

    @SneakyThrows
    private String convertToStringOrThrow(CamsRule rule) throws AlarmConfigurationException {
        try {
            return mapper.writeValueAsString(rule);
        } catch (JsonProcessingException e) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to serialise cams rule", e);
            throw new AlarmConfigurationException(SERIALISATION_FAILED, e);
        }
    }

    /**
     * Mutable holder that pairs a rule's pending future with its id. response stays unset until
     * waitOnCamsResponses resolves the future.
     */
    static class CamsResponse {
        Future<Response> futureResponse;
        Response response;
        UUID camsId;

        public CamsResponse(Future<Response> futureResponse, UUID camsId) {
            this.futureResponse = futureResponse;
            this.response = response;
            this.camsId = camsId;
        }

        public Future<Response> getFutureResponse() {
            return futureResponse;
        }

        public void setFutureResponse(Future<Response> futureResponse) {
            this.futureResponse = futureResponse;
        }

        public Response getResponse() {
            return response;
        }

        public void setResponse(Response response) {
            this.response = response;
        }

        public UUID getCamsId() {
            return camsId;
        }

        public void setCamsId(UUID camsId) {
            this.camsId = camsId;
        }
    }
}
