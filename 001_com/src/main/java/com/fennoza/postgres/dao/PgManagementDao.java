/*
 * Declares the operations on shared management storage: reading and writing the flock
 * configuration, per-member status records, messages addressed to members, explicit transactions,
 * and locking or disconnecting database accounts. Extending Closeable lets callers use
 * try-with-resources, while quietClose offers a close that declares no checked exception.
 */
package com.fennoza.postgres.dao;

import com.fennoza.postgres.bean.cluster.PgClusterConfig;
import com.fennoza.postgres.bean.cluster.PgClusterProcess;
import com.fennoza.postgres.bean.cluster.PgClusterStatus;
import com.fennoza.postgres.bean.flock.PgFlockConfig;
import com.fennoza.postgres.bean.message.AbstractPgMessage;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;

public interface PgManagementDao extends Closeable {

    PgFlockConfig getFlockConfig() throws PgFlockConfigException;

    void setFlockConfig(PgFlockConfig newConfig) throws PgFlockConfigException;

    void setStatus(PgClusterStatus newStatus) throws PgFlockConfigException;

    void deleteStatus(String memberName) throws PgFlockConfigException;

    List<PgClusterStatus> getAllMemberStatus() throws PgFlockConfigException;

    /**
     * Both Optional returns let an implementation report an absent result without returning null.
     */
    Optional<String> getReplicationMode(PgClusterConfig config);

    Optional<PgClusterProcess> getProcessDetails();

    void writeMessage(AbstractPgMessage message, String destinationMember) throws PgFlockConfigException;

    int getMessageCountFor(String memberName) throws PgFlockConfigException;

    List<AbstractPgMessage> getMessagesFor(String memberName) throws PgFlockConfigException;

    /**
     * Works by message id, like deleteMessage, whereas the reading and bulk delete methods key on
     * a member name.
     */
    boolean messageHandled(String messageId) throws PgFlockConfigException;

    void deleteMessage(String messageId) throws PgFlockConfigException;

    void deleteMessagesFor(String memberName, Class<? extends AbstractPgMessage> messageType) throws PgFlockConfigException;

    /**
     * startTransaction opens a unit of work that commit or rollback ends; rollback declares no
     * checked exception, so it can be called from a catch block after a failed commit.
     */
    void startTransaction() throws PgFlockConfigException;

    void commit() throws PgFlockConfigException;

    void rollback();

    void setAccountLocked(String accountName, boolean locked) throws PgFlockConfigException;

    void kickUser(String accountName) throws PgFlockConfigException;

    void quietClose();

}
