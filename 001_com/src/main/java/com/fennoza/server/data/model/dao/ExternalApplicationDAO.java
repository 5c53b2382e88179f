/*
 * Reads and writes the external applications table, mapping rows to ExternalApplication through a
 * constructor projection in column order type, client id, name, description, client secret,
 * creator and creation time. Each method runs its query through a QueryDSLDB transaction helper
 * and catches QueryException. It logs the failure and reports it to callers as
 * ExternalApplicationException("server_error"). The one exception is the duplicate-name check in
 * addNewApp, whose domain error is unwrapped and passed on unchanged. Lombok's @SneakyThrows lets
 * other checked exceptions leave these methods without being declared.
 */
package com.fennoza.server.data.model.dao;

import com.fennoza.server.data.model.generated.app.QExternalApplications;
import com.fennoza.server.data.querydsl.QueryDSLDB;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.webservices.rest.model.ExternalApplication;
import com.fennoza.server.webservices.rest.service.ExternalApplicationException;
import com.fennoza.utils.database.DBDialect;
import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.querydsl.core.QueryException;
import com.querydsl.core.types.Projections;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * Database access for the external applications table.
 */
public class ExternalApplicationDAO extends QueryDSLDB {

    /**
     * Two-pool form; the other constructors hand a single pool or pool capacities straight to
     * QueryDSLDB.
     */
    public ExternalApplicationDAO(DatabaseConnectionPool dataSource, DatabaseConnectionPool readOnlyDataSource, DBDialect dialect, Metrics metrics) {
        super(dataSource, readOnlyDataSource, dialect, metrics);
    }

    public ExternalApplicationDAO(DatabaseConnectionPool dataSource, DBDialect dialect, Metrics metrics) {
        super(dataSource, dialect, metrics);
    }

    public ExternalApplicationDAO(int dataSourceCapacity, Metrics metrics) {
        super(dataSourceCapacity, metrics);
    }

    public ExternalApplicationDAO(int dataSourceCapacity, int readOnlyDataSourceCapacity, Metrics metrics) {
        super(dataSourceCapacity, readOnlyDataSourceCapacity, metrics);
    }

    /**
     * Adds a new application.
     *
     * @param application - the application to add
     */
    @SneakyThrows
    public void addNewApp(ExternalApplication application) throws ExternalApplicationException {
        QExternalApplications app = QExternalApplications.externalApplications;
        try {
            // The name check and insert run in one transaction. The catch below expects an
            // exception thrown inside this lambda to arrive as the cause of a QueryException. It
            // unwraps that cause, so callers see "name_in_use" rather than "server_error".
            doTransactionUncheckedVoid(factory -> {
                // Check if the name is taken
                if (factory
                        .select(app.name)
                        .from(app)
                        .where(app.name.eq(application.getName()))
                        .fetchOne() != null) {

                    // The match is exact equality on name. If several rows already share the name,
                    // fetchOne throws NonUniqueResultException, a QueryException subtype, which
                    // ends up as "server_error".
                    throw new ExternalApplicationException("name_in_use");
                }

                // The type is stored as its enum constant name, and createdOn is taken as epoch
                // milliseconds and wrapped in a Timestamp.
                factory
                    .insert(app)
                    .set(app.type, application.getType().name())
                    .set(app.clientId, application.getClientId())
                    .set(app.name, application.getName())
                    .set(app.description, application.getDescription())
                    .set(app.clientSecret, application.getClientSecret())
                    .set(app.createdBy, application.getCreatedBy())
                    .set(app.createdOn, new Timestamp(application.getCreatedOn()))
                    .execute();
            });
        } catch (QueryException ex) {
            // Any other cause, including a constraint violation on insert, is logged with its
            // stack and replaced by a generic "server_error".
            if (ex.getCause() instanceof ExternalApplicationException) {
                throw (ExternalApplicationException)ex.getCause();
            } else {
                Slf4jLoggerManager.getSystemLogger().warn("Failed to add application to external application table.", ex);
                throw new ExternalApplicationException("server_error");
            }
        }
    }

    /**
     * Gets an application using a client id.
     *
     * @param clientId - client id
     * @return the application the client id relates to
     */
    @SneakyThrows
    public ExternalApplication get(UUID clientId) throws ExternalApplicationException {
        QExternalApplications app = QExternalApplications.externalApplications;
        try {
            // The projection's argument order must match an ExternalApplication constructor.
            // fetchOne yields null when no row has this client id.
            return doTransactionUnchecked(factory -> factory.select(
                    Projections.constructor(ExternalApplication.class,
                            app.type,
                            app.clientId,
                            app.name,
                            app.description,
                            app.clientSecret,
                            app.createdBy,
                            app.createdOn
                    ))
                    .from(app)
                    .where(app.clientId.eq(clientId))
                    .fetchOne()
            );
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load application from external application table.", ex);
            throw new ExternalApplicationException("server_error");
        }
    }

    /**
     * Returns a list of applications from the external applications table.
     *
     * @return a list of all the current applications
     */
    @SneakyThrows
    public List<ExternalApplication> list() throws ExternalApplicationException {
        QExternalApplications app = QExternalApplications.externalApplications;

        try {
            // No filter is applied, so every row is returned, and an empty table gives an empty
            // list.
            return doTransactionUnchecked(factory -> factory.select(
                    Projections.constructor(ExternalApplication.class,
                            app.type,
                            app.clientId,
                            app.name,
                            app.description,
                            app.clientSecret,
                            app.createdBy,
                            app.createdOn
                    ))
                    .from(app)
                    .fetch()
            );
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load application from external application table.", ex);
            throw new ExternalApplicationException("server_error");
        }
    }

    /**
     * Removes an external application.
     *
     * @param application - the application to remove.
     */
    public void remove(ExternalApplication application) throws ExternalApplicationException {
        // Removal is by client id only, so other fields of the passed application are ignored.
        remove(application.getClientId());
    }

    /**
     * Removes an external application using a client id.
     *
     * @param clientId - the client to remove
     */
    @SneakyThrows
    public void remove(UUID clientId) throws ExternalApplicationException {
        QExternalApplications app = QExternalApplications.externalApplications;
        try {
            // Deletes every row with this client id. No match deletes nothing and raises no error,
            // and the affected-row count is discarded.
            doTransactionUnchecked(factory -> factory
                .delete(app)
                .where(app.clientId.eq(clientId))
                .execute()
            );
        } catch (QueryException ex) {
            Slf4jLoggerManager.getSystemLogger().warn("Failed to load application from external application table.", ex);
            throw new ExternalApplicationException("server_error");
        }
    }
}
