/*
 * Pairs a message with its own lock interval, so that a batch given to the LockedMessage overload
 * of modifyLockInterval can carry a different interval for each message.
 */
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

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
