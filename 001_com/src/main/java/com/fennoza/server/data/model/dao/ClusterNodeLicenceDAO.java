/*
 * Keeps a table of licence texts keyed by licence file reference. Callers can insert one entry,
 * clear the table, swap in a whole new set in a single transaction, or read everything back as a
 * map.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QClusternodeLicence;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Projections;
import com.querydsl.sql.dml.SQLInsertClause;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterNodeLicenceDAO extends QueryDSLDB {

    public ClusterNodeLicenceDAO(final int connectionPoolSize, Metrics metrics) {

        // Uses QueryDSLDB's single-size pool constructor, then selects the app schema.
        super(connectionPoolSize, metrics);

        setSchema(SCHEMA_APP);
    }

    public void storeLicense(String reference, String licence) {
        doTransactionUncheckedVoid(connection -> {
            QClusternodeLicence qclusternodeLicence = QClusternodeLicence.clusternodeLicence;

            connection
                    .insert(qclusternodeLicence)
                    .columns(
                            qclusternodeLicence.licenceFile,
                            qclusternodeLicence.licence
                    )
                    .values(
                            reference,
                            licence
                    )
                    .addBatch()
                    .execute();
        });
    }

    public void deleteAll() {
        final QClusternodeLicence qclusternodeLicence = QClusternodeLicence.clusternodeLicence;
        // Deletes every row, since the delete has no where clause.
        doTransactionUncheckedVoid(connection -> connection.delete(qclusternodeLicence).execute());
    }

    /**
     * Clears the table and inserts every map entry inside one transaction, so the delete and the
     * inserts commit together. Each key becomes licenceFile and its value becomes the licence
     * text.
     */
    public void replace(Map<String, String> licences) {

        doTransactionUncheckedVoid(connection -> {
            final QClusternodeLicence qclusternodeLicence = QClusternodeLicence.clusternodeLicence;
            connection.delete(qclusternodeLicence).execute();
            final SQLInsertClause insert = connection.insert(qclusternodeLicence);
            // One insert clause is reused: set fills a row and addBatch queues it, so a map of two
            // entries queues two rows that a single execute sends.
            licences.keySet()
                    .forEach(key -> insert.set(qclusternodeLicence.licenceFile, key)
                            .set(qclusternodeLicence.licence, licences.get(key))
                            .addBatch());
            insert.execute();
        });
    }

    public Map<String, String> getAll() {

        // Runs in a normal transaction, not a read-only one. If two rows share a licenceFile, the
        // row read later overwrites the earlier one in the map.
        return doTransactionUnchecked(connection -> {
            QClusternodeLicence qclusternodeLicence = QClusternodeLicence.clusternodeLicence;

            // Get all licenses
            List<Map<Path<?>, Object>> results =
                    (List) connection
                            .select(Projections.map(
                                    qclusternodeLicence.licenceFile,
                                    qclusternodeLicence.licence
                            ))
                            .from(qclusternodeLicence)
                            .fetch();

            Map<String, String> licenses = new HashMap<>();
            for (Map<Path<?>, Object> row : results) {
                licenses.put(
                        row.get(qclusternodeLicence.licenceFile).toString(),
                        row.get(qclusternodeLicence.licence).toString());
            }

            return licenses;
        });
    }
}
