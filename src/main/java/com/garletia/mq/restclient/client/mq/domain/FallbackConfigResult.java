/*
 * Read-only view of a destination's fallback settings; the boxed Boolean getters allow null for
 * unknown values.
 */
package com.garletia.mq.restclient.client.mq.domain;

public interface FallbackConfigResult {

  String getDestinationId();
  String getDestinationType();
  Boolean getFifo();
  Boolean getIsFallback();
  Boolean getIsFallbackEnabled();
  String getLinkedQueueName();
  String getLinkedQueueRegion();
}
