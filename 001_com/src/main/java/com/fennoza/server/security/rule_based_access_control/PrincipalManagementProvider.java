package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

/**
 * Stores and looks up principals, their group memberships and domains. The selectors return
 * SortedSets; the other queries return plain Sets or Lists.
 */
public interface PrincipalManagementProvider
{
	void addPrincipal( RBACPrincipal principal ) throws RBACModificationFailureException;
	
	void addPrincipals( Set<RBACPrincipal> principals ) throws RBACModificationFailureException;
	
	void deletePrincipal( RBACPrincipal principal ) throws RBACModificationFailureException;
	
	void deletePrincipals( Set<RBACPrincipal> principals ) throws RBACModificationFailureException;
	
	void updatePrincipal( RBACPrincipal principal ) throws RBACModificationFailureException;
	
	/**
	 * Unlike the other mutators, this one returns a principal, so the caller gets back the result
	 * of the move.
	 */
	RBACPrincipal moveDomain( RBACPrincipal principal, UUID domain_id ) throws RBACModificationFailureException;
	
	Optional<RBACPrincipal> getPrincipal( UUID id );
	
	/** Fetch principal regardless of type */
	Optional<RBACPrincipal> getPrincipal( String name );
	
	/** Check if the given name is an email address or not.  If it is then it is assumed to be an email address an a search on email is performed otherwise we search on name. */
	Optional<RBACPrincipal> getPrincipalByNameOrEmail( String string_to_search ) throws RBACAmbiguousIdentifierException;
	
	Optional<RBACPrincipal> getPrincipal( String name, PrincipalType type );
	
	Optional<RBACPrincipal> getPrincipal( UUID id, PrincipalType type );
	
	Optional<RBACPrincipal> getPrincipalByEmail( String email ) throws RBACAmbiguousIdentifierException;
	
	/**
	 * Returns a List, while getPrincipalByEmail returns a single Optional, so one email can match
	 * several principals.
	 */
	List<RBACPrincipal> getPrincipalsByEmail( String email );
	
	Set<RBACPrincipal> getPrincipalsByNamePrefix( String name_prefix );
	
	Set<RBACPrincipal> getAllGroupsForDomain( String domain );
	
	Set<RBACPrincipal> getAllGroupsForDomain( RBACPrincipal domain );
	
	Set<RBACPrincipal> getGroups( RBACPrincipal principal );
	
	Set<RBACPrincipal> getGroups( UUID id );
	
	Set<RBACPrincipal> getMembers( RBACPrincipal group );
	
	Set<RBACPrincipal> getMembers( UUID id );
	
	void addToGroup( RBACPrincipal principal, RBACPrincipal group );
	
	void addToGroup( Set<RBACPrincipal> principals, RBACPrincipal group );
	
	void addToGroup( Set<UUID> principal_ids, UUID group_id );
	
	/**
	 * The principal id comes first and the group id second. Both are UUIDs, so swapped arguments
	 * still compile.
	 */
	void addToGroup( UUID principal_id, UUID group_id );
	
	/**
	 * Unlike the two-id overload, the group id comes first here, followed by the principal id and
	 * the membership id.
	 */
	void addToGroup( UUID group_id, UUID principal_id, UUID membership_id );
	
	void removeFromGroup( RBACPrincipal principal, RBACPrincipal group );
	
	void removeFromGroup( Set<RBACPrincipal> principals, RBACPrincipal group );
	
	void removeFromGroup( Set<UUID> principal_ids, UUID group_id );
	
	void removeFromGroup( UUID principal_id, UUID group_id );
	
	/**
	 * Security Principal Selectors.
	 * 
	 * @return	Returns a sorted set of RBACPrincipal that adhere to the specified properties.
	 */
	SortedSet<RBACPrincipal> getAllPrincipals( PrincipalType type );
	
	/**
	 * Security Principal Selectors.
	 * 
	 * @return	Returns a sorted set of RBACPrincipal that adhere to the specified properties.
	 */
	SortedSet<RBACPrincipal> getAllPrincipals( Collection<PrincipalType> principal_types );
	
	/**
	 * Security Principal Selectors.
	 * 
	 * @return	Returns a sorted set of RBACPrincipal that adhere to the specified properties.
	 */
	SortedSet<RBACPrincipal> getAllPrincipalsInDomain( RBACPrincipal domain, PrincipalType type );
	
	/**
	 * Security Principal Selectors.
	 * 
	 * @return	Returns a sorted set of RBACPrincipal that adhere to the specified properties.
	 */
	SortedSet<RBACPrincipal> getAllPrincipalsInDomain( RBACPrincipal domain, Collection<PrincipalType> principal_types );
	
	int count( PrincipalType type );
	
	int count( RBACPrincipal domain, PrincipalType type );
	
	Set<Membership> getMemberships( RBACPrincipal group );
	
	Set<RBACPrincipal> search( RBACPrincipal partial_principal_template );
}
