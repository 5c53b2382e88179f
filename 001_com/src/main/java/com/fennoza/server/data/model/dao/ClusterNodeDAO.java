/*
 * Persists cluster node records across four tables, all keyed by the node UUID: the node row
 * itself, one address row per control port, tag rows, and an optional hardware row. Writes go
 * through add, which inserts into each table in turn; update deletes the node's rows in every
 * table and then re-adds them. Reads either assemble every node at once from one joined query in
 * list, or rebuild a single node in get by querying each table separately. Each private helper and
 * getTags opens its own transaction, so add, delete and get each run several transactions one
 * after another.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.cluster.PortPurpose;
import com.fennoza.server.cluster.Protocol;
import com.fennoza.server.cluster.ServerInfo;
import com.fennoza.server.cluster.TviEndpoint;
import com.fennoza.server.data.model.generated.app.QClusternode;
import com.fennoza.server.data.model.generated.app.QClusternodeAddress;
import com.fennoza.server.data.model.generated.app.QClusternodeHardware;
import com.fennoza.server.data.model.generated.app.QClusternodeTags;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.webservices.rest.model.hardware.AnonymousHardwareInfo;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Projections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.sql.SQLException;

/**
 * Inherits connection pooling, schema selection and the transaction helpers from QueryDSLDB; every
 * query below goes through the generated Q types for the clusternode tables.
 */
public class ClusterNodeDAO extends QueryDSLDB {

    /**
     * Create the DAO with a connection pool whose minimum and maximum size are the same.
     */
    public ClusterNodeDAO(final int connectionPoolSize, Metrics metrics) {
        // Passes the one size as both bounds, so a size of 4 gives a pool fixed at 4 connections.
        this(connectionPoolSize, connectionPoolSize, metrics);
    }

    public ClusterNodeDAO(final int connectionPoolMinimumSize, final int connectionPoolMaximumSize, Metrics metrics) {

        super(connectionPoolMinimumSize, connectionPoolMaximumSize, metrics);

        // Selects the app schema on the base class before any method here can issue a query.
        setSchema(SCHEMA_APP);
    }

    /**
     * Returns only nodes that have at least one address row, because the address table is
     * inner-joined; a node stored with an empty control port list is found by get but not by list.
     * The hardware table is left-joined, so its columns are null for nodes without a hardware row.
     * SQL failures surface as SQLException through the checked transaction helper.
     */
    public Set<ServerInfo> list() throws SQLException {

        QClusternode qclusternode = QClusternode.clusternode;
        QClusternodeAddress qclusternodeAddress = QClusternodeAddress.clusternodeAddress;
        QClusternodeHardware qclusternodeHardware = QClusternodeHardware.clusternodeHardware;

        return doReadOnlyTransactionChecked(connection -> {
            // One row per node address, so a node may appear in several rows
            List<Map<Path<?>, Object>> results = (List) connection
                    .select(
                            Projections.map(
                                    qclusternode.dbAddress,
                                    qclusternode.hostId,
                                    qclusternode.friendlyName,
                                    qclusternode.licensed,
                                    qclusternode.version,
                                    qclusternode.incompatibleVersion,
                                    qclusternode.fipsSupported,
                                    qclusternode.aes256Supported,
                                    qclusternode.nodeRoles,

                                    qclusternodeAddress.nodeAddress,
                                    qclusternodeAddress.nodeId,
                                    qclusternodeAddress.nodePort,
                                    qclusternodeAddress.nodePortType,
                                    qclusternodeAddress.nodeProtocol,
                                    qclusternodeAddress.externalAddress,

                                    qclusternodeHardware.osVendor,
                                    qclusternodeHardware.osFamily,
                                    qclusternodeHardware.osVersion,
                                    qclusternodeHardware.jreArchitecture,
                                    qclusternodeHardware.jreVendor,
                                    qclusternodeHardware.jreVersion,
                                    qclusternodeHardware.memory,
                                    qclusternodeHardware.processorName,
                                    qclusternodeHardware.processorIdentifier,
                                    qclusternodeHardware.processorPhysicalCount,
                                    qclusternodeHardware.processorLogicalCount
                            )
                    )
                    .from(qclusternode)
                    .innerJoin(qclusternodeAddress).on(qclusternode.nodeId.eq(qclusternodeAddress.nodeId))
                    .leftJoin(qclusternodeHardware).on(qclusternodeHardware.nodeId.eq(qclusternode.nodeId))
                    .fetch();

            // Groups the joined rows by node id: the first row seen for a node builds its
            // ServerInfo, and every row, including that first one, adds one control port.
            Map<UUID, ServerInfo> infoMap = new HashMap<>();

            for (Map<Path<?>, Object> row : results) {
                // Looks up by the address table's nodeId, which equals the node's own id because
                // of the join condition.
                ServerInfo serverInfo = infoMap.get(row.get(qclusternodeAddress.nodeId));
                if (serverInfo == null) {
                    UUID nodeId = (UUID)row.get(qclusternodeAddress.nodeId);
                    // The node columns repeat on every row for the same node, so they are read
                    // only from the first row.
                    serverInfo = new ServerInfo(
                            nodeId,
                            (String)row.get(qclusternode.dbAddress),
                            (String)row.get(qclusternode.hostId),
                            (String)row.get(qclusternode.friendlyName),
                            (Boolean)row.get(qclusternode.licensed),
                            (String)row.get(qclusternode.version),
                            (Boolean)row.get(qclusternode.incompatibleVersion),
                            (Boolean)row.get(qclusternode.fipsSupported),
                            (Boolean)row.get(qclusternode.aes256Supported),
                            (String)row.get(qclusternode.nodeRoles));
                    infoMap.put(nodeId, serverInfo);

                    // getTags runs its own read-only transaction once per distinct node, not once
                    // per row: 3 nodes with 2 addresses each give 6 rows but only 3 tag queries.
                    Set<String> tags = getTags(nodeId);
                    serverInfo.setTags(tags);

                    // Hardware info only when the left join found a hardware row
                    if ((row.get(qclusternodeHardware.memory) != null) &&
                        (row.get(qclusternodeHardware.processorPhysicalCount) != null) &&
                                (row.get(qclusternodeHardware.processorLogicalCount) != null)) {

                        AnonymousHardwareInfo hardwareInfo = new AnonymousHardwareInfo();
                        hardwareInfo.setOsVendor((String)row.get(qclusternodeHardware.osVendor));
                        hardwareInfo.setOsFamily((String)row.get(qclusternodeHardware.osFamily));
                        hardwareInfo.setOsVersion((String)row.get(qclusternodeHardware.osVersion));
                        hardwareInfo.setJreArchitecture((String)row.get(qclusternodeHardware.jreArchitecture));
                        hardwareInfo.setJreVendor((String)row.get(qclusternodeHardware.jreVendor));
                        hardwareInfo.setJreVersion((String)row.get(qclusternodeHardware.jreVersion));
                        hardwareInfo.setMemory((Long) row.get(qclusternodeHardware.memory));
                        hardwareInfo.setProcessorName((String)row.get(qclusternodeHardware.processorName));
                        hardwareInfo.setProcessorIdentifier((String)row.get(qclusternodeHardware.processorIdentifier));
                        hardwareInfo.setProcessorPhysicalCount((Integer) row.get(qclusternodeHardware.processorPhysicalCount));
                        hardwareInfo.setProcessorLogicalCount((Integer) row.get(qclusternodeHardware.processorLogicalCount));

                        serverInfo.setHardwareInfo(hardwareInfo);
                    }
                }

                // addAddress stores port type and protocol as their toString text; fromString
                // decodes that text back here.
                PortPurpose purpose = PortPurpose.fromString((String)row.get(qclusternodeAddress.nodePortType));
                Protocol protocol = Protocol.fromString((String)row.get(qclusternodeAddress.nodeProtocol));
                Boolean external = (Boolean) row.get(qclusternodeAddress.externalAddress);
                // The (int) cast unboxes the port column. Each endpoint receives the node's tags,
                // which is why the tags are loaded above before the first port is added.
                serverInfo.addControlPort(new TviEndpoint((String)row.get(qclusternodeAddress.nodeAddress),
                        (int)row.get(qclusternodeAddress.nodePort),
                        purpose, protocol, external, serverInfo.getTags()));
            }

            // The map is keyed by node id, so it holds one ServerInfo per node however many
            // address rows that node had.
            return new HashSet<>(infoMap.values());
        });
    }

    /**
     * Removes the node's rows from the node, address, tag and hardware tables in that order. Each
     * deletion runs in its own transaction, so the four commit separately. An id that has no rows
     * simply deletes nothing.
     */
    public void delete(UUID nodeId) {
        deleteNode(nodeId);
        deleteAddress(nodeId);
        deleteTags(nodeId);
        deleteHardware(nodeId);
    }

    /**
     * The three helpers below follow the same pattern: one unchecked transaction that deletes
     * every row matching the node id in a single table.
     */
    private void deleteNode(UUID uuid) {
        doTransactionUncheckedVoid(connection -> {
            QClusternode qclusternode = QClusternode.clusternode;

            connection
                    .delete(qclusternode)
                    .where(qclusternode.nodeId.eq(uuid))
                    .execute();
        });
    }

    private void deleteAddress(UUID nodeId) {
        doTransactionUncheckedVoid(connection -> {
            QClusternodeAddress qclusternodeAddress = QClusternodeAddress.clusternodeAddress;

            connection
                    .delete(qclusternodeAddress)
                    .where(qclusternodeAddress.nodeId.eq(nodeId))
                    .execute();
        });
    }

    private void deleteTags(UUID nodeId) {
        doTransactionUncheckedVoid(connection -> {
            QClusternodeTags qclusternodeTags = QClusternodeTags.clusternodeTags;

            connection
                    .delete(qclusternodeTags)
                    .where(qclusternodeTags.nodeId.eq(nodeId))
                    .execute();
        });
    }

    private void deleteHardware(UUID nodeId) {
        doTransactionUncheckedVoid(connection -> {
            QClusternodeHardware qclusternodeHardware = QClusternodeHardware.clusternodeHardware;

            connection
                    .delete(qclusternodeHardware)
                    .where(qclusternodeHardware.nodeId.eq(nodeId))
                    .execute();
        });
    }

    /**
     * Inserts into the node, address, tag and hardware tables in that order, each in a separate
     * transaction. It only inserts and never looks for existing rows, so replacing a stored node
     * goes through update, which deletes first.
     */
    public void add(ServerInfo info) {
        addNode(info);
        addAddress(info);
        setTags(info);
        addHardware(info);
    }

    private void addNode(ServerInfo info) {
        doTransactionUncheckedVoid(connection -> {
            QClusternode qclusternode = QClusternode.clusternode;

            // With a null info, no node row is written.
            if (info != null) {
                // dbAddress is filled from getInternalIp. list and getNode read it back as the
                // second ServerInfo constructor argument.
                connection
                        .insert(qclusternode)
                        .columns(
                                qclusternode.nodeId,
                                qclusternode.dbAddress,
                                qclusternode.hostId,
                                qclusternode.licensed,
                                qclusternode.friendlyName,
                                qclusternode.version,
                                qclusternode.incompatibleVersion,
                                qclusternode.fipsSupported,
                                qclusternode.aes256Supported,
                                qclusternode.nodeRoles
                        )
                        .values(
                                info.uuid,
                                info.getInternalIp(),
                                info.getHostId(),
                                info.isLicensed(),
                                info.getFriendlyName(),
                                info.getVersion(),
                                info.isIncompatibleVersion(),
                                info.isFipsSupported(),
                                info.getAes256Supported(),
                                info.getNodeRoles()
                        )
                        .execute();
            }
        });
    }

    private void addAddress(ServerInfo info) {
        doTransactionUncheckedVoid(connection -> {
            QClusternodeAddress qclusternodeAddress = QClusternodeAddress.clusternodeAddress;

            // Writes one address row per control port. An empty list writes none, and the node
            // then drops out of list's inner join.
            if (info.getControlPorts().size() > 0) {
                for (TviEndpoint ep : info.getControlPorts()) {
                    // Port type and protocol are written as their toString text so that
                    // PortPurpose.fromString and Protocol.fromString can decode them on read.
                    connection
                            .insert(qclusternodeAddress)
                            .columns(
                                    qclusternodeAddress.nodeAddress,
                                    qclusternodeAddress.nodeId,
                                    qclusternodeAddress.nodePort,
                                    qclusternodeAddress.nodePortType,
                                    qclusternodeAddress.nodeProtocol,
                                    qclusternodeAddress.externalAddress
                            )
                            .values(
                                    ep.getAddress(),
                                    info.uuid,
                                    ep.getPortObject().getPort(),
                                    ep.getPortObject().getType().toString(),
                                    ep.getPortObject().getProtocol().toString(),
                                    ep.isExternalAddress()
                            )
                            .execute();
                }
            }
        });
    }

    /**
     * Public so that tags can be rewritten on their own. It clears the node's stored tags and then
     * inserts each tag from info.getTags(), both inside one transaction, so the stored tags end up
     * exactly those in info; an empty tag collection just clears them. Unlike the other writers
     * here, it uses doTransactionVoid rather than the unchecked variant.
     */
    public void setTags(ServerInfo info) {
        doTransactionVoid(connection -> {
            QClusternodeTags qclusternodeTags = QClusternodeTags.clusternodeTags;

            connection
                    .delete(qclusternodeTags)
                    .where(qclusternodeTags.nodeId.eq(info.uuid))
                    .execute();

            for (String tag : info.getTags()) {
                connection
                        .insert(qclusternodeTags)
                        .columns(
                                qclusternodeTags.nodeId,
                                qclusternodeTags.nodeTag
                        )
                        .values(
                                info.uuid,
                                tag
                        )
                        .execute();
            }
        });
    }

    private void addHardware(ServerInfo info) {
        doTransactionUncheckedVoid(connection -> {
            QClusternodeHardware qclusternodeHardware = QClusternodeHardware.clusternodeHardware;

            // Hardware info is entirely optional - the info may not be available
            if (info.getHardwareInfo() != null) {
                // Every hardware column comes from the one AnonymousHardwareInfo. When that object
                // is null nothing is written: get later sets the hardware info to null, and list
                // leaves it unset.
                connection
                        .insert(qclusternodeHardware)
                        .columns(
                                qclusternodeHardware.nodeId,
                                qclusternodeHardware.osVendor,
                                qclusternodeHardware.osFamily,
                                qclusternodeHardware.osVersion,
                                qclusternodeHardware.jreArchitecture,
                                qclusternodeHardware.jreVendor,
                                qclusternodeHardware.jreVersion,
                                qclusternodeHardware.memory,
                                qclusternodeHardware.processorName,
                                qclusternodeHardware.processorIdentifier,
                                qclusternodeHardware.processorPhysicalCount,
                                qclusternodeHardware.processorLogicalCount
                        )
                        .values(
                                info.uuid,
                                info.getHardwareInfo().getOsVendor(),
                                info.getHardwareInfo().getOsFamily(),
                                info.getHardwareInfo().getOsVersion(),
                                info.getHardwareInfo().getJreArchitecture(),
                                info.getHardwareInfo().getJreVendor(),
                                info.getHardwareInfo().getJreVersion(),
                                info.getHardwareInfo().getMemory(),
                                info.getHardwareInfo().getProcessorName(),
                                info.getHardwareInfo().getProcessorIdentifier(),
                                info.getHardwareInfo().getProcessorPhysicalCount(),
                                info.getHardwareInfo().getProcessorLogicalCount()
                             )
                    .execute();
            }
        });
    }

    /**
     * Builds the node from getNode, then fills in tags, control ports and hardware with three more
     * read-only transactions. When no node row exists it returns empty and makes no further
     * queries. Unlike list, it still returns a node that has no address rows, with an empty port
     * list.
     */
    public Optional<ServerInfo> get(UUID uuid) {
        Optional<ServerInfo> response = getNode(uuid);
        response.ifPresent(info -> {
            info.setTags(getTags(uuid));
            info.setControlPorts(getAddresses(uuid));
            info.setHardwareInfo(getHardware(uuid));
        });

        return response;
    }

    private Optional<ServerInfo> getNode(UUID nodeId) {
        return
                Optional.ofNullable(
                        doReadOnlyTransaction(connection -> {
                            QClusternode qclusternode = QClusternode.clusternode;
                            // Projections.constructor passes these ten columns by position to a
                            // ServerInfo constructor, so their order must match its parameters.
                            // fetchOne returns null when no row matches, and Optional.ofNullable
                            // turns that into empty; QueryDSL's fetchOne throws
                            // NonUniqueResultException if several rows share the id.
                            return connection
                                    .select(
                                            Projections.constructor(
                                                    ServerInfo.class,
                                                    qclusternode.nodeId,
                                                    qclusternode.dbAddress,
                                                    qclusternode.hostId,
                                                    qclusternode.friendlyName,
                                                    qclusternode.licensed,
                                                    qclusternode.version,
                                                    qclusternode.incompatibleVersion,
                                                    qclusternode.fipsSupported,
                                                    qclusternode.aes256Supported,
                                                    qclusternode.nodeRoles
                                            )
                                    )
                                    .from(qclusternode)
                                    .where(qclusternode.nodeId.eq(nodeId))
                                    .fetchOne();
                        })
                );
    }

    private AnonymousHardwareInfo getHardware(UUID nodeId) {
        AnonymousHardwareInfo hardwareInfo;

        // Yields null when the node has no hardware row; get then stores that null on the
        // ServerInfo.
        hardwareInfo = doReadOnlyTransaction(connection -> {
            QClusternodeHardware qclusternodeHardware = QClusternodeHardware.clusternodeHardware;

            // Get the first (only) object
            Map<Path<?>, Object> row =
                    (Map) connection
                        .select(Projections.map(
                                qclusternodeHardware.nodeId,
                                qclusternodeHardware.osVendor,
                                qclusternodeHardware.osFamily,
                                qclusternodeHardware.osVersion,
                                qclusternodeHardware.jreArchitecture,
                                qclusternodeHardware.jreVendor,
                                qclusternodeHardware.jreVersion,
                                qclusternodeHardware.memory,
                                qclusternodeHardware.processorName,
                                qclusternodeHardware.processorIdentifier,
                                qclusternodeHardware.processorPhysicalCount,
                                qclusternodeHardware.processorLogicalCount
                            ))
                        .from(qclusternodeHardware)
                        .where(qclusternodeHardware.nodeId.eq(nodeId))
                        .fetchOne();

            // Hardware info is optional, so the node may have no row
            if (row == null) {
                return null;
            }

            // Unlike list, this path does not check memory or the processor counts for null: any
            // existing row becomes an object, even when those columns are null.
            AnonymousHardwareInfo hardwareInfo1 = new AnonymousHardwareInfo();
            hardwareInfo1.setOsVendor((String)row.get(qclusternodeHardware.osVendor));
            hardwareInfo1.setOsFamily((String)row.get(qclusternodeHardware.osFamily));
            hardwareInfo1.setOsVersion((String)row.get(qclusternodeHardware.osVersion));
            hardwareInfo1.setJreArchitecture((String)row.get(qclusternodeHardware.jreArchitecture));
            hardwareInfo1.setJreVendor((String)row.get(qclusternodeHardware.jreVendor));
            hardwareInfo1.setJreVersion((String)row.get(qclusternodeHardware.jreVersion));
            hardwareInfo1.setMemory((Long)row.get(qclusternodeHardware.memory));
            hardwareInfo1.setProcessorName((String)row.get(qclusternodeHardware.processorName));
            hardwareInfo1.setProcessorIdentifier((String)row.get(qclusternodeHardware.processorIdentifier));
            hardwareInfo1.setProcessorPhysicalCount((Integer) row.get(qclusternodeHardware.processorPhysicalCount));
            hardwareInfo1.setProcessorLogicalCount((Integer) row.get(qclusternodeHardware.processorLogicalCount));
            return hardwareInfo1;

        });

        return hardwareInfo;
    }

    private List<TviEndpoint> getAddresses(UUID nodeId) {
        List<TviEndpoint> response;

        response = doReadOnlyTransaction(connection -> {
            QClusternodeAddress qclusternodeAddress = QClusternodeAddress.clusternodeAddress;

            // Reads every address row for the node, decoding port type and protocol from text the
            // same way list does.
            List<Map<Path<?>, Object>> results =
                    (List) connection
                            .select(Projections.map(
                                    qclusternodeAddress.nodeAddress,
                                    qclusternodeAddress.nodeId,
                                    qclusternodeAddress.nodePort,
                                    qclusternodeAddress.nodePortType,
                                    qclusternodeAddress.nodeProtocol,
                                    qclusternodeAddress.externalAddress
                            ))
                            .from(qclusternodeAddress)
                            .where(qclusternodeAddress.nodeId.eq(nodeId))
                            .fetch();

            List<TviEndpoint> endpoints = new ArrayList<>();
            for (Map<Path<?>, Object> row : results) {
                PortPurpose purpose = PortPurpose.fromString((String)row.get(qclusternodeAddress.nodePortType));
                Protocol protocol = Protocol.fromString((String)row.get(qclusternodeAddress.nodeProtocol));
                Boolean external = (Boolean) row.get(qclusternodeAddress.externalAddress);
                // getTags is called again for every address row, so a node with 3 addresses costs
                // 3 extra tag queries inside this transaction, and each endpoint gets its own
                // newly built tag set.
                endpoints.add(new TviEndpoint(
                        (String) row.get(qclusternodeAddress.nodeAddress),
                        (int) row.get(qclusternodeAddress.nodePort),
                        purpose,
                        protocol,
                        external,
                        getTags(nodeId)
                ));
            }

            return endpoints;
        });

        // Falls back to an empty list if the transaction helper yields null.
        return (response != null) ? response : Collections.emptyList();
    }

    /**
     * Public, and also called by list and getAddresses while their own transactions are still
     * open.
     */
    public Set<String> getTags(UUID nodeId) {
        Set<String> response;

        QClusternodeTags qclusternodeTags = QClusternodeTags.clusternodeTags;

        response = doReadOnlyTransaction(connection -> {
            Set<String> tags = new HashSet<>();

            // A null id skips the query and yields an empty set.
            if (nodeId != null) {
                List<Map<Path<?>, Object>> results =
                        (List) connection
                                .select(Projections.map(qclusternodeTags.nodeTag))
                                .from(qclusternodeTags)
                                .where(qclusternodeTags.nodeId.eq(nodeId))
                                .fetch();
                for (Map<Path<?>, Object> row : results) {
                    // Each tag is taken with toString, and repeated values collapse into one entry
                    // in the HashSet.
                    tags.add(row.get(qclusternodeTags.nodeTag).toString());
                }
            }

            return tags;
        });

        // Falls back to an empty set if the transaction helper yields null.
        return (response != null) ? response : Collections.emptySet();
    }

    public void update(ServerInfo info) {
        // Remove and recreate the record rather than diffing it against the stored one
        delete(info.uuid);
        // add writes only what info holds, so any tag, address or hardware row that info lacks is
        // gone afterwards. The delete commits before the add starts.
        add(info);
    }
}
