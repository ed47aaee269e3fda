/*
 * Pairs a message with its own long lock interval, which DefaultDestination.modifyLockInterval
 * turns into one NewTtl per entry.
 */
package com.garletia.mq.restclient.api;

public class LockedMessage {

    private AnypointMQMessage message;
    private long lockInterval;

    public LockedMessage(AnypointMQMessage message, long lockInterval) {
        this.message = message;
        this.lockInterval = lockInterval;
    }

    public AnypointMQMessage getMessage() {
        return message;
    }

    public long getLockInterval() {
        return lockInterval;
    }
}
