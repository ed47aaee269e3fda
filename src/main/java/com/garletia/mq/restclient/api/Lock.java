/*
 * Holds a message id and a lock id that never change after construction; the second constructor
 * reads both from a message, so a received message can be turned straight into a Lock.
 */
package com.garletia.mq.restclient.api;

public class Lock {

    private final String messageId;
    private final String lockId;

    public Lock(String messageId, String lockId) {
        this.messageId = messageId;
        this.lockId = lockId;
    }

    public Lock(AnypointMQMessage message) {
        this(message.getMessageId(), message.getLockId());
    }

    public String getMessageId() {
        return messageId;
    }

    public String getLockId() {
        return lockId;
    }
}
