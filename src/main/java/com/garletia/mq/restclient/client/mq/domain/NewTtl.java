/*
 * A Lock that also carries a new time-to-live value; no unit or range is checked here.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class NewTtl extends Lock{
  private final long ttl;

  public NewTtl(String messageId, String lockId, long newTimeToLive) {
    super(messageId, lockId);
    this.ttl = newTimeToLive;
  }

  public long getTtl() {
    return ttl;
  }
}
