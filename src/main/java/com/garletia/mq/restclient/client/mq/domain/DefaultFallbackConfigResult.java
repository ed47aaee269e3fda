/*
 * Immutable view of a destination's id, type, FIFO flag and fallback flag, plus an optional
 * fallback configuration. The three fallback getters delegate to that configuration and return
 * null when none was given. fifo and isFallback come from primitive arguments, so their getters
 * are never null.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class DefaultFallbackConfigResult implements FallbackConfigResult {
  private final String destinationId;
  private final String destinationType;
  private final Boolean isFallback;
  private final Boolean fifo;
  private FallbackConfigObject fallbackConfig;

  public DefaultFallbackConfigResult(String destinationId, String destinationType, boolean fifo, boolean isFallback, FallbackConfigObject fallbackConfig) {

    this.destinationId = destinationId;
    this.destinationType = destinationType;
    this.fifo = fifo;
    this.isFallback = isFallback;
    if (fallbackConfig != null) {
      this.fallbackConfig = fallbackConfig;
    }
  }

  public String getDestinationId(){
    return  destinationId;
  }

  public String getDestinationType(){
    return  destinationType;
  }

  public Boolean getFifo(){
    return  fifo;
  }

  public Boolean getIsFallback(){
    return  isFallback;
  }

  /**
   * null here means no configuration object was supplied, which is distinct from a configuration
   * whose enabled flag is false.
   */
  public Boolean getIsFallbackEnabled() {
    return fallbackConfig == null ? null : fallbackConfig.getFallbackEnabled();
  }

  public String getLinkedQueueName() {
    return fallbackConfig == null ? null : fallbackConfig.getLinkedQueueName();
  }

  public String getLinkedQueueRegion() {
    return fallbackConfig == null ? null : fallbackConfig.getLinkedQueueRegion();
  }
}
