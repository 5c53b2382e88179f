/*
 * Sends cluster messages through PgManagementDao and can wait for them to be handled. send stamps
 * each message with a random UUID and the current time, writes it for the recipient id, and
 * returns that id. The sync variants then poll messageHandled for that id every 250 ms. The leader
 * variants look up the leader's id in the flock config, then delegate to the matching send method.
 */
package com.fennoza.postgres.service.impl;

import com.fennoza.postgres.bean.message.AbstractPgMessage;
import com.fennoza.postgres.dao.PgManagementDao;
import com.fennoza.postgres.error.cluster.PGFlockTimeoutException;
import com.fennoza.postgres.error.cluster.PgFlockConfigException;
import com.fennoza.postgres.service.PgMessagingService;

import java.util.UUID;

public class SimplePgMessagingService implements PgMessagingService {
    
    private static final long MESSAGE_HANDLED_POLL_TIME = 250L;
    
    private PgManagementDao flockDao;
    
    public SimplePgMessagingService(PgManagementDao flockDao) {
        this.flockDao = flockDao;
    }
    
    @Override
    public String send(AbstractPgMessage message, String to) throws PgFlockConfigException {
        // The id is set here, so any id already on the message is replaced, and the caller gets
        // the new id back.
        message.setId(UUID.randomUUID().toString());
        message.setTimestamp(System.currentTimeMillis());
        flockDao.writeMessage(message, to);
        return message.getId();
    }
    
    @Override
    public String sendSync(AbstractPgMessage message, String to) throws PgFlockConfigException {
        String id = send(message, to);
        // There is no deadline here: if the id is never marked handled, this call blocks forever.
        while(!flockDao.messageHandled(id)) {
            sleepFor(MESSAGE_HANDLED_POLL_TIME);
        }
        return id;
    }
    
    @Override
    public String sendSync(AbstractPgMessage message, String to, long timeout) throws PgFlockConfigException, PGFlockTimeoutException {
        // The deadline is taken before the send, so time spent writing counts against the timeout.
        // With timeout 600 the checks run at about 0, 250, 500 and 750 ms, and the throw comes at
        // 750, up to one poll interval late. Even with timeout 0, messageHandled is still checked
        // once.
        long timeoutTime = System.currentTimeMillis() + timeout;
        String id = send(message, to);
        while(!flockDao.messageHandled(id)) {
            if (System.currentTimeMillis() >= timeoutTime) {
                throw new PGFlockTimeoutException("Message was not handled within " + timeout + "millis");
            }
            sleepFor(MESSAGE_HANDLED_POLL_TIME);
        }
        return id;
    }
    
    @Override
    public String sendToLeader(AbstractPgMessage message) throws PgFlockConfigException {
        String leaderId = flockDao.getFlockConfig().getLeader().getId();
        return send(message, leaderId);
    }
    
    @Override
    public String sendToLeaderSync(AbstractPgMessage message) throws PgFlockConfigException {
        String leaderId = flockDao.getFlockConfig().getLeader().getId();
        return sendSync(message, leaderId);
    }
    
    @Override
    public String sendToLeaderSync(AbstractPgMessage message, long timeout) throws PgFlockConfigException, PGFlockTimeoutException {
        String leaderId = flockDao.getFlockConfig().getLeader().getId();
        return sendSync(message, leaderId, timeout);
    }
    
    private void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers higher up still see the interruption after
            // this exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for message to be handled", e);
        }
    }
    

}
