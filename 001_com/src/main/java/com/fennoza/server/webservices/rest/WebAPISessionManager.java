/*
 * Tracks web API login sessions in a cache built by the cluster server, keyed by random session
 * UUIDs. Each session records its principal and an expiry in epoch seconds. A session is valid
 * only for its own principal and while the clock is before its expiry. Expired entries are removed
 * lazily on lookup and in bulk by cleanOutExpiredSessions. JWTs refer to a session through their
 * "session" claim, which checkJWTSession resolves and validates.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javax.cache.Cache;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

public class WebAPISessionManager
{
   public static final String WEB_API_SESSION_OWNER = "web_api_session_owner";
   private final Cache<UUID, WebAPISession> sessionCache;
   private final Function<UUID, List<WebAPISession>> byPrincipalQuery;
   private ClusterServer clusterServer;
   /**
    * The clock is injected, so expiry checks can be driven by a fixed or offset clock.
    */
   private final Clock clock;

   public WebAPISessionManager( Clock clock, ClusterServer server )
   {
      this.clock = clock;
      sessionCache = server.buildCache( "WEB_API_SESSIONS", UUID.class, WebAPISession.class, new Class[]
      {UUID.class, WebAPISession.class}, Collections.singletonMap( "principal", UUID.class.getCanonicalName() ),
            Collections.singletonList( "principal" ) );

      byPrincipalQuery = server.buildQueryList( sessionCache, WebAPISession.class,
            WEB_API_SESSION_OWNER );
      clusterServer = server;
   }

   public void invalidateSession( UUID sessionId )
   {
      sessionCache.remove( sessionId );
   }

   public boolean isSessionValid( UUID sessionId, UUID principal )
   {
      // Check that a session exists and is not expired
      WebAPISession session = sessionCache.get( sessionId );
      if( session != null && Objects.equals( session.getPrincipal(), principal ) )
      {
         // Expiry is strict: from the instant the clock reaches the expiry second, the session is
         // invalid and is removed here.
         if( clock.instant().isBefore( Instant.ofEpochSecond( session.getExpiry() ) ) )
         {
            return true;
         }
         else
         {
            // Only the owner's lookup removes an expired session; a mismatched principal leaves it
            // untouched.
            sessionCache.remove( sessionId );
         }
      }

      return false;
   }

   public void extendSession( UUID sessionId, UUID principal, long newEnd )
   {
      // The read, the change and the write-back run in one cluster transaction, and the put stores
      // the new expiry in the cache. A missing session or a wrong principal is ignored without
      // error.
      clusterServer.doTransaction( (Runnable) () ->
      {
         WebAPISession session = sessionCache.get( sessionId );
         if( session != null && Objects.equals( principal, session.getPrincipal() ) )
         {
            session.setExpiry( newEnd );
            sessionCache.put( sessionId, session );
         }
      } );

   }

   public UUID newSession( UUID principalUuid, long expires )
   {

      WebAPISession session = new WebAPISession();
      // The random UUID serves both as the cache key and as the id stored on the session, so
      // invalidateSession(WebAPISession) can find the entry through getId.
      UUID sessionId = UUID.randomUUID();

      session.setPrincipal( principalUuid );
      session.setExpiry( expires );
      session.setId( sessionId );
      sessionCache.put( sessionId, session );
      return sessionId;
   }

   public void cleanOutExpiredSessions()
   {
      Iterator<Cache.Entry<UUID, WebAPISession>> iter = sessionCache.iterator();

      Instant now = clock.instant();

      while( iter.hasNext() )
      {
         Cache.Entry<UUID, WebAPISession> next = iter.next();
         WebAPISession session = next.getValue();
         // This check is strictly after expiry, so an entry exactly at its expiry instant survives
         // a sweep even though isSessionValid already rejects it.
         if( now.isAfter( Instant.ofEpochSecond( session.getExpiry() ) ) )
         {
            iter.remove();
         }
      }
   }

   public boolean checkJWTSession( JwtClaims claims, RBACPrincipal principal )
   {
      try
      {
         // A missing or blank claim gives null and so false. A malformed claim or a value that
         // isn't a UUID throws, is logged, and also gives false.
         UUID sessionId = getSessionId( claims );
         if( sessionId != null )
         {
            if( isSessionValid( sessionId, principal.getUuid() ) )
            {
               return true;
            }
         }
      }
      catch( Exception e )
      {
         Slf4jLoggerManager.getSystemLogger().warn( "Exception thrown while checking session.", e );
      }
      return false;
   }

   public List<WebAPISession> getSessionsFor( RBACPrincipal principal )
   {
      return byPrincipalQuery.apply( principal.getUuid() );
   }

   public void invalidateSession( WebAPISession session )
   {
      invalidateSession( session.getId() );
   }

   public UUID getSessionId( JwtClaims claims ) throws MalformedClaimException
   {
      UUID result = null;
      String sessionId = claims.getStringClaimValue( "session" );
      if( StringUtils.isNotBlank( sessionId ) )
      {
         // Throws IllegalArgumentException for text that isn't in UUID form.
         result = UUID.fromString( sessionId );
      }
      return result;
   }

   public long getSessionEnd( UUID sessionId )
   {
      if( sessionCache.containsKey( sessionId ) )
      {
         return sessionCache.get( sessionId ).getExpiry();
      }
      // Returns -1 when no session exists under this id.
      return -1;
   }
}
