package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

/**
 * A MQ message and the TTL it is holding.
 */
public class LockedMessage {
    private AnypointMQMessage message;
    /**
     * The lock duration to request for the message; DefaultMessagePreserver fills it with the
     * message's TTL.
     */
    private long lockInterval;

    /**
     * Creates an instance.
     *
     * @param message      the message receiving the lock.
     * @param lockInterval the interval of the lock.
     */
    public LockedMessage(AnypointMQMessage message, long lockInterval) {
        this.message = message;
        this.lockInterval = lockInterval;
    }

    /**
     * @return the message.
     */
    public AnypointMQMessage getMessage() {
        return this.message;
    }

    /**
     * @return the lock interval.
     */
    public long getLockInterval() {
        return lockInterval;
    }
}
