/*
 * Mutable holder for a receive call's options: whether to use the fallback destination, whether to
 * short-poll, and a retry count. Values are stored as given with no checks, and each can be
 * changed through its setter.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class ReceiveMessageConfiguration {
  private boolean useFallbackDestination;
  private boolean shortPolling;
  private int retryCount;

  public ReceiveMessageConfiguration(boolean useFallbackDestination, boolean shortPolling, int retryCount) {
    this.useFallbackDestination = useFallbackDestination;
    this.shortPolling = shortPolling;
    this.retryCount = retryCount;
  }

  public boolean getUseFallbackDestination() {
    return useFallbackDestination;
  }

  public void setUseFallbackDestination(boolean useFallbackDestination) {
    this.useFallbackDestination = useFallbackDestination;
  }

  public boolean getShortPolling() {
    return shortPolling;
  }

  public void setShortPolling(boolean shortPolling) {
    this.shortPolling = shortPolling;
  }
 
  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }
}
