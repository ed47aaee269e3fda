/*
 * Pairs a message id with its lock id. The message constructor copies both values when it runs, so
 * later header changes on that message leave the lock unchanged.
 */
package com.garletia.mq.restclient.client.mq.domain;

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
