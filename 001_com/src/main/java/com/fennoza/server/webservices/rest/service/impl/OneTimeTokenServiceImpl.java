/*
 * Issues and redeems single-use tokens stored in a cache built by the cluster server and keyed by
 * token id. createToken stores a token under a random UUID. useToken consumes it at most once if
 * the scope matches and it has not expired. cleanOutExpiredTokens removes lapsed entries that were
 * never used.
 */
package com.fennoza.server.webservices.rest.service.impl;

import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.webservices.rest.service.OneTimeTokenService;

import java.time.Clock;
import java.time.Instant;
import java.util.Iterator;
import java.util.UUID;

import javax.cache.Cache;

import org.apache.commons.lang3.StringUtils;

public class OneTimeTokenServiceImpl implements OneTimeTokenService {
  private Clock clock;
  private final Cache<UUID, OneTimeToken> cache;

  public OneTimeTokenServiceImpl(Clock clock, ClusterServer cluster) {
    this.clock = clock;
    // All tokens live in the cache named ONE_TIME_TOKENS.
    cache = cluster.buildCache("ONE_TIME_TOKENS");
  }

  @Override
  public UUID createToken(String scope, RBACPrincipal principal, long expiry) {
    // The expiry is stored as given and read later as epoch seconds.
    OneTimeToken token = new OneTimeToken(UUID.randomUUID(), principal.getUuid(), scope, expiry);
    cache.put(token.getToken(), token);
    return token.getToken();
  }

  @Override
  public boolean useToken(String scope, UUID uuid) {
    OneTimeToken token = cache.get(uuid);
    boolean ok = token != null
      && StringUtils.equals(token.getScope(), scope)
      && !clock.instant().isAfter(Instant.ofEpochSecond(token.getExpiry()));
    if (ok)
      ok = cache.remove(uuid, token);

    return ok;
  }

  @Override
  public void cleanOutExpiredTokens() {
    Iterator<Cache.Entry<UUID, OneTimeToken>> iterator = cache.iterator();
    Instant now = clock.instant();
    while (iterator.hasNext()) {
      // Uses the same rule as useToken: only entries strictly past their expiry second are
      // removed.
      if (now.isAfter(Instant.ofEpochSecond(iterator.next().getValue().getExpiry()))) {
        iterator.remove();
      }
    }
  }
}
