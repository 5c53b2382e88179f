/*
 * Fakes the local cluster with a javassist subclass of ClusterServer in which this node is the
 * only member and every other method answers false. The session cache is faked with a dynamic
 * proxy, and reachability is replaced by an override that answers only for 10.0.0.2. The resolver
 * is asked three times whether the segment is valid, and after that it must name the reachable
 * node as its hint, although an unreachable node follows it in the known-server list.
 */
package com.fennoza.server.cluster.ignite;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.webservices.rest.model.cluster.Reachable;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Segmentation check with this node alone in its cluster and two other known nodes outside it.
 */
public class TVISegmentationResolverTest {

    private static ServerInfo server(String ip) {
        // Each call draws a random UUID, so no two fake servers share an identity even when they
        // share an IP.
        return new ServerInfo(UUID.randomUUID(), ip, null, ip, true, "8.0.0", false, false, false, null);
    }

    @Test
    public void hintNamesTheReachableNodeWhenAnUnreachableOneFollows() throws Exception {
        ServerInfo local = server("10.0.0.1");
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(ClusterServer.class);
        // The proxy class is instantiated through its first declared constructor with null
        // arguments, so every call goes to the handler below.
        ClusterServer cluster = (ClusterServer) factory.createClass().getDeclaredConstructors()[0].newInstance(null, null);
        ((ProxyObject) cluster).setHandler((self, method, proceed, args) -> {
            switch (method.getName()) {
                case "getServerInfo": return local;
                case "getUUID": return local.uuid;
                case "getClusterNodeCount": return 1;
                default: return false; // pingNode: no other node is in the cluster
            }
        });
        ControlLookup lookup = new ControlLookup();
        // Every method of the session cache answers 0L, and the cache is registered under the
        // local node's UUID.
        lookup.setSessionCache((ControlLookup.SessionCache) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ControlLookup.SessionCache.class}, (p, m, a) -> 0L), local.uuid);

        // 10.0.0.2 answers with fewer nodes (no recoverable segment); 10.0.0.3 does not answer.
        Reachable alive = new ObjectMapper().readValue("{\"uuid\":\"" + UUID.randomUUID() + "\"}", Reachable.class);
        alive.setReachable(true);
        TVISegmentationResolver resolver = new TVISegmentationResolver(0, 0, cluster, lookup,
                () -> Arrays.asList(local, server("10.0.0.2"), server("10.0.0.3")), "8.0.0", "8.0.0") {
            @Override
            public Reachable serverIsReachable(String internalIp) {
                return internalIp.equals("10.0.0.2") ? alive : new Reachable();
            }
        };

        // A segment that is not recoverable restarts on its third detection.
        assertTrue(resolver.isValidSegment());
        assertTrue(resolver.isValidSegment());
        assertFalse(resolver.isValidSegment());
        assertEquals("10.0.0.2", resolver.getSegmentationResolutionHint().orElse(null));
    }
}
