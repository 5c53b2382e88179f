package com.fennoza.server.cluster.ignite;

import com.fennoza.server.data.model.generated.app.QVersionedTcpDiscovery;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.SQLQueryFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;

import lombok.SneakyThrows;
import java.util.stream.Collectors;

/**
 * The data source that holds the versioned IPs for tcp discovery to allow
 * the minimum and current version to be stored and then searched by
 * {@link VersionedTcpDiscoveryIpFinder}.
 */
public class QueryDslVersionedTcpDiscoveryDataSource extends QueryDSLDB
    implements VersionedTcpDiscoveryDataSource {

    /**
     * Constructor, uses the app schema of the database to hold the
     * discovery data.
     *
     * @param minPoolSize     Min pool size
     * @param maxPoolSize     Max pool size
     * @param metricRegistry  The metric registry
     */
    public QueryDslVersionedTcpDiscoveryDataSource(int minPoolSize,
                                                   int maxPoolSize,
                                                   Metrics metricRegistry) {
        super(minPoolSize, maxPoolSize, metricRegistry);
        // Discovery rows live in the app schema.
        setSchema(SCHEMA_APP);
    }

    @Override
    @SneakyThrows
    public Collection<InetSocketAddress>
        getAddresses(int minimumVersionRequestedByLocalNode,
        int maxCurrentVersionRequestedByLocalNode, Collection<String> requiredFeatures) {

        QVersionedTcpDiscovery versionedTcpDiscovery
            = QVersionedTcpDiscovery.versionedTcpDiscovery;
        // Features are sorted before joining, so {"b","a"} and {"a","b"} both become "a,b".
        // Matching is exact string equality, so nodes need identical feature sets.
        String featureString =
            requiredFeatures.stream().sorted().collect(Collectors.joining(","));

        return doReadOnlyTransactionChecked(
            (t) -> t.select(Projections.constructor(InetSocketAddress.class,
                versionedTcpDiscovery.address, versionedTcpDiscovery.port))
                    .from(versionedTcpDiscovery)
                    .where(versionedTcpDiscovery.currentVersion
                                               .goe(maxCurrentVersionRequestedByLocalNode)
                               .and(versionedTcpDiscovery.minimumVersion
                                                  .loe(minimumVersionRequestedByLocalNode))
                               .and(versionedTcpDiscovery.requiredFeatures.eq(featureString)))
                    .fetch());
    }

    @Override
    @SneakyThrows
    public void addAddress(InetSocketAddress address, int currentVersionRequestedByLocalNode,
                           int minimumVersionRequestedByLocalNode, Collection<String> requiredFeatures) {
        String featureString =
            requiredFeatures.stream().sorted().collect(Collectors.joining(","));

        // Perform in a txn
        doTransactionVoidChecked(factory -> {
            // The delete is by IP only, then the insert, in one transaction. This keeps at most
            // one row per IP, and registering again on another port replaces the old row.
            delete(factory, address.getAddress());
            add(factory, address, currentVersionRequestedByLocalNode,
                minimumVersionRequestedByLocalNode, featureString);
        });
    }

    @Override
    @SneakyThrows
    public void removeAddress(InetAddress address) {

        // Perform in a txn
        doTransactionVoidChecked(factory -> delete(factory, address));
    }

    /**
     * Add the address to the database.
     *
     * @param factory                       The query factory
     * @param address                       Address to add
     * @param currentVersionRequestedByNode Current version
     * @param minVersionRequestedByNode     Minimum version
     * @param requiredFeatures              The required features
     */
    private void add(SQLQueryFactory factory, InetSocketAddress address,
            int currentVersionRequestedByNode, int minVersionRequestedByNode,
            String requiredFeatures) {

        QVersionedTcpDiscovery versionedTcpDiscovery
            = QVersionedTcpDiscovery.versionedTcpDiscovery;
        factory.insert(versionedTcpDiscovery)
               .set(versionedTcpDiscovery.address,
                   address.getAddress().getHostAddress())
               .set(versionedTcpDiscovery.port, address.getPort())
               .set(versionedTcpDiscovery.currentVersion,
                   currentVersionRequestedByNode)
               .set(versionedTcpDiscovery.minimumVersion,
                   minVersionRequestedByNode)
               .set(versionedTcpDiscovery.requiredFeatures, requiredFeatures)
               .execute();
    }

    /**
     * Delete the address from the database
     *
     * @param factory The query factory
     * @param address Address to delete
     */
    private void delete(SQLQueryFactory factory, InetAddress address) {
        QVersionedTcpDiscovery versionedTcpDiscovery
            = QVersionedTcpDiscovery.versionedTcpDiscovery;
        factory.delete(versionedTcpDiscovery)
               .where(versionedTcpDiscovery.address.eq(address
                   .getHostAddress()))
               .execute();
    }

}
