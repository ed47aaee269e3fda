/*
 * Mutable pair of a message id and its lock id. Ack puts the message id in the URL and the lock id
 * in the body; nack puts both in the URL.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

public class LockId {

    private String messageId;

    private String lockId;

    public LockId(String messageId, String lockId) {
        this.messageId = messageId;
        this.lockId = lockId;
    }

    public LockId(AnypointMQMessage courierRestMessage) {
        this(courierRestMessage.getMessageId(), courierRestMessage.getLockId());
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }
}
