/*
 * Serves the REST endpoints for encoder principals. It lists the encoders the caller may monitor,
 * building each entry from the controller's cached component info, the settings DAO, the session
 * lookup, licensing, firmware and sleep services. It creates encoders one at a time or in bulk: it
 * adds the principals, sets their passwords, writes an audit entry, sends change notices and
 * creates default streams, and it deletes the new principals again if a step fails. It
 * bulk-deletes encoders inside the targeted domain, reports how encoders are spread across the
 * cluster, and hands sub-paths to other resource classes. The injected targetedPrincipals sets the
 * scope of each call, and the request property "context_owner_principal" supplies the owner of new
 * encoders.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.protocol.configuration.VersionCompare;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.Algorithm;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.cluster.Session;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.policy.exception.PolicyManagerDocumentInUseException;
import com.fennoza.server.configuration.policy.exception.PolicyManagerStorageException;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.data.DeepSleepController;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.licensing.LicenceClass;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.logging.model.beans.EncoderDomainChangeMetaData;
import com.fennoza.server.security.EVLoginException;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.PasswordValidationException;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.security.rule_based_access_control.RBACModificationFailureException;
import com.fennoza.server.streams.EVStream;
import com.fennoza.server.streams.EnhancedEVStream;
import com.fennoza.server.webservices.TimeZoneInfo;
import com.fennoza.server.webservices.TimeZones;
import com.fennoza.server.webservices.rest.filters.RequiresPermission;
import com.fennoza.server.webservices.rest.model.EncoderSleepSettings;
import com.fennoza.server.webservices.rest.model.RBACPrincipalInfo;
import com.fennoza.server.webservices.rest.model.cluster.BalanceInfo;
import com.fennoza.server.webservices.rest.model.cluster.BalancedEncoder;
import com.fennoza.server.webservices.rest.model.cluster.BalancedServer;
import com.fennoza.server.webservices.rest.model.encoder.EncoderInfo;
import com.fennoza.server.webservices.rest.model.encoder.SimpleNodeInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.EncoderSleepService;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.AuditLog;
import com.fennoza.utils.tuple.Tuple2;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.jetbrains.annotations.NotNull;

import static com.digitalbarriers.utils.rest.RestErrorException.build;
import static com.fennoza.protocol.configuration.VersionCompare.isNoCrypto;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.CREATE_ENCODER;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.DELETE_ENCODER;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.MANAGE_CLUSTER;
import static com.fennoza.protocol.security.access_control.Permission.PermissionType.MONITOR_ENCODERS;
import static com.fennoza.protocol.security.access_control.rbac.PrincipalType.Encoder;
import static com.fennoza.server.configuration.policy.PolicyType.PREFERRED_SERVERS_POLICY;
import static com.fennoza.server.encoders.EncoderCapabilitiesFactory.firmwareVersionToNumber;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.DOMAIN;
import static com.fennoza.server.webservices.rest.request.TargetedPrincipals.TargetType.SYSTEM;
import static com.fennoza.utils.logger.AuditLog.AuditLogType.ENCODER_CHANGE;
import static com.fennoza.utils.logger.Slf4jLoggerManager.getSystemLogger;
import static java.lang.Boolean.FALSE;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.CREATED;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.NOT_MODIFIED;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import java.sql.SQLException;

@RequestScoped
public class EncodersResource {

    @Context
    ContainerRequestContext request_context;
    @Context
    private LicenceManager licenceManager;

    /**
     * The principals the request addresses: getPrimary() sets the scope of the listing, and
     * get(DOMAIN) gives the domain that create and delete work in.
     */
    @Context
    private TargetedPrincipals targetedPrincipals;

    @Context
    private Provider<PrincipalManagementProvider> principalManagementProviderProvider;

    @Context
    private Provider<AccessControlProvider> accessControlProvider;

    @Context
    private SecurityContext sc;
    @Context
    private ControlLookup controlLookup;
    @Context
    private EncoderSettingsDAO encoderSettingsDAO;
    @Context
    private FirmwareUpdateTracker firmwareUpdateTracker;
    @Context
    private Controller controller;
    @Context
    private DeepSleepController deepSleepController;
    @Context
    private Clock clock;

    @Context
    private ClusterServer clusterServer;

    @Context
    private LoginManager loginManager;
    @Context
    FirmwareService firmwareService;
    @Context
    PrincipalValidationService validator;

    @Context
    private HttpServletRequest request;
    @Context
    private PolicyManager policyManager;
    @Context
    private PrincipalChangeNotifier principalChangeNotifier;
    @Context
    private StreamService streamService;
    @Context
    private EncoderSleepService sleepService;

    /**
     * Holds the "context_owner_principal" property that getOwnerFromContext reads to pick the
     * owner of new encoders.
     */
    @Context
    ContainerRequestContext requestContext;

    @Inject
    Provider<PrincipalManagementProvider> pmp;
    @Inject
    Provider<AccessControlProvider> acp;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Set<EncoderInfo> getEncoders(@QueryParam("reachability") @DefaultValue("any") String reachability,
            @QueryParam("view") @DefaultValue("complete") String view) {
        // The caller's principal; an encoder is kept in the result only if this principal has
        // MONITOR_ENCODERS on it.
        RBACPrincipal currentUser = (RBACPrincipal) sc.getUserPrincipal();
        // Each encoder is built on its own in a parallel stream and collected into a Set. An
        // exception while building any one entry becomes a 500 and aborts the whole listing.
        return getEncodersInContext(reachability)
                .parallelStream()
                .filter(e -> accessControlProvider.get().hasAllPermissions(currentUser, e,
                MONITOR_ENCODERS))
                .map(d -> {

                    try {
                        // Create the basic encoder info based on base information.
                        EncoderInfo encoderInfo = new EncoderInfo(d, principalManagementProviderProvider.get().getPrincipal(d.getDomain()));
                        encoderInfo.setMaxStreams(streamService.
                                maxStreamForEncoder(d));
                        // Each stream is wrapped with the number of viewers that
                        // getViewersOfStream counts across the cluster.
                        encoderInfo.setStreams(streamService.getForEncoder(d)
                                .stream().map(s -> new EnhancedEVStream(getViewersOfStream(s), s))
                                .collect(Collectors.toList()));
                        // The "simple" view stops here, with only base info, streams and max
                        // streams. Any other value, including the default "complete", fills in the
                        // fields below.
                        if (!"simple".equals(view)) {
                            // Model info
                            String model = "UNKOWN";
                            String friendlyName = "Unknown";
                            // Cached component info wins when present. If capabilities cannot be
                            // built from it, the placeholder model and name are kept, and the DAO
                            // is not consulted. Only when nothing is cached are the DAO values
                            // used, with the placeholders kept when the DAO returns null.
                            Optional<ComponentInfo> componentInfo = controller.getCachedComponentInfo(d.getUuid());
                            if (componentInfo.isPresent()) {
                                Optional<EncoderCapabilities> caps = EncoderCapabilitiesFactory.build(componentInfo.get());
                                if (caps.isPresent()) {
                                    model = caps.get().getModel();
                                    // When the capabilities report no friendly product name, the
                                    // model string is used instead.
                                    friendlyName = caps.get().getFriendlyProductName().orElse(model);
                                }
                            } else {
                                model = StringUtils.defaultString(encoderSettingsDAO.getModel(d.getUuid()), model);
                                friendlyName = StringUtils.defaultString(encoderSettingsDAO.getFriendlyProductName(d.getUuid()), friendlyName);
                            }
                            encoderInfo.setModel(model);
                            encoderInfo.setProduct(friendlyName);
                            // Online Status
                            encoderInfo.setOnline(FALSE);
                            Optional<Session> session = controlLookup.getSession(d.getName());
                            session.ifPresent(s -> {
                                encoderInfo.setOnline(s.authenticated);
                                // Marked too old when this server's version compares below the
                                // session's minimum server version.
                                encoderInfo.setServerTooOld(VersionCompare.compareVersions(VersionInfo.getVersion(), s.minServerVersion) < 0);
                                encoderInfo.setMinimumServerVersion(s.minServerVersion);
                                addCryptoInfo(s.encryptionAlgorithm, encoderInfo);
                            });
                            // The node is resolved from the session's server id through the
                            // cluster. It is null when there is no session or the cluster does not
                            // know the server, and getBalanceInfo relies on that null to skip the
                            // encoder.
                            encoderInfo.setServerNode(session
                                    .flatMap(s -> clusterServer.getServer(s.getServer()))
                                    .map(server -> new SimpleNodeInfo(server.getUuid(), server.getFriendlyName()))
                                    .orElse(null));
                            encoderInfo.setUpdateProgress(firmwareUpdateTracker.getPercentComplete(d.getUuid()));
                            encoderInfo.setLicenceConflict(licenceManager.hasClassMismatch(d.getUuid()));
                            encoderInfo.setUnlicensed(isUnlicensed(d, licenceManager));

                            String firmwareVersion;
                            // Runs only for a non-empty stored version. The no-crypto flag comes
                            // from the component info if it carries one; otherwise it is derived
                            // from the version string.
                            if (!isEmpty(firmwareVersion = encoderSettingsDAO.getFirmwareVersion(d.getUuid()))) {
                                boolean isNoCrypto = componentInfo
                                        .flatMap(ComponentInfo::getNoCrypto)
                                        .orElseGet(() -> isNoCrypto(firmwareVersion));
                                encoderInfo.setFirmwareIsNoCrypto(isNoCrypto);
                                if (isNoCrypto) {
                                    // A no-crypto version string is converted before it is
                                    // exposed, so the stored and returned strings differ.
                                    encoderInfo.setFirmwareVersion(VersionCompare.convertFromNoCrypto(firmwareVersion));
                                } else {
                                    encoderInfo.setFirmwareVersion(firmwareVersion);
                                }
                            }

                            encoderInfo.setFirmwareName(encoderSettingsDAO.getFirmwareName(d.getUuid()));
                            encoderInfo.setFirmwareBuild(encoderSettingsDAO.getFirmwareBuild(d.getUuid()));
                            // Sleep Details
                            EncoderSleepSettings encoderSleepSettings = sleepService.getEncoderSleepConfig(d, encoderInfo.isOnline());
                            encoderInfo.setSleeping(encoderSleepSettings.getSleepTime() != null && encoderSleepSettings.getSleepTime() > 0);
                            encoderInfo.setNextCheckinTime(encoderSleepSettings.getNextCheckInTime());
                            // Hours since last seen
                            encoderInfo.setHoursSinceSeen(getHoursSinceLastSeen(d.getUuid()));
                            // Check if the Encoder is FIPS Capable or not
                            encoderInfo.setFipsCapable(Boolean.parseBoolean(encoderSettingsDAO.getSetting(d.getUuid(), "fips_capable")));

                            // Only versions shaped major.minor.patch with one- or two-digit minor
                            // and patch are compared. For example, "4.12.3" matches, while
                            // "4.123.0" or "4.12" leave the ahead, behind and newer flags unset.
                            // The patch is zeroed on both sides, so encoder 4.12.3 against server
                            // 4.12.7 is neither ahead nor behind.
                            if (encoderInfo.getFirmwareVersion() != null && encoderInfo.getFirmwareVersion().matches("\\d+\\.\\d{1,2}\\.\\d{1,2}")) {
                                int encoderVersion = firmwareVersionToNumber(stripPatchFromVersion(encoderInfo.getFirmwareVersion()));
                                int serverVersion = firmwareVersionToNumber(stripPatchFromVersion(VersionInfo.getVersion()));
                                encoderInfo.setFirmwareVersionAheadOfServer(encoderVersion > serverVersion);
                                encoderInfo.setFirmwareVersionBehindServer(encoderVersion < serverVersion);
                                // Compared using the converted version and the no-crypto flag set
                                // above, together with the model resolved earlier.
                                encoderInfo.setNewerFirmware(firmwareService.newerFirmware(encoderInfo.getModel(), encoderInfo.getFirmwareVersion(), encoderInfo.isFirmwareIsNoCrypto()));
                            }

                            // Runs after the session block. When the capabilities declare a
                            // minimum server version, it overwrites the too-old flag and the
                            // minimum version taken from the session.
                            controller.getCachedComponentInfo(d.getUuid())
                                    .flatMap(EncoderCapabilitiesFactory::build)
                                    .flatMap(EncoderCapabilities::getMinimumServerVersion)
                                    .ifPresent(s -> {
                                        encoderInfo.setServerTooOld(VersionCompare.compareVersions(VersionInfo.getVersion(), s) < 0);
                                        encoderInfo.setMinimumServerVersion(s);
                                    });

                        }
                        return encoderInfo;
                    } catch (Exception e) {
                        throw build(Response.Status.INTERNAL_SERVER_ERROR, "exception", e);
                    }
                })
                .collect(Collectors.toSet());
    }

    /**
     * Finds any cluster-wide outgoing connection entry whose name equals the stream name and
     * returns the size of its outgoing collection. Returns 0 when no entry matches.
     */
    private long getViewersOfStream(EVStream s) {
        return controller.getVideoConnectionsInCluster("outgoing").stream()
                .filter(e -> s.getName().equals(e.name))
                .findAny()
                .map(e -> e.outgoing.size())
                .orElse(0);
    }

    /**
     * A null algorithm is shown as "None" and leaves the old-crypto flag as it was; otherwise the
     * algorithm's friendly name and old-crypto flag are copied.
     */
    static void addCryptoInfo(Algorithm encryptionAlgorithm, EncoderInfo encoderInfo) {
        if (encryptionAlgorithm != null) {
            encoderInfo.setEncryption(encryptionAlgorithm.getFriendlyName());
            encoderInfo.setOldCrypto(encryptionAlgorithm.isOldCrypto());
        } else {
            encoderInfo.setEncryption("None");
        }
    }

    /**
     * Picks the candidate encoders by the type of the primary targeted principal; the permission
     * check is left to the caller.
     */
    private Set<RBACPrincipal> getEncodersInContext(@QueryParam("reachability") @DefaultValue("any") String reachability) {
        RBACPrincipal context = targetedPrincipals.getPrimary();
        long start = System.currentTimeMillis();
        getSystemLogger().debug("Searching for encoders in context: {}", context.getType());
        Set<RBACPrincipal> encoders;
        switch (context.getType()) {
            // System scope: every encoder principal.
            case System:
                encoders = principalManagementProviderProvider.get().getAllPrincipals(Encoder);
                break;
            case Domain:
                // Domain scope: encoder principals within that domain.
                encoders = principalManagementProviderProvider.get().getAllPrincipalsInDomain(context, Encoder);
                break;
            case Group:
                // Group scope: the group's members, keeping only those of encoder type.
                encoders = principalManagementProviderProvider.get().getMembers(context)
                        .stream()
                        .filter(p -> Encoder.matchesType(p))
                        .collect(toSet());
                break;
            case User:
                // User scope with "direct": only encoders the user holds grants on, and grants
                // whose principal no longer resolves are dropped. Any other value returns every
                // encoder, which the caller's MONITOR_ENCODERS filter then trims.
                if (reachability.equals("direct")) {
                    encoders = acp.get().getActorGrants(context, Encoder)
                            .stream()
                            .map(principalManagementProviderProvider.get()::getPrincipal)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .collect(toSet());
                } else {
                    encoders = principalManagementProviderProvider.get().getAllPrincipals(Encoder);
                }
                break;
            default:
                // Any other principal type gives no encoders.
                encoders = Collections.emptySet();

        }
        getSystemLogger().debug("Found {} encoders in {}ms", encoders.size(), System.currentTimeMillis() - start);
        return encoders;
    }

    /**
     * Returns the whole hours elapsed, truncated toward zero; for example, last seen 90 minutes
     * ago gives 1. A stored time of 0 is treated as never seen and yields null.
     */
    private Long getHoursSinceLastSeen(UUID uuid) {
        long now = clock.instant().toEpochMilli();
        long lastSeenTime = encoderSettingsDAO.getLastSeenTime(uuid);
        if (lastSeenTime == 0) {
            return null;
        }
        Duration duration = Duration.ofMillis(now - lastSeenTime);
        return duration.toHours();
    }

    /**
     * Resolves the model from cached capabilities first. Unlike the listing, it also falls back to
     * the DAO when component info is cached but capabilities cannot be built, and it ends with
     * "Unknown".
     */
    public String getEncoderModel(UUID uuid) {
        Optional<ComponentInfo> componentInfo = controller.getCachedComponentInfo(uuid);
        if (componentInfo.isPresent()) {
            Optional<EncoderCapabilities> encoderCapabilities = EncoderCapabilitiesFactory.build(componentInfo.get());
            if (encoderCapabilities.isPresent()) {
                return encoderCapabilities.get().getModel();
            }
        }

        return defaultString(encoderSettingsDAO.getModel(uuid), "Unknown");
    }

    public static boolean isUnlicensed(RBACPrincipal encoder, LicenceManager licenceManager)
    {
        // Loads the licence assignment for the encoder's UUID through the static LicenceManager
        // call and checks whether its edition's class is UNLICENSED.
        LicenceClass encoderClass = LicenceManager.loadAssignment(encoder.getUuid()).getEdition().getLicenceClass();
        return (encoderClass == LicenceClass.UNLICENSED);
    }

    // Nested Sub-Resource Configuration
    @Path("/{encoderName}")
    public Class<EncoderResource> handleEncoderRequests() {
        // A sub-resource locator: returning the class lets JAX-RS create EncoderResource for the
        // rest of the path, with {encoderName} available to it.
        return EncoderResource.class;
    }

    // Nested Sub-Resource Configuration based on the encoders UUID
    @Path("/byId/{encoderUUID}")
    public Class<EncoderResource> handleEncoderRequestsUUID() {
        // Same locator as above, for paths that name the encoder by UUID.
        return EncoderResource.class;
    }

    /**
     * Balance
     */
    @GET
    @Path("/balance")
    @Produces("application/json")
    @RequiresPermission(value = MANAGE_CLUSTER, targetType = SYSTEM)
    public Map<String, Integer> forceBalance() {
        // Wraps the integer returned by clusterServer.forceBalance(true) under the single key
        // "delta".
        return Collections.singletonMap("delta", clusterServer.forceBalance(true));
    }

    /**
     * Shows the servers of the cluster with the encoders they currently hold
     * and the preferred servers of each encoder.
     */
    @GET
    @Path("/balance/info")
    @Produces("application/json")
    @RequiresPermission(value = MANAGE_CLUSTER, targetType = SYSTEM)
    public BalanceInfo getBalanceInfo() {
        // Seeded with every cluster server, keyed by UUID, so servers that hold no encoders still
        // appear in the result.
        Map<UUID, BalancedServer> servers = new HashMap<>();
        for (ServerInfo info : clusterServer.getServers()) {
            BalancedServer server = new BalancedServer(info.getUuid(), info.getFriendlyName(), info.getInternalIp(), info.getTags());
            servers.put(info.getUuid(), server);
        }
        // Reuses the full listing, so only encoders the caller can monitor in the targeted context
        // are counted.
        for (EncoderInfo encoderInfo : getEncoders("any", "complete")) {
            // Encoders without a session have no server node to be placed on
            if (encoderInfo.getServerNode() == null) {
                continue;
            }

            // The preferred servers come from the effective PREFERRED_SERVERS_POLICY element
            // "preferred_servers" for the encoder's principal, defaulting to an empty list.
            BalancedEncoder encoder = new BalancedEncoder(encoderInfo.getId(),
                    encoderInfo.getServerNode().getNodeId(),
                    encoderInfo.getName(),
                    policyManager.getEffectivePolicyElement(PREFERRED_SERVERS_POLICY,
                    pmp.get().getPrincipal(encoderInfo.getName()).get(),
                            "preferred_servers",
                            List.class,
                            Collections.emptyList())
                    );
            // An encoder whose node is not among the listed servers is left out.
            if (servers.containsKey(encoder.getServer())) {
                servers.get(encoder.getServer()).addEncoder(encoder);
            }
        }
        return new BalanceInfo(servers.values());
    }

    /**
     * Creates a single encoder
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = CREATE_ENCODER, targetType = DOMAIN)
    public Response createEncoder(@Context LoginManager loginManager, EncoderInfo encoderInfo) throws SQLException {

        // Validation runs first; any error returns 400 with the error list before anything is
        // created.
        List<String> errors = validator.validateEncoder(encoderInfo, true);
        if (errors.size() > 0) {
            throw build(BAD_REQUEST, "validation_failed", errors);
        }

        RBACPrincipal domain = targetedPrincipals.get(DOMAIN);
        // Throws a 400 BadRequestException when the request context has no owner principal.
        RBACPrincipal owner = getOwnerFromContext();

        RBACPrincipal encoder = null;
        try {
            // Gets a fresh random UUID. If this throws, encoder stays null and cleanup skips it.
            encoder = makeEncoderFromEncoderDetails(encoderInfo, domain, owner);

            // The principal is added before the password is set, so a password failure leaves a
            // principal that the catch blocks delete. A RBACModificationFailureException maps to
            // 409 with no cleanup.
            pmp.get().addPrincipal(encoder);
            loginManager.setPassword(encoder, encoderInfo.getPassword());
            // The audit entry records the new encoder, the domain, the acting user and the servlet
            // request when one is present.
            AuditLog.log(ENCODER_CHANGE,
                    new EncoderDomainChangeMetaData("CREATE", Collections.singleton(encoder), domain, (RBACPrincipal) sc.getUserPrincipal(), ofNullable(request)));

            // Listeners are notified and default streams created only after the principal and
            // password are both in place.
            principalChangeNotifier.onEncoderPrincipalChange(encoder, PrincipalChangeNotifier.ChangeType.ADD);
            // Create the default streams for the new encoder
            streamService.createDefaultForEncoder(encoder);

            // The 201 body pairs the new principal with its domain principal.
            return Response.status(Response.Status.CREATED).entity(new RBACPrincipalInfo(encoder, pmp.get().getPrincipal(encoder.getDomain()))).build();
        } catch (RBACModificationFailureException e) {
            throw build(CONFLICT, "name_already_in_use");
        } catch (EVLoginException e) {
            cleanUpFailedAdd(encoder);
            throw build(INTERNAL_SERVER_ERROR, "set_encoder_password_failed");
        } catch (PasswordValidationException e) {
            cleanUpFailedAdd(encoder);
            throw build(BAD_REQUEST, "password_not_complex", e.getErrors());
        }
    }

    /**
     * Name and comment come from the request, and the domain's UUID is used as the domain. The
     * owner's UUID fills both principal slots after the comment, and both timestamps are taken
     * from Instant.now().
     */
    private RBACPrincipal makeEncoderFromEncoderDetails(EncoderInfo encoderInfo, RBACPrincipal domain, RBACPrincipal owner) {
        return new RBACPrincipal(UUID.randomUUID(), encoderInfo.getName(), Encoder, domain.getUuid(),
                encoderInfo.getComment(), owner.getUuid(), owner.getUuid(), Instant.now(), Instant.now());
    }

    /**
     * This will remove/delete encoders given a list of encoder UUIDs.
     */
    @Path("/bulk")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = DELETE_ENCODER, targetType = TargetedPrincipals.TargetType.DOMAIN)
    public Response bulkDeleteEncoders(@Context LoginManager loginManager, @Context EncoderResource encoderResource, List<UUID> encoderIds) {
        RBACPrincipal domain = targetedPrincipals.get(DOMAIN);
        try {
            Set<RBACPrincipal> encoders = new HashSet<>();
            for (UUID id : encoderIds) {
                // An id that resolves to no principal aborts with 400 invalid_principals before
                // anything is deleted.
                RBACPrincipal encoder = pmp.get().getPrincipal(id).orElseThrow(() -> build(BAD_REQUEST, "invalid_principals"));
                // An encoder outside the targeted domain returns 400. Deletion starts only after
                // this loop, so nothing has been removed yet.
                if (!encoder.getDomain().equals(domain.getUuid())) {
                    getSystemLogger().error("Bulk deleted operations are limited to encoders in the specific domain scope.  Encoder {} can't be created in a different domain.", encoder.getName());
                    return Response.status(BAD_REQUEST).build();
                }
                encoders.add(encoder);
                //VERY IMPORTANT!!!  We only want to ADD encoders to the bulk delete list which is why the principal type should always be an encoder principal
                if (!encoder.getType().equals(PrincipalType.Encoder)) {
                    getSystemLogger().error("This endpoint only allows for encoders to be bulk deleted.  Principal {}} isn't an encoder.", encoder.getName());
                    return Response.status(BAD_REQUEST).build();
                }
            }
            // Run the pre-delete step for each encoder, then delete them all
            for (RBACPrincipal e : encoders) {
                encoderResource.preDelete(controller, e, (RBACPrincipal) sc.getUserPrincipal());
            }
            pmp.get().deletePrincipals(encoders);
            // Removal notices and the audit entry are sent only after the delete succeeds.
            encoders.forEach(encoder -> principalChangeNotifier.onEncoderPrincipalChange(encoder, PrincipalChangeNotifier.ChangeType.REMOVE));

            AuditLog.log(ENCODER_CHANGE, new EncoderDomainChangeMetaData("DELETE", encoders, domain, (RBACPrincipal) sc.getUserPrincipal(), ofNullable(request)));

        } catch (StreamException | RBACModificationFailureException | PolicyManagerStorageException | PolicyManagerDocumentInUseException e) {
            // Each of the four caught exception types is logged with the domain name and returned
            // as a 500.
            getSystemLogger().error("There was a error while doing a bulk delete in domain {}.", domain.getName());
            throw build(INTERNAL_SERVER_ERROR, "exception", e);
        }
        return Response.ok().build();
    }

    /**
     * Bulk creation for encoders.
     */
    @Path("/bulk")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermission(value = CREATE_ENCODER, targetType = TargetedPrincipals.TargetType.DOMAIN)
    public Response bulkCreateEncoders(@Context LoginManager loginManager, List<EncoderInfo> encoderInfos) {
        // At most 250 encoders per request; a larger list gets 406 before any validation.
        if (encoderInfos.size() > 250) {
            getSystemLogger().error("Only 250 encoders can be created at once per request.");
            throw build(NOT_ACCEPTABLE, "too_many_users");
        }

        RBACPrincipal domain = targetedPrincipals.get(DOMAIN);
        RBACPrincipal owner = getOwnerFromContext();

        // Each entry is checked for a name already in use, a domain mismatch and field validation.
        // Entries with errors are mapped by name to their error list; clean entries are dropped.
        // Names are checked only against existing principals, not against other entries in the
        // same list.
        Map<String, List<String>> validationErrors = encoderInfos.stream()
                .map(e -> new Tuple2<>(e, validateEncoder(e, domain)))
                .filter(t -> {
                    if (t.right.size() > 0) {
                        return true;
                    }
                    return false;
                })
                .collect(Collectors.toMap(t -> t.left.getName(), t -> t.right));

        // One invalid entry rejects the whole batch before any principal is created.
        if (validationErrors.size() > 0) {
            throw build(BAD_REQUEST, "validation_failed", validationErrors);
        }

        Map<RBACPrincipal, String> pPasswords = new HashMap();
        //Create the principals and assign their UUIDs to the encoder infos.
        encoderInfos.stream().forEach(p -> {
            RBACPrincipal principal = makeEncoderFromEncoderDetails(p, domain, owner);
            p.setId(principal.getUuid().toString());
            pPasswords.put(principal, p.getPassword());
        });
        // failure is cleared only after the principals are added and passwords set, so the finally
        // block deletes the whole batch. For the caught RBACModificationFailureException the
        // method returns 304. When setPasswords throws, cleanup still runs but its exception
        // propagates instead of the 304.
        boolean failure = true;
        Response response;
        try {
            pmp.get().addPrincipals(pPasswords.keySet());
            setPasswords(pPasswords);
            // Remove passwords before returning
            encoderInfos.forEach(p -> p.setPassword(null));
            failure = false;
            // Default streams are created after failure is cleared, so an exception here leaves
            // the new principals in place.
            pPasswords.keySet().forEach(streamService::createDefaultForEncoder);
        } catch (RBACModificationFailureException e) {
            getSystemLogger().error("Failed to create new encoders", e);
        } finally {
            if (failure) {
                cleanUpFailedAdd(pPasswords.keySet());
                response = Response.status(NOT_MODIFIED).build();
            } else {
                // On success the whole batch is audited as one CREATE entry and the updated
                // request list is returned with 201.
                AuditLog.log(ENCODER_CHANGE, new EncoderDomainChangeMetaData("CREATE", pPasswords.keySet(), domain, (RBACPrincipal) sc.getUserPrincipal(), ofNullable(request)));
                response = Response.status(CREATED).entity(encoderInfos).build();
            }
        }
        return response;
    }

    /**
     * This method will be used to validate a single encoder or principal. If
     * there are no errors, an empty list is returned.
     */
    public List<String> validateEncoder(EncoderInfo encoderInfo, RBACPrincipal domain) {
        // Errors come in a fixed order: name in use, then invalid domain, then field-validator
        // errors. An empty list means the encoder is valid.
        return concat(checkNameInUse(encoderInfo.getName()),
                checkDomainMembership(encoderInfo, domain),
                validator.validateEncoder(encoderInfo, true).stream()
        );
    }

    protected Stream<String> checkNameInUse(String name) {
        // Any existing principal with this name, of any type, yields "name_in_use".
        if (principalManagementProviderProvider.get().getPrincipal(name).isPresent()) {
            return singletonList("name_in_use").stream();
        }
        return Stream.empty();
    }

    protected Stream<String> checkDomainMembership(EncoderInfo encoderInfo, RBACPrincipal domain) {
        // The domain in the request is optional. When given, its id must equal the target domain's
        // UUID string exactly, as a text comparison; an upper-case form of the right UUID is
        // rejected because UUID.toString is lower-case.
        if (encoderInfo.getDomain() != null && !encoderInfo.getDomain().getId().equals(domain.getUuid().toString())) {
            getSystemLogger().error("Bulk add operations are limited to encoders in the specific domain scope. Encoder {} can't be created in a different domain.", encoderInfo.getName());
            return singletonList("invalid_domain").stream();
        }
        return Stream.empty();
    }

    /**
     * Flattens the streams in argument order into one list, which is empty when every stream is
     * empty.
     */
    protected static List<String> concat(Stream<String>... streams) {
        return Stream.of(streams)
                .flatMap(s -> s)
                .collect(toList());
    }

    public void setPasswords(Map<RBACPrincipal, String> principalsPasswords) {
        //at the moment, the list of passwords (value of the map) can't be null or empty
        principalsPasswords.values().stream().forEach(p -> {
            if (isEmpty(p)) {
                throw build(BAD_REQUEST, "validation_failed", singleton("empty_password"));
            }
        });
        try {
            // Login failures map to 500; complexity failures map to 400 with the validator's
            // errors.
            loginManager.setPasswords(principalsPasswords, false);
        } catch (EVLoginException e) {
            throw build(INTERNAL_SERVER_ERROR, "set_password_failed");
        } catch (PasswordValidationException e) {
            throw build(BAD_REQUEST, "validation_failed", e.getErrors());
        }
    }

    /**
     * Ignores null, which happens when creation failed before the principal existed. A delete
     * failure is only logged, so the caller's original error response is still thrown.
     */
    private void cleanUpFailedAdd(RBACPrincipal encoderInfo) {
        try {
            if (encoderInfo != null) {
                pmp.get().deletePrincipal(encoderInfo);
            }
        } catch (RBACModificationFailureException e) {
            getSystemLogger().error("Unable to clean up principal after create failure", e);

        }
    }

    /**
     * The batch version of the cleanup above: a delete failure is logged, not thrown.
     */
    private void cleanUpFailedAdd(Set<RBACPrincipal> encoderInfos) {
        try {
            if (encoderInfos != null) {
                pmp.get().deletePrincipals(encoderInfos);
            }
        } catch (RBACModificationFailureException e) {
            getSystemLogger().error("Unable to clean up principals after create failure", e);

        }
    }

    /**
     * Get the context owner for the current principal, or throw an error
     */
    @NotNull
    private RBACPrincipal getOwnerFromContext() {
        Object owner;
        // The property must be present and be an RBACPrincipal; anything else becomes a 400.
        if ((owner = requestContext.getProperty("context_owner_principal")) == null || !(owner instanceof RBACPrincipal)) {
            throw new BadRequestException("Owner missing from context.");
        }
        return (RBACPrincipal) owner;
    }

    @Path("/security")
    public Class<TokenResource> token() {
        // Locator for the security sub-resource.
        return TokenResource.class;
    }

    private static String stripPatchFromVersion(String firmwareVersion) {
        String[] fields = firmwareVersion.split("\\.");
        fields[2] = "0";
        return StringUtils.join(fields, ".");
    }

    @GET
    @Produces("application/json")
    @Path("/timezones")
    public TimeZoneInfo[] timezones() {
        // Returns the shared static TimeZones.timeZoneInfos array as JSON.
        return TimeZones.timeZoneInfos;
    }

    @Path("/configuration")
    public Class<EncoderConfigurationResource> configuration() {
        // Locator for the encoder configuration sub-resource.
        return EncoderConfigurationResource.class;
    }

    @Path("/available")
    public Class<NameCheckResource> available() {
        // Locator for the name-availability sub-resource.
        return NameCheckResource.class;
    }

}
