package com.fennoza.server;

import com.fennoza.utils.database.DatabaseConnectionPool;
import com.fennoza.utils.logger.Slf4jLoggerManager;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Brings the application (pool 0) and authentication (pool 1) databases up to the role-based
 * access control schema after an upgrade, one changelog stage at a time, so the wizard can show
 * progress. The pools must be set up before convert is called.
 */
public class RBACConverter {
    public enum State {
        IDLE,
        RUNNING,
        COMPLETE,
        FAILED
    }

    private static final class Stage {
        final int pool;
        final Consumer<Connection> update;

        Stage(int pool, Consumer<Connection> update) {
            this.pool = pool;
            this.update = update;
        }
    }

    private final List<Stage> stages = Arrays.asList(
            new Stage(0, ConfigureDatabase::initAppDB),
            new Stage(1, ConfigureDatabase::initAuthDB));

    private volatile State currentState = State.IDLE;
    private volatile int stagesComplete;

    /**
     * Runs every stage in order and stops at the first failure. With force, a conversion that
     * already completed is run again; otherwise it is not repeated.
     */
    public synchronized State convert(boolean force) {
        if (currentState == State.COMPLETE && !force) {
            return currentState;
        }
        currentState = State.RUNNING;
        stagesComplete = 0;
        for (Stage stage : stages) {
            DatabaseConnectionPool pool = DatabaseConnectionPool.getPool(stage.pool);
            Connection connection = null;
            try {
                connection = pool.getConnection();
                stage.update.accept(connection);
                stagesComplete++;
            } catch (Exception e) {
                Slf4jLoggerManager.getSystemLogger().error("RBAC conversion failed at stage {} of {}", stagesComplete + 1, stages.size(), e);
                currentState = State.FAILED;
                return currentState;
            } finally {
                if (connection != null) {
                    pool.freeConnection(connection);
                }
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
