/*
 * Mutable pair of a flag for whether to use the fallback destination and a destination name.
 * Nothing here validates the name, so it may be null or blank even when the flag is true.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class AckNackFallbackConfiguration {
  private boolean useFallbackDestination;
  private String destination;

  public AckNackFallbackConfiguration(boolean useFallbackDestination, String destination) {
    this.useFallbackDestination = useFallbackDestination;
    this.destination = destination;
  }

  public boolean getUseFallbackDestination() {
    return useFallbackDestination;
  }

  public void setUseFallbackDestination(boolean useFallbackDestination) {
    this.useFallbackDestination = useFallbackDestination;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }
}
