/*
 * Plain holder for a fallback's enabled flag and linked queue name and region.
 * DefaultFallbackConfigResult reads it field by field, and the boxed flag may be null.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class FallbackConfigObject {
  private Boolean enabled;
  private String linkedQueueName;
  private String linkedQueueRegion;

  public FallbackConfigObject(Boolean enabled, String linkedQueueName, String linkedQueueRegion) {
    this.enabled = enabled;
    this.linkedQueueName = linkedQueueName;
    this.linkedQueueRegion = linkedQueueRegion;
  }

  public Boolean getFallbackEnabled() {
    return enabled;
  }

  public String getLinkedQueueName() {
    return linkedQueueName;
  }

  public String getLinkedQueueRegion() {
    return linkedQueueRegion;
  }
}
