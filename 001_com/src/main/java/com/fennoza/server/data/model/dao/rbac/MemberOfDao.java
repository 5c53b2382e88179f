/*
 * Reads and writes rows of the RBAC membership table, where each row links a principal to a group
 * and records who added the link and when. Every method hands its statements to one of the
 * inherited transaction helpers; the methods that declare SQLException use the checked helpers,
 * and the rest use the unchecked ones. Rows are turned into Membership objects from the same five
 * selected columns. The owner given at construction is written as the adder only by the add that
 * takes two ids; every other writer copies the adder and time from the Membership.
 */
package com.fennoza.server.data.model.dao.rbac;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.generated.rbac.QMemberof;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.rule_based_access_control.Membership;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.sql.SQLException;

public class MemberOfDao extends QueryDSLDB {

	
	/**
	 * Principal whose uuid is recorded as addedby for rows created by add(principalId, groupId).
	 */
	private RBACPrincipal owner;
	
	public MemberOfDao(Integer timeout, RBACPrincipal owner, final Metrics m) {
		super(timeout, m);
		// Selects the RBAC schema for this DAO's queries before any of them run.
		setSchema(SCHEMA_RBAC);
		this.owner = owner;
	}

	public Set<UUID> getAll() {
		final QMemberof m = QMemberof.memberof;
		final List<UUID> rs = doTransactionUnchecked(factory -> factory.select(m.uuid).from(m).fetch());
		// Null uuids are dropped and duplicate ids collapse into one entry; an empty result
		// returns the immutable empty set instead of a new one.
		return rs.isEmpty() ? Collections.emptySet() : rs.stream().filter(Objects::nonNull).collect(Collectors.toSet());
	}
	
	public UUID add(final UUID principalId, final UUID groupId) {
		final QMemberof m = QMemberof.memberof;
		final UUID id = doTransactionUnchecked(f -> {
			// The id is generated here and returned, so the caller learns the new row's key
			// without reading it back.
			final UUID uuid = UUID.randomUUID();
			f.insert(m)
			.set(m.uuid, uuid)
			.set(m.principal, principalId)
			.set(m.group, groupId)
			.set(m.addedby, this.owner.getUuid())
			.set(m.addedon, new Timestamp(System.currentTimeMillis()))
			.execute();
			return uuid;
		});
		return id;
	}
	
	/**
	 * Inserts the membership with its own id, adder and time unchanged, without first looking for
	 * an existing row with that id.
	 */
	public UUID add(final Membership membership) {
		final QMemberof m = QMemberof.memberof;
		final UUID id = doTransactionUnchecked(f -> {
			f.insert(m)
			.set(m.uuid, membership.getUuid())
			.set(m.principal, membership.getPrincipalId())
			.set(m.group, membership.getGroupId())
			.set(m.addedby, membership.getAddedBy())
			.set(m.addedon, membership.getAddedOn())
			.execute();
			return membership.getUuid();
		});
		return id;
	}
	
	public UUID addOrUpdate(final Membership membership) throws SQLException {
		final QMemberof m = QMemberof.memberof;
		final UUID id = doTransactionChecked(f -> {
			// A count of rows with this id chooses insert or update, and both the check and the
			// write run inside the same transaction callback.
			if(f.select(m.uuid).from(m).where(m.uuid.eq(membership.getUuid())).fetchCount() == 0) {
				f.insert(m)
				.set(m.uuid, membership.getUuid())
				.set(m.principal, membership.getPrincipalId())
				.set(m.group, membership.getGroupId())
				.set(m.addedby, membership.getAddedBy())
				.set(m.addedon, membership.getAddedOn())
				.execute();
			}else {
				// Rewrites every column of the row matched by id, including uuid, which is set to
				// the value it already has.
				f.update(m)
				.set(m.uuid, membership.getUuid())
				.set(m.group, membership.getGroupId())
				.set(m.principal, membership.getPrincipalId())
				.set(m.addedon, membership.getAddedOn())
				.set(m.addedby, membership.getAddedBy())
				.where(m.uuid.eq(membership.getUuid()))
				.execute();					
			}
			return membership.getUuid();
		});
		return id;
	}
	
	public void addOrUpdate(final Collection<Membership> memberships) throws SQLException {
		final QMemberof m = QMemberof.memberof;
		doTransactionVoidChecked(f -> {
			// Each membership gets its own existence query and single-row write, and the whole
			// collection is handled in one callback.
			for(Membership membership : memberships) {
				if(f.select(m.uuid).from(m).where(m.uuid.eq(membership.getUuid())).fetchCount() == 0) {
					f.insert(m)
					.set(m.uuid, membership.getUuid())
					.set(m.principal, membership.getPrincipalId())
					.set(m.group, membership.getGroupId())
					.set(m.addedby, membership.getAddedBy())
					.set(m.addedon, membership.getAddedOn())
					.execute();
				}else {
					f.update(m)
					.set(m.uuid, membership.getUuid())
					.set(m.group, membership.getGroupId())
					.set(m.principal, membership.getPrincipalId())
					.set(m.addedon, membership.getAddedOn())
					.set(m.addedby, membership.getAddedBy())
					.where(m.uuid.eq(membership.getUuid()))
					.execute();					
				}
			}
		});
	}
	
	public Collection<UUID> add(final Collection<Membership> memberships) {
		final QMemberof m = QMemberof.memberof;
		final Collection<UUID> ids = doTransactionUnchecked(f -> {
			final Set<UUID> mem = new HashSet<>();
			// One insert clause collects a batch row for each membership through addBatch and is
			// executed once after the loop.
			final SQLInsertClause clz = f.insert(m);
			for (final Membership membership : memberships) {
				clz.set(m.uuid, membership.getUuid())
				.set(m.principal, membership.getPrincipalId())
				.set(m.group, membership.getGroupId())
				.set(m.addedby, membership.getAddedBy())
				.set(m.addedon, membership.getAddedOn())
				.addBatch();
				// The returned ids come from the input, not from the database, so duplicate ids in
				// the input appear only once.
				mem.add(membership.getUuid());
			}
			// Execute is skipped when nothing was batched, because an empty input leaves no rows
			// to send.
			if (!memberships.isEmpty()) {
				clz.execute();
			}
			return mem;
		});
		return ids;
	}
	
	public void deleteByMembership(final UUID memberShipId) {
		final QMemberof m = QMemberof.memberof;
		doTransactionUncheckedVoid(f -> f.delete(m).where(m.uuid.eq(memberShipId)).execute());
	}
	
	public void deleteByMembership(final Set<UUID> membershipIds) {
		final QMemberof m = QMemberof.memberof;
		// Deletes every row whose id is in the set; ids that have no row are ignored.
		doTransactionUncheckedVoid(f -> f.delete(m).where(m.uuid.in(membershipIds)).execute());
	}
	
	/*
	 * Get by MembeshipId
	 */
	public Optional<Membership> getById(final UUID membershipId) {
		// fetchFirst returns null when no row matches, and that case becomes an empty Optional
		// below.
		final QMemberof m = QMemberof.memberof;
		final Tuple t = doTransactionUnchecked(f -> f.select(Projections.tuple(m.uuid, m.principal, m.group, m.addedon, m.addedby)).from(m)
			.where(m.uuid.eq(membershipId)).fetchFirst());
		if(t == null) return Optional.empty();
		// The constructor arguments follow the projection order: id, principal, group, added-on
		// time, adder.
		return Optional.of(new Membership(t.get(m.uuid), t.get(m.principal), t.get(m.group), t.get(m.addedon), t.get(m.addedby)));
	}
	
	/**
	 * Returns all memberships of one principal; an id with no rows gives an empty set.
	 */
	public Set<Membership> getByMemberId(final UUID memberId) {
		final QMemberof m = QMemberof.memberof;
		final List<Tuple> tuples = doTransactionUnchecked(f -> f
			.select(Projections.tuple(m.uuid, m.principal, m.group, m.addedon, m.addedby)).from(m).where(m.principal.eq(memberId))
			.fetch()	
		);
		return tuples.stream()
			.map(x -> new Membership(x.get(m.uuid), x.get(m.principal), x.get(m.group), x.get(m.addedon), x.get(m.addedby)))
			.collect(Collectors.toSet());
	}
	
	/**
	 * Returns all memberships in one group; a group with no rows gives an empty set.
	 */
	public Set<Membership> getByGroupId(final UUID groupId) {
		final QMemberof m = QMemberof.memberof;
		final List<Tuple> tuples = doTransactionUnchecked(f -> f
			.select(Projections.tuple(m.uuid, m.principal, m.group, m.addedon, m.addedby)).from(m).where(m.group.eq(groupId))
			.fetch()	
		);
		return tuples.stream()
			.map(x -> new Membership(x.get(m.uuid), x.get(m.principal), x.get(m.group), x.get(m.addedon), x.get(m.addedby)))
			.collect(Collectors.toSet());
	}
	
	/**
	 * Overwrites the row that has the membership's id; when no row has that id, nothing is written
	 * and no error comes from this method.
	 */
	public void update(final Membership membership) {
		final QMemberof m = QMemberof.memberof;
		doTransactionUncheckedVoid(f -> f
			.update(m)
			.set(m.uuid, membership.getUuid())
			.set(m.group, membership.getGroupId())
			.set(m.principal, membership.getPrincipalId())
			.set(m.addedon, membership.getAddedOn())
			.set(m.addedby, membership.getAddedBy()).where(m.uuid.eq(membership.getUuid())).execute()
		);
	}
	
	public void update(final Set<Membership> memberships) {
		final QMemberof m = QMemberof.memberof;
		doTransactionUncheckedVoid(f -> {
			// A single update clause collects one batched statement per membership, and the where
			// call before each addBatch limits that statement to its own id.
			final SQLUpdateClause update = f.update(m);
			memberships.stream().forEach(membership -> {
				update
				.set(m.uuid, membership.getUuid())
				.set(m.group, membership.getGroupId())
				.set(m.principal, membership.getPrincipalId())
				.set(m.addedon, membership.getAddedOn())
				.set(m.addedby, membership.getAddedBy())
				.where(m.uuid.eq(membership.getUuid()))
				.addBatch();
			});
			// Execute runs only when at least one statement was batched, which an empty set never
			// provides.
			if (!memberships.isEmpty()) {
				update.execute();
			}
		});
	}
	
	
}
