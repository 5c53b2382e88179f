/*
 * Serves the server-level REST root. The constructor marks every request's target principal as
 * SYSTEM before any handler runs. `ping` answers without JWT authentication. `search` builds one
 * JSON listing of the principals the caller may see, adding alarm rules, scheduled-action rules
 * and streams to each encoder entry. The remaining methods are sub-resource locators that hand
 * matching sub-paths to other resource classes.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.configdb.model.Document;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cams.data.alarms.AlarmMetaRule;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.beans.ScheduleActionAlarm;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.filters.NoJWTAuth;
import com.fennoza.server.webservices.rest.model.Principal.AlarmRulePublic;
import com.fennoza.server.webservices.rest.model.Principal.RBACPrincipalPublic;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.process.internal.RequestScoped;
import org.json.JSONObject;

@RequestScoped
public class ServerResource {

    /**
     * Kept as an injected instance so `viewers` can return it directly instead of a class.
     */
    @Context
    private EncoderViewerResource encoderViewerResource;

    @Context
    private SecurityContext securityContext;

    /**
     * Wrapped in `Provider` and resolved with `get()` on each use, not held as a direct reference.
     */
    @Inject
    private Provider<PrincipalManagementProvider> pmp;

    @Inject
    private Provider<AccessControlProvider> acp;

    @Context
    private EncoderAlarmsStoreManager encoderAlarmsStoreManager;

    @Context
    private StreamService streamService;

    @Context
    private ScheduleActionsStoreManager scheduleActionsStoreManager;

    /**
     * Stores `RBACPrincipal.SYSTEM` under the "target_principal" request property at construction,
     * so it is set before any method of this resource runs.
     */
    public ServerResource(@Context ContainerRequestContext crc){
        crc.setProperty("target_principal", RBACPrincipal.SYSTEM);
    }

    /**
     * Returns a quoted literal so the body is a valid JSON string, "PONG", rather than a bare
     * word.
     */
    @Path("/ping")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @NoJWTAuth
    public String ping(){return "\"PONG\"";}

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/search")
    public Response search(){
        // Calls `search` with a null argument, then `applyVisibility` narrows the set to what the
        // caller's principal (cast to `RBACPrincipal`) may see.
        Set<RBACPrincipal> results = pmp.get().search(null);
        Set<RBACPrincipal> filtered = acp.get().applyVisibility((RBACPrincipal) securityContext.getUserPrincipal(), results);

        // Both rule maps are keyed by encoder name and loaded once per request, before the
        // per-principal mapping.
        Map<String,List<Document<AlarmMetaRule>>> alarmDocumentsForEncoders = encoderAlarmsStoreManager.getAlarmDocumentsForEncoders();
        Map<String, List<Document<ScheduleActionAlarm>>> scheduledAlarmDocumentsForEncoders = scheduleActionsStoreManager.getAlarmDocumentsForEncoders();

        return Response.status(Response.Status.ACCEPTED).entity(filtered.stream().map(p -> {
            if (p.getDomain() != null){
                // The domain is shown by name: the domain principal is looked up and its name
                // used, or "" when the lookup is empty.
                RBACPrincipalPublic rbacpp = new RBACPrincipalPublic(p, pmp.get().getPrincipal(p.getDomain())
                        .map(RBACPrincipal::getName)
                        .orElse(""));
                // Only encoder principals receive rules and streams; other principals with a
                // domain carry just the domain name.
                if (p.getType() == PrincipalType.Encoder) {
                    // An encoder name missing from the map yields an empty list, so that encoder
                    // gets no "alarm" rules. Each rule takes the rule's name, the metadata's
                    // cams_ref_id (default ""), the rule id and its notification subjects.
                    alarmDocumentsForEncoders.getOrDefault(p.getName(), new ArrayList<>())
                            .stream()
                            .forEach(doc -> rbacpp.addAlarmRule(
                                new AlarmRulePublic(
                                    "alarm",
                                    doc.getDocumentContent().getName(),
                                    doc.getMetadata().optString("cams_ref_id", ""),
                                    doc.getDocumentContent().getId(),
                                    getNotificationSubjects(doc)
                                )
                            ));
                    // Scheduled actions become "scheduled" rules, labelled by their title instead
                    // of a name.
                    scheduledAlarmDocumentsForEncoders.getOrDefault(p.getName(), new ArrayList<>())
                            .stream()
                            .forEach(doc -> rbacpp.addAlarmRule(
                                    new AlarmRulePublic(
                                            "scheduled",
                                            doc.getDocumentContent().getTitle(),
                                            doc.getMetadata().optString("cams_ref_id", ""),
                                            doc.getDocumentContent().getId(),
                                            getScheduledActionSubjects(doc)
                                    )
                            ));
                    // A `StreamException` for any single encoder abandons the whole listing with a
                    // 500 "exception" error.
                    try {
                        rbacpp.setStreams(streamService.getForEncoder(p));
                    } catch (StreamException e) {
                        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
                    }
                }
                return rbacpp;
            } else {
                // Principals with no domain get an empty domain name and no rules or streams.
                return new RBACPrincipalPublic(p, "");
            }
        }).collect(Collectors.toList())).build();
    }

    /**
     * Returning a `Class` from a sub-resource locator makes Jersey create and inject that resource
     * for each request under this path prefix.
     */
    @Path("/capabilities")
    public Class<ServerCapabilitiesResource> capabilities(){
        return ServerCapabilitiesResource.class;
    }

    @Path("/logs")
    public Class<LogsResource> LogsRequests(){return LogsResource.class;}

    @Path("/licence")
    public Class<LicenceResource> licenceRequest(){
        return LicenceResource.class;
    }

    @Path("/encryptionpack")
    public Class<EncryptionPackResource> encryptionPackRequest(){
        return EncryptionPackResource.class;
    }

    @Path("/strong-crypto")
    public Class<SecureCryptoResource> fipsStatus(){ return SecureCryptoResource.class; }

    @Path("/features")
    public Class<FeaturesResource> features() { return FeaturesResource.class; }

    @Path("/firmware")
    public Class<ServerFirmwareResource> firmwareRequest(){
        return ServerFirmwareResource.class;
    }

    @Path("/status")
    public Class<ServerStatusResource> statusRequest(){
        return ServerStatusResource.class;
    }

    @Path("/database")
    public Class<ServerDatabaseResource> databaseRequest(){
        return ServerDatabaseResource.class;
    }

    @Path("/settings")
    public Class<ServerSettingsResource> settingsRequest() { return ServerSettingsResource.class; }

    /**
     * Unlike the class locators, builds the permission-check resource with a supplier fixed to
     * SYSTEM. `initResource` then injects its context fields before it is used.
     */
    @Path("/permissions")
    public PermissionCheckResource perms(@Context ResourceContext rc) {
        return rc.initResource(new PermissionCheckResource(() -> RBACPrincipal.SYSTEM));
    }

    @Path("/viewers")
    public EncoderViewerResource viewers() { return encoderViewerResource; }

	@Path("/maintenance")
	public Class<MaintenanceResource> maintenanceRequest(){
		return MaintenanceResource.class;
	}

	@Path("/security")
	public Class<SecurityResource> securityRequest(){
		return SecurityResource.class;
	}

    @Path("/policies")
    public Class<PolicyResource> policiesRequest() {
        return PolicyResource.class;
    }

    @Path("/users")
    public Class<UsersResource> users() {
        return UsersResource.class;
    }

    @Path("/groups")
    public Class<GroupsResource> groups() {
        return GroupsResource.class;
    }

    @Path("/support")
    public Class<SupportSiteResource> support() {
        return SupportSiteResource.class;
    }

    @Path("/keys")
    public Class<PublicKeysResource> keysRequest() { return PublicKeysResource.class; }

    @Path("/metrics")
    public Class<MetricsResource> metrics() { return MetricsResource.class; }

    @Path("/notifications")
    public Class<NotificationTypesResource> notificationTypes() {
        return NotificationTypesResource.class;
    }

    @Path("/mail/templates")
    public Class<MailTemplatesResource> server() { return MailTemplatesResource.class; }

    /**
     * Collects the string "subject" from each notification's "params" object, in notification
     * order. Example: notifications [{"params":{"subject":"Door"}}, {"params":{"subject":5}}, {}]
     * give ["Door"], because a non-string subject or a missing params is skipped.
     */
    public static List<String> getNotificationSubjects(Document<AlarmMetaRule> doc) {
        List<String> subjects = new ArrayList<>();
        doc.getDocumentContent().getNotifications().forEach(notif -> {
            if (((JSONObject) notif).has("params")) {
                JSONObject params = ((JSONObject) notif).getJSONObject("params");
                Object subjectValue = params.opt("subject");
                if (subjectValue instanceof String) {
                    subjects.add((String) subjectValue);
                }
            }
        });
        return subjects;
    }

    /**
     * Same rule for scheduled actions, via `getParam`'s `Optional`: absent or non-string subjects
     * are dropped and order is kept, so no notifications give an empty list.
     */
    public static List<String> getScheduledActionSubjects(Document<ScheduleActionAlarm> doc) {
        List<String> subjects = doc.getDocumentContent().getNotifications().stream()
                .map(notif -> notif.getParam("subject"))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(value -> value instanceof String)
                .map(subjectValue -> (String) subjectValue)
                .collect(Collectors.toList());
        return subjects;
    }
}
