/*
 * Backs a Caffeine principal cache with the database through PrincipalDAO, keyed by principal id.
 * Reads go through load, which loadAll repeats for each id, and writes and removals are passed
 * straight to the DAO. SQL failures are rethrown unchecked as the JCache loader or writer
 * exception, so they surface through the cache call.
 */
package com.fennoza.server.security.rule_based_access_control;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.data.model.dao.rbac.PrincipalDAO;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

public class RBACPrincipalCacheStore implements CacheLoader<UUID, RBACPrincipal>, CacheWriter<UUID, RBACPrincipal>, Serializable
{
	private PrincipalDAO m_principal_dao;
	
	public RBACPrincipalCacheStore( PrincipalDAO principal_dao )
	{
		m_principal_dao = principal_dao;
	}
	@Override
	public RBACPrincipal load( UUID principal_id )
	{
		try {
			// A missing row becomes null, which Caffeine treats as absent, so nothing is cached
			// for that id.
			return m_principal_dao.getById( principal_id ).orElse( null );
			} catch ( SQLException ex ) {
				throw new CacheLoaderException( "Failed to load principal from database.", ex );
		}
	}
	
	public Map<UUID, RBACPrincipal> loadAll( Iterable<? extends UUID> principal_ids )
	{
		Map<UUID, RBACPrincipal> principals = new HashMap<UUID, RBACPrincipal>();
		for ( UUID id : principal_ids )
		{
			RBACPrincipal principal_object = load( id );
			
			// Runs one DAO query per id. Ids that are not found are left out of the result, and
			// any failure aborts the whole batch.
			if ( principal_object != null )
				principals.put( id, principal_object );
		}
		return principals;
	}
	
	@Override
	public void write( @Nonnull UUID key, @Nonnull RBACPrincipal value )
	{
		try {
			// The key is ignored; only the principal value is passed to the DAO.
			m_principal_dao.addOrUpdate( value );
			} catch ( SQLException ex ) {
				throw new CacheWriterException( "Failed to write principal to database.", ex );
		}
	}
	@Override
	public void delete( @Nonnull UUID key, @Nullable RBACPrincipal value, @Nonnull RemovalCause cause )
	{
		try {
			// Deletes the row by key whatever the removal cause; the value, which may be null, is
			// not used.
			m_principal_dao.delete( key );
			} catch ( SQLException ex ) {
				throw new CacheWriterException( "Failed to delete principal from database.", ex );
		}
	}
}
