/*
 * Runs four upgrade stages in a fixed order while holding the object's lock. Progress sits in
 * volatile fields that other threads may read while convert runs. Each stage opens its target from
 * the stage's _url, _username and _password settings and applies its initialiser. If a source is
 * configured, it then copies the listed tables over one connection pair and commits once. The
 * first exception ends the run as FAILED, with stagesComplete counting the stages that finished.
 */
package com.fennoza.server;

import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.webservices.PostgresMigrator;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import org.apache.commons.lang3.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Brings the application, authentication, config and CAMS databases up to the role-based access
 * control schema after an upgrade, one database per stage so the wizard can show progress. Each
 * stage runs its changelog, then copies the rows of the source named by its rbac_converter_source_*
 * setting (an empty setting copies nothing) with PostgresMigrator's table lists.
 */
public class RBACConverter {
    public enum State {
        IDLE,
        RUNNING,
        COMPLETE,
        FAILED
    }

    private static final class Stage {
        final String db;
        final String source;
        final Consumer<Connection> update;
        final List<PostgresMigrator.TableDef> tables;

        Stage(String db, String source, Consumer<Connection> update, List<PostgresMigrator.TableDef> tables) {
            this.db = db;
            this.source = source;
            this.update = update;
            this.tables = tables;
        }
    }

    /**
     * List order is run order, and stagesComplete counts positions in this list; app_db and
     * basic_ac_db share one source setting.
     */
    private final List<Stage> stages = Arrays.asList(
            new Stage("app_db", "rbac_converter_source_url", ConfigureDatabase::initAppDB, PostgresMigrator.EV_DATA_TABLES),
            new Stage("basic_ac_db", "rbac_converter_source_url", ConfigureDatabase::initAuthDB, PostgresMigrator.AUTH_DB_TABLES),
            new Stage("configdb_database", "rbac_converter_source_configdb", ConfigureDatabase::initConfigDb, PostgresMigrator.CONFIG_DB_TABLES),
            new Stage("cams_database", "rbac_converter_source_camsdb", ConfigureDatabase::initCamsDb, PostgresMigrator.CAMS_TABLES));

    /**
     * Volatile so that the unsynchronized getters see progress from another thread while convert
     * is running.
     */
    private volatile State currentState = State.IDLE;
    private volatile int stagesComplete;

    /**
     * Runs every stage in order and stops at the first failure. With force, a conversion that
     * already completed is run again; otherwise it is not repeated.
     */
    public synchronized State convert(boolean force) {
        // An IDLE or FAILED state always restarts from the first stage, so stages that succeeded
        // before a failure run again.
        if (currentState == State.COMPLETE && !force) {
            return currentState;
        }
        currentState = State.RUNNING;
        stagesComplete = 0;
        for (Stage stage : stages) {
            String username = Configuration.getProperty(stage.db + "_username");
            // Closed at the end of each stage by try-with-resources, including when the stage
            // throws.
            try (Connection connection = DriverManager.getConnection(Configuration.getProperty(stage.db + "_url"),
                    username, Configuration.getProperty(stage.db + "_password"))) {
                stage.update.accept(connection);
                String source = Configuration.getProperty(stage.source);
                if (!StringUtils.isEmpty(source)) {
                    try (PostgresMigrator.ConnectionPair pair = new PostgresMigrator.ConnectionPair(
                            DriverManager.getConnection(source, username, ""), connection)) {
                        for (PostgresMigrator.TableDef def : stage.tables) {
                            PostgresMigrator.migrateTable(pair, def);
                        }
                        // Runs only after every table has copied, so an exception in any table
                        // skips the commit.
                        pair.commit();
                    }
                }
                // Counted only after the whole stage succeeds, so the count never includes the
                // stage that is still running.
                stagesComplete++;
            } catch (Exception e) {
                // stagesComplete + 1 is the 1-based position of the failing stage; a failure in
                // configdb_database after two stages logs stage 3 of 4.
                Slf4jLoggerManager.getSystemLogger().error("RBAC conversion failed at stage {} of {}", stagesComplete + 1, stages.size(), e);
                currentState = State.FAILED;
                return currentState;
            }
        }
        currentState = State.COMPLETE;
        return currentState;
    }

    public int getStages() {
        return stages.size();
    }

    public int getStagesComplete() {
        return stagesComplete;
    }

    public State getCurrentState() {
        return currentState;
    }
}
