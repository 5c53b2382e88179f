/*
 * Manages RBAC principals and group memberships through two static caches shared by every
 * instance: one holds principal records and the other holds membership records. initCaches builds
 * each cache over a DAO for one client. Lookups, searches and counts read from these caches.
 * Writes validate their input, update the caches and then invalidate entries in the role caches of
 * DatabaseAccessControlProvider, so later role checks see the change. Deletion cascades by
 * principal type, and each instance records its owner as the creator of the memberships it adds.
 */
package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ignite.ClusterException;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.data.model.dao.rbac.MemberOfDao;
import com.fennoza.server.data.model.dao.rbac.PrincipalDAO;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.QueryException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.cache.CacheException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DatabasePrincipalManagementProvider implements PrincipalManagementProvider {

	private static ClusterServer clusterServer;
	private RBACPrincipal owner;
	private final Metrics metrics;
	/**
	 * Static, so every instance shares these; they stay null until initCaches runs, and any method
	 * that reads them before then fails with a NullPointerException.
	 */
	static DatabasePrincipalManagerProviderPrincipalsCache principals;
	static DatabasePrincipalManagerProviderMembershipCache memberships;
	
	/**
	 * Both DAOs act as RBACPrincipal.SYSTEM for the given client and the supplier is called once
	 * per DAO; calling this again replaces the caches for all instances.
	 */
	public static void initCaches(int clientID, Supplier<Metrics> metricsSupplier) {
		principals = new DatabasePrincipalManagerProviderPrincipalsCache(new PrincipalDAO(clientID, RBACPrincipal.SYSTEM, metricsSupplier.get()));
		memberships = new DatabasePrincipalManagerProviderMembershipCache(new MemberOfDao(clientID, RBACPrincipal.SYSTEM, metricsSupplier.get()));
	}

	/**
	 * The owner's UUID is stamped as creator on memberships this instance adds, and metrics is
	 * handed to the settings DAO in moveDomain.
	 */
	public DatabasePrincipalManagementProvider(RBACPrincipal owner, Metrics metrics) {
		this.owner = owner;
		this.metrics = metrics;
	}

	/**
	 * Search for a principle
	 * 
	 */
	@Override
	public Set<RBACPrincipal> search(RBACPrincipal domain) {
		// A null domain means every domain. Both branches filter out the administrators and system
		// principals, so they never appear in search results even when they belong to the
		// requested domain.
		if (domain == null) {
			// search all domains
			return principals.getAllPrincipals().stream()
							.filter(principal -> !(principal.getUuid().equals(RBACPrincipal.ADMINISTRATORS_UUID)
								 	|| principal.getUuid().equals(RBACPrincipal.SYSTEM_UUID)))
							.collect(Collectors.toSet());
		}

		return principals.getByDomain(domain.getUuid()).stream()
					.filter(principal -> !(principal.getUuid().equals(RBACPrincipal.ADMINISTRATORS_UUID)
							|| principal.getUuid().equals(RBACPrincipal.SYSTEM_UUID)))
					.collect(Collectors.toSet());
	}

	@Override
	@SneakyThrows
	public void addPrincipal(RBACPrincipal principal) throws RBACModificationFailureException {
		// Validation runs before the write, so a principal rejected by validateRBACPrincipal is
		// never put into the cache; SneakyThrows lets its checked exceptions pass through as they
		// are.
		try {
			validateRBACPrincipal(principal);
			principals.put(principal);
		} catch (CacheException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to persist principal '" + principal.getName() + "'", e);
			throw new RBACModificationFailureException(e);
		}
	}

	@Override
	@SneakyThrows
	public void addPrincipals(Set<RBACPrincipal> principals) throws RBACModificationFailureException {
		// Every principal is validated before any write, and the accepted ones then go to the
		// cache in one batch put; the first invalid principal aborts the whole call with nothing
		// stored.
		Set<RBACPrincipal> principalsToAdd = new HashSet<>();
		try {
			for (RBACPrincipal principal: principals) {
				try {
					validateRBACPrincipal(principal);
					principalsToAdd.add(principal);
				} catch (CacheException e) {
					Slf4jLoggerManager.getSystemLogger().warn("Failed to persist principal '" + principal.getName() + "'", e);
					throw new RBACModificationFailureException(e);
				}
			}

			// The parameter named principals hides the static cache field, so the class name is
			// needed here to reach the cache.
			DatabasePrincipalManagementProvider.principals.put(principalsToAdd);
		} catch (ClusterException e) {
			// A ClusterException is unwrapped when it has a cause, so callers get the underlying
			// failure rather than the cluster wrapper.
			if (e.getCause() != null) {
				throw new RBACModificationFailureException(e.getCause());
			}
			throw new RBACModificationFailureException(e);
		}
	}

	@Override
	@SneakyThrows
	public void deletePrincipal(RBACPrincipal principal) throws RBACModificationFailureException {
		try {
			doDeletePrincipal(principal);
		} catch (SQLException e) {
			// An SQLException is logged with the principal's name and then wrapped; other failures
			// from doDeletePrincipal propagate unchanged.
			Slf4jLoggerManager.getSystemLogger().warn("Failed to delete principal {}.", principal.getName(), e);
			throw new RBACModificationFailureException(e);
		}
	}

	@Override
	@SneakyThrows
	public void deletePrincipals(Set<RBACPrincipal> principals) throws RBACModificationFailureException {
		// FOR SINGLE ITEM LISTS: USE HELPER FUNCTION 
		if (principals.size() == 1) {
			// A single principal goes through doDeletePrincipal and its type-specific cascade. Any
			// other size, including an empty set, takes the batch path.
			deletePrincipal(principals.iterator().next());
		} else try {
				// Only UUIDs are passed on, so the batch path works without principal types.
				doDeletePrincipals(principals.stream().map(principal -> principal.getUuid()).collect(Collectors.toSet()));
			} catch (SQLException e) {
				throw new RBACModificationFailureException(e);
			}
	}
	
	
	/**
	 * The principal record is removed first and its links afterwards. A Domain deletion recurses
	 * through getByDomain, so nested domains are emptied depth first. Types other than those named
	 * below lose only their record. Example: deleting a domain that holds a group and a user
	 * removes the domain, then the group with every membership pointing at it, then the user with
	 * every membership it holds. Finally the system, domain and principal role caches are cleared
	 * in full.
	 */
	private void doDeletePrincipal(RBACPrincipal principal) throws SQLException {
		// remove principal from all groups and delete the principal
		principals.deletePrincipal(principal);
		if (principal.getType().equals((PrincipalType.Group))) {
			// delete all group relationships
			memberships.removeAll(memberships.getByGroupId(principal.getUuid()).stream()
					.map(Membership::getUuid).collect(Collectors.toSet()));
			// A change to a group's memberships can alter the roles of any of its members, so the
			// whole group role cache is cleared rather than single entries.
			DatabaseAccessControlProvider.groupRoleCache.invalidateAll();
		} else if (principal.getType().equals(PrincipalType.Domain)) {
			// recursively delete all members of the domain then delete the domain
			for (RBACPrincipal member: principals.getByDomain(principal.getUuid())) {
				doDeletePrincipal(member);
			}
			// ensure services with changed roles are refreshed
			DatabaseAccessControlProvider.systemRoleCache.invalidateAll();
			DatabaseAccessControlProvider.domainRoleCache.invalidateAll();
			DatabaseAccessControlProvider.principalRoleCache.invalidateAll();

		} else if (principal.getType().equals(PrincipalType.User)
					|| principal.getType().equals(PrincipalType.Encoder)
					|| principal.getType().equals(PrincipalType.ExternalApplication)) {
			// delete all group relationships
			memberships.removeAll(memberships.getByMember(principal.getUuid()).stream()
					.map(Membership::getUuid).collect(Collectors.toSet()));
			// ensure services with changed roles are refreshed
			DatabaseAccessControlProvider.systemRoleCache.invalidate(principal.getUuid());
			DatabaseAccessControlProvider.domainRoleCache.invalidate(principal.getUuid());
			DatabaseAccessControlProvider.principalRoleCache.invalidate(principal.getUuid());
		}
	}
	
	/**
	 * For each UUID, memberships are gathered from both sides, as member and as group, and removed
	 * in one removeAll after the principals themselves are deleted. The group role cache is then
	 * cleared entirely, while the other role caches drop only the deleted UUIDs.
	 */
	private void doDeletePrincipals(Set<UUID> uuuids) throws SQLException {
		principals.deletePrincipals(uuuids);
		Set<UUID> uuuidsToDelete = new HashSet<>();
		for (UUID uuid : uuuids) {
			uuuidsToDelete.addAll(memberships.getByMember(uuid).stream()
					.map(Membership::getUuid).collect(Collectors.toSet()));
			// a deleted group loses all of its relationships, as in doDeletePrincipal
			uuuidsToDelete.addAll(memberships.getByGroupId(uuid).stream()
					.map(Membership::getUuid).collect(Collectors.toSet()));
		}
		memberships.removeAll(uuuidsToDelete);
		
		DatabaseAccessControlProvider.groupRoleCache.invalidateAll();
		DatabaseAccessControlProvider.systemRoleCache.invalidateAll(uuuids);
		DatabaseAccessControlProvider.domainRoleCache.invalidateAll(uuuids);
		DatabaseAccessControlProvider.principalRoleCache.invalidateAll(uuuids);
	}
	

	@Override
	@SneakyThrows
	public void updatePrincipal(RBACPrincipal principal) throws RBACModificationFailureException {
		try {
			// Unlike addPrincipal, no validation is done here, so the put writes the record as
			// given.
			principals.put(principal);
		} catch (CacheException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to update principal {}.", principal.getName(), e);
			throw new RBACModificationFailureException();
		}
	}

	/**
	 * Moves a principal to another domain by deleting it and creating an identical one with a new UUID in the new domain.
	 * Settings of a moved user are copied to the new UUID.
	 */
	@Override
	@SneakyThrows
	public RBACPrincipal moveDomain(RBACPrincipal principal, UUID newDomain) throws RBACModificationFailureException {
		Logger logger = Slf4jLoggerManager.getSystemLogger();
		UUID oldUuid = principal.getUuid();
		// The moved principal keeps the old name, type and comment, while its domain is replaced
		// and its UUID is freshly generated.
		UUID newUuid = UUID.randomUUID();
		logger.info(String.format("Moving %s %s from domain %s to %s. UUID will change from %s to %s", principal.getType().toString(), principal.getName(), principal.getDomain().toString(), newDomain.toString(), oldUuid.toString(), newUuid.toString()));
		RBACPrincipal movedPrincipal = new RBACPrincipal(newUuid, principal.getName(), principal.getType(), newDomain, principal.getComment());
		
		// delete old principal and create movedPrincipal 
		try {
			// doDeletePrincipal also removes the old principal's memberships and role cache
			// entries, and none are created for movedPrincipal, so the moved principal starts with
			// no group memberships. Any failure in this block, checked or not, is wrapped in
			// RBACModificationFailureException.
			doDeletePrincipal(principal);
			principals.put(movedPrincipal);
		} catch (Exception e) {
			throw new RBACModificationFailureException(e);
		}

		// copy the user settings of the old principal to movedPrincipal
		if (principal.getType().equals(PrincipalType.User)) {
			UserSettingsDAO userSettingsDAO = new UserSettingsDAO(this,
					DatabaseConnectionPool.getPool(0),
					DatabaseConnectionPool.getPool(2),
					DatabaseConnectionPool.getPool(0).getDBDialect(),
					metrics);
			// Settings are read under the old UUID and written key by key under the new one; only
			// principals of type User get this copy.
			Map<String, String> allSettings = userSettingsDAO.getAllSetting(principal.getUuid());
			for (String key: allSettings.keySet()) {
				userSettingsDAO.addSetting(movedPrincipal.getUuid(), key, allSettings.get(key));
			}
		}
		
		return movedPrincipal;
	}

	@Override
	public Optional<RBACPrincipal> getPrincipalByNameOrEmail(String identifier) throws RBACAmbiguousIdentifierException {
		// Name lookup wins. If a name matches, email is never checked, so an identifier that is
		// one principal's name and another's email resolves to the name holder. Ambiguity can only
		// be raised by the email fallback.
		Optional<RBACPrincipal> result = principals.getByName(identifier);
		if (result.isPresent()) {
			return result;
		} else {
			return getPrincipalByEmail(identifier);
		}
	}

	@Override
	public Optional<RBACPrincipal> getPrincipal(String name) {
		// A null name yields empty without touching the cache. getPrincipal(String, PrincipalType)
		// builds on this and also drops a match whose type differs.
		if (name == null) {
			return Optional.empty();
		}
		return principals.getByName(name);
	}
	
	@Override
	public Optional<RBACPrincipal> getPrincipal(String name, PrincipalType type) {
		return getPrincipal(name).filter(principal -> principal.getType().equals(type));
	}
	
	@Override
	public Optional<RBACPrincipal> getPrincipal(UUID uuid, PrincipalType type) {
		// This form inherits the error handling of getPrincipal(UUID), so a failed cache read also
		// comes back as empty.
		return getPrincipal(uuid).filter(principal -> principal.getType().equals(type));
	}

	@Override
	public List<RBACPrincipal> getPrincipalsByEmail(String email) {
		// A null email returns an empty list rather than null.
		if (email == null) {
			return Collections.emptyList();
		}
		return principals.getByEmail(email);
	}
	
	@Override
	@SneakyThrows
	public Optional<RBACPrincipal> getPrincipalByEmail(String email) throws RBACAmbiguousIdentifierException {
		if (email == null) {
			return Optional.empty();
		}
		RBACPrincipal result = null;
		List<RBACPrincipal> resultList = principals.getByEmail(email);
		// Zero matches give an empty Optional and exactly one gives that principal. More than one
		// throws; for example, two principals sharing an address produce "email is used by 2
		// principals".
		if (resultList.size() == 1) {
			result = resultList.get(0);
		} else if (resultList.size() > 1) {
			throw new RBACAmbiguousIdentifierException("email is used by " + resultList.size() + " principals");
		}
		return Optional.ofNullable(result);
	}

	@Override
	public Set<RBACPrincipal> getPrincipalsByNamePrefix(String prefix) {
		return principals.getPrincipalsWithPrefix(prefix);
	}

	/**
	 * Returns only Groups
	 */
	@Override
	public Set<RBACPrincipal> getAllGroupsForDomain(String domain) {
		// The name is resolved with getPrincipal without a type check, so whatever principal has
		// that name is used as the domain. An unknown or null name gives an empty sorted set.
		return getPrincipal(domain).map(this::getAllGroupsForDomain).orElse(Collections.emptySortedSet());
	}

	@Override
	public Set<RBACPrincipal> getAllGroupsForDomain(RBACPrincipal domain) {
		// The filtered principals are collected into an unordered set, unlike the TreeSet results
		// of getAllPrincipalsInDomain.
		return principals.getByDomain(domain.getUuid()).parallelStream()
				.filter(PrincipalType.Group::matchesType).collect(Collectors.toSet());
	}

	@Override
	public Optional<RBACPrincipal> getPrincipal(UUID uuid) {
		try {
			// Cache failures are logged and reported as an empty Optional, so callers cannot tell
			// a failed read from a missing principal.
			return principals.getById(uuid);
		} catch (CacheException e) {
			Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to get principal %s", uuid), e); 
		}
        return Optional.empty();
	}

	/**
	 * get groups for principal using uuid.
	 */
	@Override
	public Set<RBACPrincipal> getGroups(UUID principal) {
		// Each membership is resolved to its group through getPrincipal. Memberships whose group
		// is missing, or whose lookup fails, are dropped rather than returned as nulls.
		return memberships.getByMember(principal).parallelStream()
				.map(membership -> getPrincipal(membership.getGroupId()).orElse(null))
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	@Override
	public Set<RBACPrincipal> getGroups(RBACPrincipal principal) {
		return getGroups(principal.getUuid());
	}

	@Override
	public Set<RBACPrincipal> getMembers(UUID groupUuid) {
		// An unknown group UUID gives an empty set.
		return getPrincipal(groupUuid).map(this::getMembers).orElse(Collections.emptySet());
	}

	@Override
	public Set<RBACPrincipal> getMembers(RBACPrincipal group) {
		try {
			// A group marked deleted reports no members, whatever membership records remain.
			if (group.getDeleted() != null) {
				return Collections.emptySet();
			} else {
				// A CacheException thrown by any lookup inside the parallel stream escapes collect
				// and is caught below, so the whole result is empty rather than partial.
				return memberships.getByGroupId(group.getUuid()).parallelStream()
						.map(membership -> principals.getById(membership.getPrincipalId()).orElse(null))
						.filter(Objects::nonNull).collect(Collectors.toSet());
			}
		} catch (CacheException e) {
			Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to get members of group %s", group), e);
		}
		return Collections.emptySet();
	}

	@Override
	public void addToGroup(UUID principal, UUID group) {
		UUID id = UUID.randomUUID();
		addToGroup(principal, group, id);
	}

	@Override
	public void addToGroup(UUID principalUuid, UUID groupUuid, UUID id) {
		// Membership is checked through getGroups, so an existing link makes this a no-op even
		// when the caller passed a different id. The check and the put are separate steps.
		if (getGroups(principalUuid).stream().anyMatch(group -> group.getUuid().equals(groupUuid))) {
			return;
		}
		try {
			// The timestamp is the current time and the creator is the owner this instance was
			// built with.
			Membership membership = new Membership(id, principalUuid, groupUuid, new Timestamp(System.currentTimeMillis()), owner.getUuid());
			memberships.put(membership);
		} catch (CacheException e) {
			// Failures are only logged, so callers see no exception.
			Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to add principal %s to group %s", principalUuid, groupUuid), e);
		}
		
	}

	@Override
	public void addToGroup(Set<UUID> principalUuids, UUID group) {
		
		try {
			// Principals already in the group are skipped. Each remaining one gets a new random
			// membership UUID as its map key, and all are written by one put; a cache failure is
			// only logged.
			Map<UUID, Membership> membershipsById = principalUuids.stream()
				.filter(principalUuid -> getGroups(principalUuid).stream().noneMatch(g -> g.getUuid().equals(group)))
				.map(principalUuid -> new Membership(UUID.randomUUID(), principalUuid, group,
						new Timestamp(System.currentTimeMillis()), owner.getUuid()))
				.collect(Collectors.toMap(Membership::getUuid, m -> m));
			memberships.put(membershipsById);
		} catch (CacheException e) {
			Slf4jLoggerManager.getSystemLogger().warn(String.format("Failed to add principals to group %s", group), e);
		}
	}

	@Override
	public void addToGroup(RBACPrincipal principal, RBACPrincipal group) {
		addToGroup(principal.getUuid(), group.getUuid());
	}

	@Override
	public void addToGroup(Set<RBACPrincipal> principals, RBACPrincipal group) {
		addToGroup(principals.stream().map(RBACPrincipal::getUuid).collect(Collectors.toSet()), group.getUuid());
	}

	@Override
	public void removeFromGroup(UUID principal, UUID group) {
		try {
			// Each membership of the principal that points at the group is removed on its own.
			// Only the principal's entry in the group role cache is invalidated, and a
			// QueryException is logged rather than thrown.
			memberships.getByMember(principal).parallelStream()
					.filter(membership -> membership.getGroupId().equals(group))
					.forEach(membership -> memberships.remove(membership.getUuid()));
			DatabaseAccessControlProvider.groupRoleCache.invalidate(principal);
		} catch (QueryException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to remove principal {} from group {}.", principal, group, e);
		}
	}

	@Override
	public void removeFromGroup(Set<UUID> principals, UUID group) {
		try {
			Set<UUID> membershipUuids = new HashSet<>();
			// Matching memberships for all principals are collected first, so the cache receives
			// one removeAll. Afterwards the group role cache entries for exactly these principals
			// are dropped.
			for (UUID principal : principals) {
				membershipUuids.addAll(memberships.getByMember(principal).parallelStream()
						.filter(membership -> membership.getGroupId().equals(group))
						.map(Membership::getUuid).collect(Collectors.toSet()));
			}
			memberships.removeAll(membershipUuids);
			DatabaseAccessControlProvider.groupRoleCache.invalidateAll(principals);
		} catch (QueryException e) {
			Slf4jLoggerManager.getSystemLogger().warn("Failed to remove principals from group {}.", group, e);
		}
	}

	@Override
	public SortedSet<RBACPrincipal> getAllPrincipals(PrincipalType type) {
		// The TreeSet orders by RBACPrincipal's natural ordering, so principals that compare equal
		// collapse into one entry.
		return new TreeSet<>(principals.getByType(type));
	}
	
	@Override
	public SortedSet<RBACPrincipal> getAllPrincipals(Collection<PrincipalType> types) {
		// The per-type sets are merged in parallel. The supplier gives each thread its own
		// TreeSet, add fills it and addAll joins the partial sets, so the result is sorted
		// whatever the order of types.
		return types.parallelStream()
				.map(this::getAllPrincipals)
				.flatMap(Collection::stream)
				.collect(() -> new TreeSet<>(),
						SortedSet::add, SortedSet::addAll);
	}

	@Override
	public SortedSet<RBACPrincipal> getAllPrincipalsInDomain(RBACPrincipal domain, PrincipalType type) {
		// The domain's principals are kept when type::matchesType accepts them and are collected
		// into a TreeSet for natural ordering.
		return principals.getByDomain(domain.getUuid()).parallelStream()
				.filter(type::matchesType)
				.collect(Collectors.toCollection(TreeSet::new));
	}

	@Override
	public SortedSet<RBACPrincipal> getAllPrincipalsInDomain(RBACPrincipal domain, Collection<PrincipalType> types) {
		// A principal matches when its type is contained in types, so an empty collection gives an
		// empty set.
		return principals.getByDomain(domain.getUuid()).parallelStream()
				.filter(principal -> types.contains(principal.getType()))
				.collect(Collectors.toCollection(TreeSet::new));
	}

	@Override
	public int count(PrincipalType type) {
		// Counts what getByType returns directly, while the domain form below counts after
		// collecting into a TreeSet.
		return principals.getByType(type).size();
	}

	@Override
	public int count(RBACPrincipal domain, PrincipalType type) {
		// Counting goes through the sorted set, so principals that compare equal are counted once.
		return getAllPrincipalsInDomain(domain, type).size();
	}

	@Override
	public void removeFromGroup(final RBACPrincipal principal, final RBACPrincipal group) {
		removeFromGroup(principal.getUuid(), group.getUuid());
	}

	@Override
	public void removeFromGroup(final Set<RBACPrincipal> principals, final RBACPrincipal group) {
		removeFromGroup(principals.stream().map(RBACPrincipal::getUuid).collect(Collectors.toSet()), group.getUuid());
	}

	@Override
	public Set<Membership> getMemberships(RBACPrincipal principal) {
		// Only memberships where the principal is the member are returned; links in which it acts
		// as the group are not included.
		return memberships.getByMember(principal.getUuid());
	}

	@SneakyThrows
	private void validateRBACPrincipal(RBACPrincipal principal) throws RBACModificationFailureException, RBACEmailInUseException, RBACNameInUseException {
		String invalidChars = "\"£$%^&*()[]{}:;'#~|/\\";
		// The loop visits each of the 21 characters in invalidChars, so a name containing any of
		// them is rejected; for example, "ops/team" fails on the slash.
		for (int i = 0; i < 21; i++) {
			if (principal.getName().contains(Character.toString(invalidChars.charAt(i)))) {
				throw new RBACModificationFailureException("Principal name contains invalid characters: " + principal);
			}
		}
		// The remaining checks run against the cache in a fixed order, UUID then email then name,
		// and the first one to fail decides which exception is thrown.
		if (principals.getById(principal.getUuid()).isPresent()) {
			throw new RBACModificationFailureException("Principal with ID already exists: " + principal.getUuid());
		}
		// A blank or null email skips the uniqueness check, so any number of principals may be
		// stored without an email.
		if (StringUtils.isNotBlank(principal.getEmail()) && !principals.getByEmail(principal.getEmail()).isEmpty()) {
			throw new RBACEmailInUseException("Principal with email already exists: " + principal.getEmail());
		}
		// A name also counts as taken when it equals the configured server_name property.
		if (principals.getByName(principal.getName()).isPresent()
				|| Configuration.getProperty("server_name").equals(principal.getName())) {
			throw new RBACNameInUseException("Principal with name already exists: " + principal.getName());
		}
	}

}
