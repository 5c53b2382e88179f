/*
 * Serves one JSON GET endpoint that reports either server-wide status or the status of one
 * targeted domain, depending on whether the request carries a domain target. For the server view,
 * the caller's permissions on the system principal decide which sections are filled: encoder
 * counts, user counts, alerts and the cluster flag are each built only when the matching
 * permission is held, and other sections are left null. The builder methods share the injected
 * principal, access-control and lookup providers. Each builder applies the caller's visibility or
 * monitor permissions before counting, so totals reflect only what that caller may see.
 */
package com.fennoza.server.webservices.rest;

import com.codahale.metrics.Histogram;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.fennoza.postgres.constants.flock.PgFlockStatus;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.protocol.security.access_control.Permission;
import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.CryptoManager;
import com.fennoza.protocol.security.crypto.evbasiccrypto.CryptoUtils;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVKeyName;
import com.fennoza.protocol.xml.data.ConnectionData;
import com.fennoza.protocol.xml.data.VideoConnectionData;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.PgFlockFactory;
import com.fennoza.server.UUID;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.VersionInfo;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.webservices.rest.model.EncryptionInfo;
import com.fennoza.server.webservices.rest.model.ServerStatusInfo;
import com.fennoza.server.webservices.rest.model.domain.DomainInfo;
import com.fennoza.server.webservices.rest.model.encoder.EncodersInfo;
import com.fennoza.server.webservices.rest.model.group.GroupsInfo;
import com.fennoza.server.webservices.rest.model.user.UsersInfo;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.service.StreamException;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Provider;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import java.security.spec.InvalidKeySpecException;

public class ServerStatusResource {

   //GLOBAL FIELDS
   public static final String CODE = "code";
   /**
    * JSON keys and alert codes used by buildAlertsList; every alert object carries CODE set to one
    * of these code values, plus count or status keys for some codes.
    */
   public static final String NO_LICENCE = "no_licence";
   public static final String CLUSTER_DEGRADED = "cluster_degraded";
   public static final String NODES_DOWN = "nodes_down";
   public static final String NODES_UNLICENSED = "nodes_unlicensed";
   public static final String TOTAL_NODES = "total_nodes";
   public static final String DB_FLOCK_LEADER_UNAVAILABLE = "db_leader_unavailable";
   public static final String DB_FLOCK_DEGRADED = "db_flock_degraded";
   public static final String DB_FLOCK_STATUS = "db_flock_status";
   public static final String NEW_CONNECTIONS_DROPPED = "new_connections_dropped";
   public static final String CLUSTER_RESPONSE_TIME_HIGH = "cluster_response_time_high";

   //FIELDS
   private final Provider<PrincipalManagementProvider> pmp;
   private final Provider<AccessControlProvider> acp;
   private final ControlLookup controlLookup;
   private final EncryptionKeysDAO encryptionKeysDB;
   private final ClusterNodeDAO clusterNodeDAO;

   private final boolean fipsSupported;
   private final boolean fipsEnforced;
   private final boolean aes256Supported;
   private final Set<String> excludedCryptoAlgorithms;

   private final LicenceManager licenceManager;
   private final TargetedPrincipals targetedPrincipals;
   private final Controller controller;
   private final UserSettingsDAO userSettingsDB;
   private final ClusterServer clusterServer;
   private final Metrics metrics;
   private final StreamService streamService;
   private final MetricsManager metricsManager;
   private final ServerSettingDAO serverSettingDAO;

   public ServerStatusResource(
         @Context Provider<PrincipalManagementProvider> pmp,
         @Context Provider<AccessControlProvider> acp,
         @Context ControlLookup controlLookup,
         @Context ContainerRequestContext context,
         @Context EncryptionKeysDAO encryptionKeysDB,
         @Context ClusterNodeDAO clusterNodeDAO,
         @Context @Named("FIPS_SUPPORTED") boolean fipsSupported,
         @Context @Named("FIPS_ENFORCED") boolean fipsEnforced,
         @Context @Named("EXCLUDED_CRYPTO_ALGORITHMS") Set<String> excludedCryptoAlgorithms,
         @Context @Named("AES_256_CAPABLE") boolean aes256Supported,
         @Context LicenceManager licenceManager,
         @Context TargetedPrincipals targetedPrincipals,
         @Context Controller controller,
         @Context UserSettingsDAO userSettingsDB,
         @Context ClusterServer clusterServer,
         @Context Metrics metrics,
         @Context StreamService streamService,
         @Context MetricsManager metricsManager,
         @Context ServerSettingDAO serverSettingDAO) {

      this.pmp = pmp;
      this.acp = acp;
      this.controlLookup = controlLookup;
      this.encryptionKeysDB = encryptionKeysDB;
      this.clusterNodeDAO = clusterNodeDAO;
      this.fipsSupported = fipsSupported;
      this.fipsEnforced = fipsEnforced;
      this.aes256Supported = aes256Supported;
      this.excludedCryptoAlgorithms = excludedCryptoAlgorithms;
      this.licenceManager = licenceManager;
      this.targetedPrincipals = targetedPrincipals;
      this.controller = controller;
      this.userSettingsDB = userSettingsDB;
      this.clusterServer = clusterServer;
      this.metrics = metrics;
      this.streamService = streamService;
      this.metricsManager = metricsManager;
      this.serverSettingDAO = serverSettingDAO;

      // Records the system principal as this request's target principal, the same principal that
      // getServerStatus reads permissions against.
      context.setProperty("target_principal", RBACPrincipal.SYSTEM);
   }

   public Object getServerStatus(final RBACPrincipal userPrincipal) throws InvalidKeySpecException {
      // A null permission set rejects the request with 403, but an empty set passes and yields a
      // response whose permission-gated sections are all null.
      final Set<Permission.PermissionType> permissions = acp.get().getPermissions(userPrincipal, RBACPrincipal.SYSTEM);
      if (permissions == null) {
         throw RestErrorException.build(Response.Status.FORBIDDEN, "no_permissions");
      }
      final boolean monitorEncoders = permissions.contains(Permission.PermissionType.MONITOR_ENCODERS);
      final boolean monitorUsers = permissions.contains(Permission.PermissionType.MONITOR_USERS);
      final boolean systemAlerts = permissions.contains(Permission.PermissionType.SYSTEM_ALERTS);
      final boolean manageCluster = permissions.contains(Permission.PermissionType.MANAGE_CLUSTER);

      final ServerStatusInfo info = new ServerStatusInfo();
      info.name = Configuration.getProperty("server_name");
      info.build = NetworkServer.getBuild();
      info.version = VersionInfo.getVersion();
      info.uuid = UUID.getServerUUID().toString();
      info.release_qualifier = VersionInfo.getReleaseQualifier();
      info.release_date = VersionInfo.getReleaseDate();
      info.encryption = buildEncryptionInfo();
      // A null domain makes the encoder builder count every encoder visible to the caller rather
      // than those of one domain.
      info.encoders = monitorEncoders ? buildEncoderStatusObject(userPrincipal, null) : null;
      info.users = monitorUsers ? buildUserStatusObject(userPrincipal, null) : null;
      info.alerts = systemAlerts ? buildAlertsList() : null;
      info.databaseType = getDbType();
      // Boolean.valueOf returns false for a missing property, so a holder of MANAGE_CLUSTER gets
      // false, while a caller without it gets null.
      info.cluster_enabled = manageCluster ? Boolean.valueOf(Configuration.getProperty("cluster_capable")) : null;
      info.mail_enabled = serverSettingDAO.getMailConfig().isEnabled();
      info.sms_enabled = serverSettingDAO.getSmppConfig().isEnabled() || serverSettingDAO.getCardboardFishConfig().isEnabled();
      // The local server id is only set when cluster info and its uuid both exist; otherwise it
      // stays at its default.
      if (clusterServer.getServerInfo() != null && clusterServer.getServerInfo().uuid != null) {
         info.local_server_id = clusterServer.getServerInfo().uuid.toString();
      }
      // The local database id exists only for the built-in PostgreSQL flock, not for the external
      // PostgreSQL choice.
      if ("POSTGRESQL".equals(Configuration.getProperty("db_choice"))) {
         info.local_database_id = PgFlockFactory.getLocalConfig().getId();
      }

      final List<DomainInfo> domainList = buildDomainList(userPrincipal);

      // Anonymous holder whose two public fields form the top-level server and domains entries of
      // the response body.
      return new Object() {
         public ServerStatusInfo server = info;
         public List<DomainInfo> domains = domainList;
      };
   }

   /**
    * Maps the db_choice setting to a display name, with any unmatched value falling back to
    * "Built-in Java"; the setting must be present, since a switch on a null string throws
    * NullPointerException.
    */
   private String getDbType() {
      switch (Configuration.getProperty("db_choice")) {
         case "POSTGRESQL":
            return "PostgreSQL";
         case "POSTGRESQL_EX":
            return "External PostgreSQL";
         default:
            return "Built-in Java";
      }
   }

   /**
    * Domain view: encoders are matched by the domain's UUID string, while users and groups take
    * the domain principal itself.
    */
   public Object getDomainStatus(RBACPrincipal userPrincipal, RBACPrincipal domainPrincipal) {
      final EncodersInfo encoderObj = buildEncoderStatusObject(userPrincipal, domainPrincipal.getUuid().toString());

      final UsersInfo usersInfo = buildUserStatusObject(userPrincipal, domainPrincipal);

      final GroupsInfo groupsInfo = buildGroupStatusObject(userPrincipal, domainPrincipal);

      return new Object() {
         public EncodersInfo encoders = encoderObj;
         public UsersInfo users = usersInfo;
         public GroupsInfo groups = groupsInfo;
      };
   }

   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Object getStatus(@Context SecurityContext sc) throws InvalidKeySpecException {

      final RBACPrincipal userPrincipal = (RBACPrincipal) sc.getUserPrincipal();

      // A domain target switches the whole response to the domain view; without one the
      // server-wide view is returned.
      final RBACPrincipal domain = targetedPrincipals.get(TargetedPrincipals.TargetType.DOMAIN);
      if (domain == null) {
         return getServerStatus(userPrincipal);
      }
      else {
         return getDomainStatus(userPrincipal, domain);
      }
   }

   private Object[] buildAlertsList() {
      final List<JSONObject> ret = new ArrayList<>();
      try {

         // The three cluster checks run only when cluster_capable is "true"; a node set from the
         // DAO is read once and reused by all three.
         if (Boolean.parseBoolean(Configuration.getProperty("cluster_capable"))) {
            final Set<ServerInfo> nodes = clusterNodeDAO.list();

            /******** CLUSTER NODE OFFLINE CHECK **********/

            final long totalNodes = nodes.size();
            // A node counts as offline if it has an incompatible version or fails a ping; because
            // of short-circuiting, incompatible nodes are never pinged. Example: 3 nodes with one
            // failed ping gives nodes_down 1, total_nodes 3.
            final long offlineNodes = nodes.stream().filter(node -> {
               if (!node.isIncompatibleVersion() && clusterServer.pingNode(node.uuid)) {
                  return false;
               }
               return true;
            }).count();
            if (offlineNodes > 0) {
               final JSONObject alert = new JSONObject();
               alert.put(CODE, CLUSTER_DEGRADED);
               alert.put(NODES_DOWN, offlineNodes);
               alert.put(TOTAL_NODES, totalNodes);
               ret.add(alert);
            }

            /******** CLUSTER NODE UNLICENSED CHECK **********/

            final long unlicensedNodes = nodes.stream().filter(node -> {
               return !node.isLicensed();
            }).count();
            if (unlicensedNodes > 0) {
               final JSONObject alert = new JSONObject();
               alert.put(CODE, NO_LICENCE);
               alert.put(NODES_UNLICENSED, unlicensedNodes);
               alert.put(TOTAL_NODES, totalNodes);
               ret.add(alert);
            }

            /******** CLUSTER NODE RESPONSE TIME CHECK **********/

            for (ServerInfo node : nodes) {
               // Either the node's response-time histogram or its messaging response-time
               // histogram with a mean above 500 triggers the alert; the break keeps it to one
               // alert however many nodes are slow.
               if (exceedsThreshold(metricsManager.getNodeResponseTimeMetric(node.getUuid().toString(), node.getFriendlyName()), 500) ||
                   exceedsThreshold(metricsManager.getMessagingNodeResponseTimeMetric(node.getUuid().toString(), node.getFriendlyName()), 500)) {
                  ret.add(new JSONObject().put(CODE, CLUSTER_RESPONSE_TIME_HIGH));
                  break;
               }
            }
         }

         /******** DB FLOCK CHECKS **********/

         if (Configuration.getProperty("db_choice").equals("POSTGRESQL")) {
            //Detect if Flock is responsive
            try {
               // A PgFlockConfigException from the flock lookup is reported as leader-unavailable
               // instead of a degraded status.
               final PgFlockStatus status = PgFlockFactory.getFlockInfo().getStatus();

               //Detect if Flock has issues
               if (status != PgFlockStatus.HEALTHY) {
                  final JSONObject alert = new JSONObject();
                  alert.put(CODE, DB_FLOCK_DEGRADED);
                  alert.put(DB_FLOCK_STATUS, status);
                  ret.add(alert);
               }
            }
            catch (PgFlockConfigException e) {
               final JSONObject alert = new JSONObject();
               alert.put(CODE, DB_FLOCK_LEADER_UNAVAILABLE);
               ret.add(alert);
            }
         }

         /******** DROPPING CONNECTIONS CHECK **********/

         final double dropRate = metrics.getMetric(Metrics.DROPPED_CONNECT_ATTEMPTS).getOneMinuteRate();
         // Any one-minute rate of dropped connect attempts of 1.0 or more raises the alert; the
         // rate's value is not included in it.
         if (dropRate >= 1.0) {
            final JSONObject alert = new JSONObject();
            alert.put(CODE, NEW_CONNECTIONS_DROPPED);
            ret.add(alert);
         }

      }
      catch (JSONException | SQLException e) {
         // JSON or SQL failures abort the whole list with a 500, so no partial alert list is
         // returned.
         Slf4jLoggerManager.getSystemLogger().warn("Caught exception while generating server list.", e);
         throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "reason_exception");
      }
      // Empty when no check fires.
      return ret.toArray();
   }

   /**
    * Null histograms, such as for a node with no recorded metric, never exceed; the comparison is
    * strict, so a mean of exactly 500 against 500 returns false.
    */
   private boolean exceedsThreshold(Histogram histogram, long threshold) {
      if (histogram == null) {
         return false;
      }
      return (histogram.getSnapshot().getMean() > threshold);
   }

   private UsersInfo buildUserStatusObject(RBACPrincipal userPrincipal, RBACPrincipal domainPrincipal) {
      final String INACTIVE = "AccountInactive";
      final String DISABLED = "AccountDisabled";
      final String LOCKED = "AccountLocked";

      final PrincipalManagementProvider pm = pmp.get();
      final UsersInfo userObj = new UsersInfo();

      Set<RBACPrincipal> users;
      // Without a domain, all user principals are filtered by the caller's visibility; with one,
      // an unknown domain UUID yields an empty set and all counts become zero.
      if (domainPrincipal == null) {
         final SortedSet<RBACPrincipal> principals = pm.getAllPrincipals(PrincipalType.User);
         users = acp.get().applyVisibility(userPrincipal, principals);
      }
      else {
         users = pmp.get().getPrincipal(domainPrincipal.getUuid())
               .map(dp -> {
                  final SortedSet<RBACPrincipal> principals = pm.getAllPrincipalsInDomain(dp, PrincipalType.User);
                  return acp.get()
                        .applyVisibility(userPrincipal, principals)
                        .stream()
                        .collect(Collectors.toSet());
               })
               .orElseGet(Collections::emptySet);
      }

      userObj.total = users.size();
      final Set<Map<String, String>> userSettings = users
            .stream()
            .map(RBACPrincipal::getUuid)
            .map(userSettingsDB::getAllSetting)
            .collect(Collectors.toSet());

      // Each flag counts only where the setting's string parses as true ignoring case; a missing
      // key parses as false.
      userObj.inactive_users = userSettings.stream().filter(map -> Boolean.parseBoolean(map.get(INACTIVE))).count();
      userObj.disabled_users = userSettings.stream().filter(map -> Boolean.parseBoolean(map.get(DISABLED))).count();
      userObj.locked_users = userSettings.stream().filter(map -> Boolean.parseBoolean(map.get(LOCKED))).count();
      userObj.active_streams = 0;
      userObj.online_viewers = 0;

      // Distinct viewer names; online_viewers counts sessions, so one user with two viewer
      // sessions gives online_viewers 2 but online_users 1.
      final Set<String> onlineUserNames = new HashSet<>();

      /** Fill in presently online viewer information **/
      controlLookup.getSessionsByRole("viewer")
                    .stream()
                    .filter(s -> StringUtils.isNotEmpty(s.principalName) && s.licenced)
                    .map(s -> pmp.get().getPrincipal(s.principalName).orElse(null))
                    .filter(p -> {
                          // Viewer sessions whose name resolves to no principal are dropped; in
                          // domain mode the principal must belong to that domain, and a null
                          // caller skips the permission check.
                          if (p != null) {
                             if (domainPrincipal != null && !p.getDomain().equals(domainPrincipal.getUuid())) {
                                return false;
                             }
                             if (userPrincipal == null) {
                                return true;
                             }
                             return acp.get().hasAllPermissions(userPrincipal, p, Permission.PermissionType.MONITOR_USERS);
                          }
                          return false;
                       }
                    ).forEach(
            p -> {
               userObj.online_viewers++;
               onlineUserNames.add(p.getName());
            }
      );

      /** Fill in streams **/
      final List<VideoConnectionData> allVideoConnections = controller.getVideoConnectionsInCluster(null);
      // Counts outgoing connections across the whole cluster; the null argument is passed as the
      // cluster lookup's parameter.
      for (final VideoConnectionData connectionData : allVideoConnections) {
         try {
            // Streams whose encoder cannot be resolved to a principal are logged and skipped, so
            // their viewers are not counted.
            final Optional<RBACPrincipal> encoderPrincipal = streamService.encoderNameForStream(connectionData.name).flatMap(name -> pmp.get().getPrincipal(name));
            if (!encoderPrincipal.isPresent()) {
               Slf4jLoggerManager.getSystemLogger().info("ServerStatusResource:: Failed to retrieve encoder principal '{}' for a videoconnection.", connectionData.name);
               continue;
            }

            // In domain mode both the encoder and each stream owner must belong to the domain;
            // only owners of type User, monitorable by the caller, add to active_streams.
            if (connectionData.outgoing != null && (domainPrincipal == null || encoderPrincipal.get().getDomain().equals(domainPrincipal.getUuid()))) {
               for (final ConnectionData outgoingData : connectionData.outgoing) {
                  if (outgoingData.owner != null &&
                        outgoingData.owner.getType().equals(PrincipalType.User) &&
                        (domainPrincipal == null || outgoingData.owner.getDomain().equals(domainPrincipal.getUuid())) && (userPrincipal == null ||
                        acp.get()
                              .hasAllPermissions(userPrincipal, outgoingData.owner, Permission.PermissionType.MONITOR_USERS))) {
                     userObj.active_streams++;
                  }
               }
            }
         }
         catch (StreamException e) {
            // A failure on one connection is logged and the loop moves on, so the stream count may
            // be partial.
            Slf4jLoggerManager.getSystemLogger().warn("Exception thrown while loading server status: ", e);
         }
      }

      userObj.online_users = onlineUserNames.size();
      // Names are returned in natural string order.
      userObj.online_user_names = onlineUserNames.stream().sorted().collect(Collectors.toList());

      return userObj;
   }

   private EncodersInfo buildEncoderStatusObject(final RBACPrincipal userPrincipal, final String domain) {
      final EncodersInfo encoderInfo = new EncodersInfo();
      Set<RBACPrincipal> principals;
      // With a null caller the domain argument is ignored and every encoder is counted unfiltered;
      // visibility filtering applies only when a caller is given.
      if (domain == null || userPrincipal == null) {
         final PrincipalManagementProvider pm = pmp.get();
         principals = pm.getAllPrincipals(PrincipalType.Encoder);
         if (userPrincipal != null) {
            final Set<RBACPrincipal> filterNames = acp.get()
                                                      .applyVisibility(userPrincipal, principals);
            principals = filterNames;
         }
      }
      else {
         // Parses the domain string as a UUID; a UUID with no matching principal yields an empty
         // set.
         final SortedSet<RBACPrincipal> filterNames = pmp
               .get()
               .getPrincipal(java.util.UUID.fromString(domain))
               .map(dp -> pmp.get().getAllPrincipalsInDomain(dp, PrincipalType.Encoder))
               .orElseGet(Collections::emptySortedSet);

         principals = acp.get()
                         .applyVisibility(userPrincipal, filterNames);
      }

      encoderInfo.total = principals.size();

      // Online status is matched by principal name against encoder-role sessions.
      final Set<String> onlineEncoders = controlLookup.getSessionsByRole("encoder")
                                               .stream()
                                               .map(s -> s.principalName)
                                               .collect(Collectors.toSet());

      //Do Counts
      final Set<java.util.UUID> confictedUuids = licenceManager.getAssignedUuids();
      final Set<java.util.UUID> unlicencedUuids = licenceManager.getUnassignedUuids();

      encoderInfo.licence_conflicted = 0;
      encoderInfo.unlicensed = 0;
      encoderInfo.online = 0;
      // Each encoder lands in at most one tally: the branches are tried in order and the first
      // match wins, so an encoder matching the first condition is never counted as online.
      principals.forEach(p -> {
         if (confictedUuids.contains(p.getUuid())) {
            encoderInfo.licence_conflicted++;
         }
         else if (!unlicencedUuids.contains(p.getUuid())) {
            encoderInfo.unlicensed++;
         }
         else if (onlineEncoders.contains(p.getName())) {
            encoderInfo.online++;
         }
      });

      return encoderInfo;
   }

   private GroupsInfo buildGroupStatusObject(final RBACPrincipal userPrincipal, final RBACPrincipal domain) {
      // Only groups visible to the caller are counted; a group is empty when its member lookup
      // returns size zero. Example: 4 visible groups with one memberless gives 4 and 1.
      final SortedSet<RBACPrincipal> allGroups = pmp.get().getAllPrincipalsInDomain(domain, PrincipalType.Group);
      final Set<java.util.UUID> visibleGroupUuids = acp.get()
                                             .applyVisibility(userPrincipal, allGroups)
                                             .stream()
                                             .map(RBACPrincipal::getUuid)
                                             .collect(Collectors.toSet());

      final GroupsInfo groupsInfo = new GroupsInfo();
      groupsInfo.setNumberOfGroups(visibleGroupUuids.size());
      groupsInfo.setNumberOfEmptyGroups(
            visibleGroupUuids
                  .stream()
                  .filter(u -> pmp.get().getMembers(u).size() == 0)
                  .collect(Collectors.toSet()).size()
      );
      return groupsInfo;
   }

   private EncryptionInfo buildEncryptionInfo() throws InvalidKeySpecException {

      try {
         final EncryptionInfo info = new EncryptionInfo();
         // Encryption is reported enabled only when allow_secure_tcp is "true" in any case and the
         // licence counts do not disable encryption.
         info.enabled = Configuration.getProperty("allow_secure_tcp")
                                     .equalsIgnoreCase("true") &&
               !licenceManager.getCounts().isEncryptionDisabled();
         // Fingerprints are taken from the stored v1 and v4 local public keys; an
         // InvalidKeySpecException from this propagates to the caller rather than becoming a 500
         // here.
         info.v1_fingerprint = CryptoUtils.generateKeyFingerprint(encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY), EVKeyName.LOCAL_PUBLIC_RSA_KEY);
         info.v4_fingerprint = CryptoUtils.generateKeyFingerprint(encryptionKeysDB.retrieve(EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4), EVKeyName.LOCAL_PUBLIC_RSA_KEY_V4);
         info.aes_256_enabled = aes256Supported;
         info.fips_supported = fipsSupported;
         info.fips_enforced = fipsEnforced;
         // Accepted algorithms depend on the exclusion set and the FIPS-enforced flag, and the
         // legacy flag is derived from that same list.
         info.protocols = CryptoManager.getAcceptedAlgorithms(excludedCryptoAlgorithms, fipsEnforced);
         info.legacy_encryption_enabled = CryptoUtils.containsOldCrypto(info.protocols);

         return info;
      }
      catch (SQLException | NoSuchAlgorithmException e) {
         Slf4jLoggerManager.getSystemLogger().warn("Failed to get server crypto info.", e);
         throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
      }
   }

   private List<DomainInfo> buildDomainList(RBACPrincipal userPrincipal) {
      PrincipalManagementProvider pmProvider = pmp.get();
      AccessControlProvider acProvider = acp.get();
      // Keeps only domains on which the caller holds MONITOR_DOMAIN, in the iteration order of the
      // provider's sorted set.
      return pmProvider.getAllPrincipals(PrincipalType.Domain)
            .stream()
            .filter(principal -> acProvider.hasAllPermissions(userPrincipal, principal, Collections.singleton(Permission.PermissionType.MONITOR_DOMAIN)))
            .map(DomainInfo::new)
            .collect(Collectors.toList());
   }
}
