/*
 * Maps RBAC principals to and from rows of the principal table in the RBAC schema. Each public
 * method builds QueryDSL queries inside a lambda and passes it to one of the inherited transaction
 * helpers. Reads return only rows whose deleted column is null, except the prefix search, and turn
 * each projected row into an RBACPrincipal through buildPrincipalFromRow. Deletion is soft: a row
 * is inserted into the deletion table and its id is written into the deleted column of every
 * affected principal. The owner given at construction is recorded as creator, modifier or deleter
 * on writes.
 */
package com.fennoza.server.data.model.dao.rbac;

import com.fennoza.protocol.security.access_control.rbac.PrincipalType;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.generated.rbac.QDeletion;
import com.fennoza.server.data.model.generated.rbac.QPrincipal;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.security.access_control.AccessControlException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;
import lombok.SneakyThrows;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Data access operations for RBAC Principals.
 */
public class PrincipalDAO extends QueryDSLDB
{
	/**
	 * The service principal owning actions performed using his DAO instance. Can be null.
	 */
	private RBACPrincipal owner;

	/**
	 * Constructs new PrincipalDAO for the given connection and declared owner {@link RBACPrincipal}.
	 *
	 * @param metrics
	 *        reference to {@linkplain Metrics}.
	 */
	public PrincipalDAO( Integer connectionId, RBACPrincipal owner, Metrics metrics )
	{
		super( connectionId, metrics );
		setSchema( SCHEMA_RBAC );
		// Owner may be null. In that case doAdd writes null creator and modifier columns, while
		// doUpdate and doDelete call owner.getUuid() directly and so need an owner.
		this.owner = owner;
	}

	/**
	 * Stores the input {@link RBACPrincipal} in the database.
	 *
	 * @param p
	 *        principal to be stored.
	 */
	@SneakyThrows
	public void add( RBACPrincipal p )
 throws AccessControlException {
		Map<Expression<?>, ?> principal;
		// The name check runs in its own transaction, before the insert transaction. It rejects
		// only when an active row already holds this name and the incoming principal is itself
		// active. A principal that arrives with a deleted id is inserted even if its name is
		// taken, since names are unique only among active rows.
		if ( ( principal = doTransactionChecked( factory ->
		{
			QPrincipal table = QPrincipal.principal;
			return factory.select( Projections.map( table.uuid ) ).from( table )
			        .where( table.name.eq( p.getName() ).and( table.deleted.isNull() ) ).fetchOne();
		} ) ) != null && p.getDeleted() == null ) // active principals must have unique name
			throw new AccessControlException( "Principal with this name is already in the database: " + p,
			        "already_exists" );
		doTransactionVoidChecked( factory -> doAdd( factory, p ) );
	}

	private void doAdd( SQLQueryFactory factory, RBACPrincipal p )
	{
		QPrincipal principalTable = QPrincipal.principal;
		// Both timestamps get the current time, and both createdby and modifiedby get the owner's
		// UUID, or null with no owner. The type is stored as its numeric id, which
		// buildPrincipalFromRow turns back into a PrincipalType with PrincipalType.fromId.
		SQLInsertClause insertTable = factory.insert( principalTable ).set( principalTable.uuid, p.getUuid() )
		        .set( principalTable.name, p.getName() ).set( principalTable.type, p.getType().getTypeId() )
		        .set( principalTable.comment, p.getComment() )
		        .set( principalTable.createdby, owner == null ? null : owner.getUuid() )
		        .set( principalTable.createdon, new Timestamp( System.currentTimeMillis() ) )
		        .set( principalTable.modifiedby, owner == null ? null : owner.getUuid() )
		        .set( principalTable.modifiedon, new Timestamp( System.currentTimeMillis() ) )
		        .set( principalTable.email, p.getEmail() );
		// Domain and deleted are added to the insert only when present. A principal with neither
		// is written without those columns.
		if ( p.getDomain() != null )
			insertTable.set( principalTable.sysdomain, p.getDomain() );
		if ( p.getDeleted() != null )
			insertTable.set( principalTable.deleted, p.getDeleted() );
		insertTable.execute();
	}

	/**
	 * Batch form used by the bulk addOrUpdate. Each principal's values are set on the same clause
	 * and queued with addBatch, so the single execute at the end writes the whole set.
	 */
	private void doAdd( SQLQueryFactory factory, Set<RBACPrincipal> pSet )
	{
		QPrincipal principalTable = QPrincipal.principal;
		SQLInsertClause insertTable = factory.insert( principalTable );
		for ( RBACPrincipal p : pSet )
		{
			insertTable.set( principalTable.uuid, p.getUuid() ).set( principalTable.name, p.getName() )
			        .set( principalTable.type, p.getType().getTypeId() ).set( principalTable.comment, p.getComment() )
			        .set( principalTable.createdby, owner == null ? null : owner.getUuid() )
			        .set( principalTable.createdon, new Timestamp( System.currentTimeMillis() ) )
			        .set( principalTable.modifiedby, owner == null ? null : owner.getUuid() )
			        .set( principalTable.modifiedon, new Timestamp( System.currentTimeMillis() ) )
			        .set( principalTable.email, p.getEmail() );
			if ( p.getDomain() != null )
				insertTable.set( principalTable.sysdomain, p.getDomain() );
			if ( p.getDeleted() != null )
				insertTable.set( principalTable.deleted, p.getDeleted() );
			insertTable.addBatch();
		}
		insertTable.execute();
	}

	/**
	 * Deletes a {@link RBACPrincipal} stored in the database from the input parameters.
	 *
	 * @param uuid
	 *        : principal unique identifier.
	 * @return true if principal deleted.
	 */
	public boolean delete( UUID uuid ) throws SQLException
	{
		// Returns true when at least one row was marked deleted. For a domain UUID the count also
		// covers its active members, so a domain with three members gives 4.
		if ( doTransactionChecked( factory -> doDelete( factory, Collections.singleton( uuid ) ) ) != 0 )
			return true;
		else
			return false;
	}

	@SneakyThrows
	private long doDelete( SQLQueryFactory factory, Collection<UUID> uuids )
 throws SQLException {
		QDeletion d = QDeletion.deletion;
		QPrincipal p = QPrincipal.principal;
		// A single deletion record is created per call and shared by every principal marked in it,
		// so principals removed together carry the same deleted id.
		UUID deletionId = UUID.randomUUID();
		factory.insert( d ).set( d.id, deletionId ).set( d.deletedby, owner.getUuid() )
		        .set( d.deletedon, new Timestamp( System.currentTimeMillis() ) ).execute();
		// A UUID matches either a principal's own id or its sysdomain, so naming a domain also
		// marks its active members, and already deleted rows are skipped. For bulk input {A, B} of
		// plain principals, n is 2 and passes. If A is a domain with one member, n is 3 and the
		// call throws. If B is absent, n is 1 and the call throws. A repeated UUID counts twice in
		// size but matches once, so {A, A} throws. With one UUID no check runs, and a zero count
		// still keeps the deletion record.
		long n = factory.update( p ).set( p.deleted, deletionId )
		        .where( p.uuid.in( uuids ).or( p.sysdomain.in( uuids ) ).and( p.deleted.isNull() ) ).execute();
		// if something goes wrong we raise an exception to rollback the transaction
		if ( uuids.size() == 1 )
		{
			// do nothing, normal case for single deletions
		} else if ( n > uuids.size() )
		{
			// a domain was included, so its members were deleted too; we reject this
			throw new SQLException(
			        "There was an error deleting principals in bulk. Domains can't be bulk deleted." );
		} else if ( n < uuids.size() )
		{
			// client tried to delete a mix of existing and non existing, we reject this
			throw new SQLException( "There was an error deleting principals in bulk. "
			        + ( uuids.size() - n ) + " of the principals didn't exist in the database." );
		}
		return n;
	}

	/**
	 * Updates principal located in the database by replacing comment and email with the given input {@link RBACPrincipal} values.
	 *
	 * @param p
	 *        updated principal.
	 */
	public void update( RBACPrincipal p ) throws SQLException
	{
		// Runs doUpdate for this single principal inside one checked transaction.
		doTransactionVoidChecked( factory -> doUpdate( factory, p ) );
	}

	private void doUpdate( SQLQueryFactory factory, RBACPrincipal p )
	{
		QPrincipal principalTable = QPrincipal.principal;
		// Only comment, email and the modified fields change, while name, type, domain and deleted
		// stay as stored. The match is by UUID alone, so a soft-deleted row with that UUID is
		// updated too, and an unknown UUID updates nothing without raising an error.
		factory.update( principalTable ).set( principalTable.comment, p.getComment() )
		        .set( principalTable.modifiedby, owner.getUuid() )
		        .set( principalTable.modifiedon, new Timestamp( System.currentTimeMillis() ) )
		        .set( principalTable.email, p.getEmail() ).where( principalTable.uuid.eq( p.getUuid() ) ).execute();
	}

	private void doUpdate( SQLQueryFactory factory, Set<RBACPrincipal> pSet )
	{
		QPrincipal principalTable = QPrincipal.principal;
		SQLUpdateClause updateTable = factory.update( principalTable );
		for ( RBACPrincipal p : pSet )
		{
			// Each iteration sets the values together with that principal's own UUID filter, and
			// addBatch queues the statement. The final execute therefore runs one update per
			// principal.
			updateTable.set( principalTable.comment, p.getComment() ).set( principalTable.modifiedby, owner.getUuid() )
			        .set( principalTable.modifiedon, new Timestamp( System.currentTimeMillis() ) )
			        .set( principalTable.email, p.getEmail() ).where( principalTable.uuid.eq( p.getUuid() ) );
			updateTable.addBatch();
		}
		updateTable.execute();
	}

	/**
	 * Returns the active {@link RBACPrincipal} principal with the given input name.
	 *
	 * @param name
	 *        : principal name.
	 * @return {@link RBACPrincipal}.
	 */
	public Optional<RBACPrincipal> getByName( String name ) throws SQLException
	{
		QPrincipal principalTable =
		        QPrincipal.principal; // NOTE: the name is unique only among the active (not deleted) principals
		Map<Expression<?>, ?> principal;
		// fetchOne expects at most one active row with this name, which add keeps true for active
		// principals. No match yields an empty Optional.
		if ( ( principal = doTransactionChecked( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.name.eq( name ).and( principalTable.deleted.isNull() ) ).fetchOne();
		} ) ) == null )
			return Optional.empty();
		return Optional.of( buildPrincipalFromRow( principal ) );
	}

	/**
	 * Lists the active principals whose sysdomain equals the given UUID. An unknown domain, or one
	 * with no members, gives an empty list.
	 */
	public List<RBACPrincipal> getByDomain( UUID domain ) throws SQLException
	{
		QPrincipal principalTable = QPrincipal.principal;
		return doTransactionChecked( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.sysdomain.eq( domain ).and( principalTable.deleted.isNull() ) ).fetch();
		} ).stream().map( PrincipalDAO::buildPrincipalFromRow ).collect( Collectors.toList() );
	}

	/**
	 * Returns all the {@link RBACPrincipal} principals with the given input {@link PrincipalType}
	 *
	 * @param type
	 *        {@link PrincipalType}.
	 * @return list of {@link RBACPrincipal}
	 */
	public List<RBACPrincipal> getByType( PrincipalType type ) throws SQLException
	{
		// Compares against the stored numeric type id, the same value doAdd writes with getTypeId.
		QPrincipal principalTable = QPrincipal.principal;
		return doTransactionChecked( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.type.eq( type.getTypeId() ).and( principalTable.deleted.isNull() ) ).fetch();
		} ).stream().map( PrincipalDAO::buildPrincipalFromRow ).collect( Collectors.toList() );
	}

	/**
	 * Returns all the {@link RBACPrincipal} principals with the given input email (case insensitive)
	 *
	 * @param email
	 *        : email
	 * @return list of {@link RBACPrincipal}
	 */
	public List<RBACPrincipal> getByEmail( String email ) throws SQLException
	{
		// Email has no uniqueness check, so several active principals may match. The comparison
		// ignores case on both the column and the argument.
		QPrincipal principalTable = QPrincipal.principal;
		return doTransactionChecked( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.email.equalsIgnoreCase( email )
			                .and( principalTable.deleted.isNull() ) )
			        .fetch();
		} ).stream().map( PrincipalDAO::buildPrincipalFromRow )
		        .collect( Collectors.toList() );
	}

	/**
	 * @return set of all the non deleted {@link RBACPrincipal} principals.
	 */
	public Set<RBACPrincipal> getAllPrincipals()
	{
		QPrincipal principalTable = QPrincipal.principal;
		// Uses doTransaction rather than the checked variant, so no SQLException is declared.
		// Results go into a set, so order is lost and duplicates collapse according to
		// RBACPrincipal's equals.
		return doTransaction( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.deleted.isNull() ).fetch();
		} ).stream()
		        .map( PrincipalDAO::buildPrincipalFromRow ).collect( Collectors.toSet() );
	}

	public Set<RBACPrincipal> getPrincipalsWithPrefixIgnoreCase( String prefix )
	{
		// Unlike the other lookups, this query has no deleted filter. Soft-deleted principals
		// whose names start with the prefix are returned alongside active ones.
		QPrincipal p = QPrincipal.principal;
		return doTransaction( factory ->
		{
			return factory
			        .select( Projections.map( p.comment, p.createdby, p.createdon, p.modifiedby, p.modifiedon,
			                p.name, p.sysdomain, p.type, p.uuid, p.deleted, p.email ) )
			        .from( p ).where( p.name.startsWithIgnoreCase( prefix ) ).fetch();
		} ).stream()
		        .map( PrincipalDAO::buildPrincipalFromRow ).collect( Collectors.toSet() );
	}

	/**
	 * Returns the active {@link RBACPrincipal} principal with the given input name without access control operations.
	 *
	 * @param name
	 *        : principal name.
	 * @return {@link RBACPrincipal}.
	 */
	public Optional<RBACPrincipal> getByNameUnchecked( String name )
	{
		QPrincipal principalTable = QPrincipal.principal;
		Map<Expression<?>, ?> principal;
		// Same query as getByName, but run through doTransactionUnchecked, so the method declares
		// no SQLException.
		if ( ( principal = doTransactionUnchecked( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.name.eq( name ).and( principalTable.deleted.isNull() ) ).fetchOne();
		} ) ) == null )
			return Optional.empty();
		return Optional.of( buildPrincipalFromRow( principal ) );
	}

	public Optional<RBACPrincipal> getById( UUID uuid ) throws SQLException
	{
		QPrincipal principalTable = QPrincipal.principal;
		Map<Expression<?>, ?> principal;
		// Only an active row counts. A soft-deleted UUID gives an empty Optional even though its
		// row is still stored.
		if ( ( principal = doTransactionChecked( factory ->
		{
			return factory.select( Projections.map( principalTable.comment, principalTable.createdby,
			        principalTable.createdon, principalTable.modifiedby, principalTable.modifiedon,
			        principalTable.name, principalTable.sysdomain, principalTable.type, principalTable.uuid,
			        principalTable.deleted, principalTable.email ) ).from( principalTable )
			        .where( principalTable.uuid.eq( uuid ).and( principalTable.deleted.isNull() ) ).fetchOne();
		} ) ) == null )
			return Optional.<RBACPrincipal>empty();
		return Optional.<RBACPrincipal>of( buildPrincipalFromRow( principal ) );
	}

	public static RBACPrincipal buildPrincipalFromRow( Map<Expression<?>, ?> map )
	{
		QPrincipal principalTable = QPrincipal.principal;
		// Expects a map keyed by the QPrincipal.principal paths, with all eleven columns projected
		// as the queries above do. A path left out of the projection reads as null here. createdon
		// and modifiedon must be non-null, because toInstant is called on them directly. The type
		// column is read as an Integer and converted with PrincipalType.fromId.
		return new RBACPrincipal( (UUID) map.get( principalTable.uuid ), (String) map.get( principalTable.name ),
		        PrincipalType.fromId( (Integer) map.get( principalTable.type ) ),
		        (UUID) map.get( principalTable.sysdomain ), (String) map.get( principalTable.comment ),
		        (UUID) map.get( principalTable.modifiedby ), (UUID) map.get( principalTable.createdby ),
		        Instant.from( ( (Timestamp) map.get( principalTable.createdon ) ).toInstant() ),
		        Instant.from( ( (Timestamp) map.get( principalTable.modifiedon ) ).toInstant() ),
		        (UUID) map.get( principalTable.deleted ), (String) map.get( principalTable.email ) );
	}

	/**
	 * Returns a set of UUIDs of all the non deleted {@link RBACPrincipal} items in the database.
	 */
	public Set<UUID> getAll() throws SQLException
	{
		QPrincipal principalTable = QPrincipal.principal;
		List<UUID> c;
		// An empty result returns Collections.emptySet(). Otherwise null UUIDs are dropped and the
		// rest are collected into a set.
		if ( ( c = doTransactionChecked( factory ->
		{
			return factory.select( principalTable.uuid ).from( principalTable )
			        .where( principalTable.deleted.isNull() ).fetch();
		} ) ).isEmpty() )
			return Collections.emptySet();
		return c.stream().filter( Objects::nonNull ).collect( Collectors.toSet() );
	}

	public void addOrUpdate( RBACPrincipal p ) throws SQLException
	{
		// Single principal: decides between insert and update inside one checked transaction.
		doTransactionVoidChecked( factory -> doAddOrUpdate( factory, p ) );
	}

	public void addOrUpdate( Set<RBACPrincipal> pSet ) throws SQLException
	{
		// Bulk form: the whole set is checked and then inserted or updated in one transaction.
		doTransactionVoidChecked( factory -> doAddOrUpdate( factory, pSet ) );
	}

	private void doAddOrUpdate( SQLQueryFactory factory, RBACPrincipal p )
	{
		QPrincipal principalTable = QPrincipal.principal;
		long n;
		// The existence count has no deleted filter. A UUID held by a soft-deleted row therefore
		// goes to doUpdate, which changes comment and email but leaves the row deleted.
		if ( ( n =
		        factory.select( principalTable.uuid ).from( principalTable ).where( principalTable.uuid.eq( p.getUuid() ) ).fetchCount() ) == 0L )
			doAdd( factory, p );
		else
			doUpdate( factory, p );
	}

	/**
	 * Adds the set if none of its principals exist, updates it if all exist, and rejects a mix of both.
	 */
	@SneakyThrows
	private void doAddOrUpdate( SQLQueryFactory factory, Set<RBACPrincipal> pSet )
 throws SQLException {
		// UUIDs are gathered into a set, and the matched count is compared with pSet.size().
		// Example with three principals: none stored gives 0 and a batch insert, all three stored
		// gives 3 and a batch update, and one stored gives 1. That last case is logged and
		// rejected with an SQLException before anything is written in this call.
		Set<UUID> uuidSet = pSet.stream().map( p -> p.getUuid() ).collect( Collectors.toSet() );
		QPrincipal principalTable = QPrincipal.principal;
		long n;
		if ( ( n =
		        factory.select( principalTable.uuid ).from( principalTable ).where( principalTable.uuid.in( uuidSet ) ).fetchCount() ) == 0L )
			doAdd( factory, pSet );
		else if ( n == pSet.size() )
			doUpdate( factory, pSet );
		else
		{
			Slf4jLoggerManager.getSystemLogger().info( "Invalid bulk request to add or update principal" );
			throw new SQLException();
		}
	}

	/**
	 * Applies the consumer to every non deleted principal, keyed by its UUID.
	 */
	public void applyToAll( BiConsumer<UUID, RBACPrincipal> consumer ) throws SQLException
	{
		// Rows are fetched into a list inside the transaction, and its stream is returned. The
		// consumer then runs over that stream after the helper returns. Principals are built by
		// the RBACPrincipal constructor projection rather than buildPrincipalFromRow, and the key
		// passed is each principal's uuid field.
		doTransactionChecked( factory ->
		{
			QPrincipal principalTable = QPrincipal.principal;
			return factory
			        .select(
			                Projections.constructor( RBACPrincipal.class, principalTable.uuid, principalTable.name,
			                        principalTable.type, principalTable.sysdomain, principalTable.comment,
			                        principalTable.modifiedby, principalTable.createdby, principalTable.createdon,
			                        principalTable.modifiedon, principalTable.deleted, principalTable.email ) )
			        .from( principalTable ).where( principalTable.deleted.isNull() ).fetch().stream();
		} ).forEach( principal -> consumer.accept( principal.uuid, principal ) );
	}

	/**
	 * Atomically deletes all the principals in the provided uuidSet
	 */
	public void deleteAll( Collection<UUID> uuidSet ) throws SQLException
	{
		// All UUIDs go through a single doDelete call in one transaction helper call, so the count
		// check there sees the combined total. A list that includes a domain with members, or an
		// absent UUID, ends in an SQLException.
		doTransactionVoidChecked( factory -> doDelete( factory, uuidSet ) );
	}

}
