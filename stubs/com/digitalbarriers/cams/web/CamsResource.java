// Part of the stand-in for the CAMS library: the HTTP surface of /cams/* that the host server calls
// (com.fennoza.server.cams.CamsRestClient / CamsComms, CamsAlarmsSyncHandler, MaintenanceResource,
// Controller, AppDataManager): broadcast streams, notifications and their summary, rules,
// settings, database cleaning and system events.
package com.digitalbarriers.cams.web;

import com.digitalbarriers.cams.db.CamsStore;
import com.digitalbarriers.cams.db.entity.SystemEvent;
import com.digitalbarriers.cams.engine.RuleEngine;
import com.digitalbarriers.cams.util.EdgeVisServerSettings;
import com.digitalbarriers.cams.web.dto.BulkStateUpdate;
import com.digitalbarriers.cams.web.dto.ContactNotifications;
import com.digitalbarriers.cams.web.dto.NotificationSummary;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.glassfish.jersey.media.sse.SseBroadcaster;
import org.glassfish.jersey.media.sse.SseFeature;
import org.json.JSONArray;
import org.json.JSONObject;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class CamsResource {

    private static final String SYSTEM = "SYSTEM";

    private final CamsStore store;
    private final RuleEngine engine;
    private final Supplier<EdgeVisServerSettings> settings;
    private final SseBroadcaster notificationBroadcaster = new SseBroadcaster();
    private final SseBroadcaster commandBroadcaster = new SseBroadcaster();
    private final AtomicLong eventIds = new AtomicLong();

    @Context
    private SecurityContext security;

    CamsResource(CamsStore store, RuleEngine engine, Supplier<EdgeVisServerSettings> settings) {
        this.store = store;
        this.engine = engine;
        this.settings = settings;
    }

    void broadcastNotification(String name, Object data) {
        broadcast(notificationBroadcaster, name, data);
    }

    private void broadcast(SseBroadcaster broadcaster, String name, Object data) {
        broadcaster.broadcast(new OutboundEvent.Builder().name(name).id(Long.toString(eventIds.incrementAndGet()))
                .mediaType(MediaType.APPLICATION_JSON_TYPE).data(data.getClass(), data).build());
    }

    /**
     * The contact whose notifications a request is about; null (everyone) for SYSTEM.
     */
    private String contact() {
        String name = security.getUserPrincipal().getName();
        return SYSTEM.equals(name) ? null : name;
    }

    @GET
    @Path("notification/broadcast")
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    public EventOutput notificationStream() {
        EventOutput output = new EventOutput();
        notificationBroadcaster.add(output);
        return output;
    }

    @GET
    @Path("command/broadcast")
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    public EventOutput commandStream() {
        EventOutput output = new EventOutput();
        commandBroadcaster.add(output);
        return output;
    }

    /**
     * Sends a command ({command_type, destination, command_name, params}) to the servers listening.
     */
    @POST
    @Path("command/broadcast")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response command(String command) {
        broadcast(commandBroadcaster, "Command", new JSONObject(command).toString());
        return Response.ok().build();
    }

    @GET
    @Path("notification/summary")
    public List<NotificationSummary> summary() throws SQLException {
        return store.summary(contact());
    }

    @GET
    @Path("notification")
    public String notifications(@QueryParam("state") String state) throws SQLException {
        return new JSONArray(store.notifications(contact(), state)).toString();
    }

    /**
     * Body {"state": s}.
     */
    @PUT
    @Path("notification/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public String updateNotification(@PathParam("id") long id, String body) throws SQLException {
        String state = new JSONObject(body).getString("state");
        if (!store.setNotificationState(id, state)) {
            throw new NotFoundException();
        }
        JSONObject notification = store.getNotification(id);
        broadcastNotification("NotificationUpdated", notification.toString());
        return notification.toString();
    }

    /**
     * Moves all the caller's notifications in from_state to to_state.
     */
    @PUT
    @Path("notification/state")
    @Consumes(MediaType.APPLICATION_JSON)
    public BulkStateUpdate updateStates(BulkStateUpdate update) throws SQLException {
        String contact = security.getUserPrincipal().getName();
        List<Long> ids = new ArrayList<>();
        for (JSONObject n : store.notifications(contact(), update.getFromState())) {
            store.setNotificationState(n.getLong("id"), update.getToState());
            ids.add(n.getLong("id"));
        }
        BulkStateUpdate result = new BulkStateUpdate();
        result.setFromState(update.getFromState());
        result.setToState(update.getToState());
        result.setContactNotifications(new ArrayList<>(Collections.singletonList(new ContactNotifications(contact, ids))));
        broadcastNotification("BulkStateUpdate", result);
        return result;
    }

    @GET
    @Path("rule")
    public String rules() throws SQLException {
        return new JSONArray(engine.rules().values()).toString();
    }

    @GET
    @Path("rule/{id}")
    public String rule(@PathParam("id") String id) throws SQLException {
        JSONObject rule = engine.rules().get(id);
        if (rule == null) {
            throw new NotFoundException();
        }
        return rule.toString();
    }

    @GET
    @Path("rule/byTag/{tag}")
    public String rulesByTag(@PathParam("tag") String tag) throws SQLException {
        JSONArray result = new JSONArray();
        Map<String, JSONObject> rules = engine.rules();
        for (String id : store.ruleIdsWithTag(tag)) {
            if (rules.containsKey(id)) {
                result.put(rules.get(id));
            }
        }
        return result.toString();
    }

    @PUT
    @Path("rule")
    @Consumes(MediaType.APPLICATION_JSON)
    public String putRule(String body) throws SQLException {
        JSONObject rule = new JSONObject(body);
        if (rule.optString("id").isEmpty()) {
            throw new BadRequestException("rule id required");
        }
        engine.saveRule(rule);
        return rule.toString();
    }

    @DELETE
    @Path("rule/{id}")
    public Response deleteRule(@PathParam("id") String id) throws SQLException {
        return engine.deleteRule(id) ? Response.ok().build() : Response.status(Response.Status.NOT_FOUND).build();
    }

    @GET
    @Path("rule/reload")
    public Response reload() throws SQLException {
        engine.reload();
        return Response.ok().build();
    }

    @GET
    @Path("settings")
    public Map<String, String> getSettings() throws SQLException {
        return store.settings();
    }

    @PUT
    @Path("settings")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putSettings(Map<String, String> values) throws SQLException {
        store.putSettings(values);
        return Response.ok().build();
    }

    /**
     * Deletes one batch of notifications older than EVENTS_DB_DAYS_RECORD days (the CAMS setting,
     * else the server's); answers {"deleted": n}.
     */
    @GET
    @Path("maintenance/cleandatabase")
    public String cleanDatabase() throws SQLException {
        EdgeVisServerSettings server = settings.get();
        String days = store.settings().get("EVENTS_DB_DAYS_RECORD");
        long daysRecord = days != null ? Long.parseLong(days) : server.getDaysRecord();
        long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysRecord);
        int deleted = store.deleteNotificationsBefore(before, server.getDaysRecordBatch());
        return new JSONObject().put("deleted", deleted).toString();
    }

    @POST
    @Path("systemevent")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response systemEvent(SystemEvent event) {
        try {
            engine.onEvent(event);
        } catch (SQLException e) {
            throw new InternalServerErrorException(e);
        }
        return Response.ok().build();
    }
}
