/*
 * Messages go to a named recipient or to the current leader. The untimed Sync forms declare only
 * PgFlockConfigException, while the timed ones may also throw PGFlockTimeoutException, unchecked
 * like the rest, when the wait exceeds the given timeout.
 */
package com.fennoza.postgres.service;

import com.fennoza.postgres.bean.message.AbstractPgMessage;
import com.fennoza.postgres.error.cluster.PGFlockTimeoutException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;

/**
 * Sends messages to flock members. Each method returns the id given to the message; the Sync forms
 * wait until the recipient has handled it.
 */
public interface PgMessagingService {

    String send(AbstractPgMessage message, String to) throws PgFlockConfigException;

    String sendSync(AbstractPgMessage message, String to) throws PgFlockConfigException;

    String sendSync(AbstractPgMessage message, String to, long timeout) throws PgFlockConfigException, PGFlockTimeoutException;

    String sendToLeader(AbstractPgMessage message) throws PgFlockConfigException;

    String sendToLeaderSync(AbstractPgMessage message) throws PgFlockConfigException;

    String sendToLeaderSync(AbstractPgMessage message, long timeout) throws PgFlockConfigException, PGFlockTimeoutException;
}
