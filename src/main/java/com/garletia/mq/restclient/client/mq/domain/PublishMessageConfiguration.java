/*
 * Mutable pair of a fallback-destination flag and a retry count. No range is enforced, so zero or
 * negative counts are stored as given, and either value can be changed after construction.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class PublishMessageConfiguration {
  private boolean useFallbackDestination;
  private int retryCount;

  public PublishMessageConfiguration(boolean useFallbackDestination, int retryCount) {
    this.useFallbackDestination = useFallbackDestination;
    this.retryCount = retryCount;
  }

  public boolean getUseFallbackDestination() {
    return useFallbackDestination;
  }

  public void setUseFallbackDestination(boolean useFallbackDestination) {
    this.useFallbackDestination = useFallbackDestination;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }
}
