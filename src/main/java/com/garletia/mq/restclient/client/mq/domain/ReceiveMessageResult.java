/*
 * Mutable pair of a flag that says whether a call to the primary should be made and a retry count.
 * Both are stored without checks and can be changed through setters.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class ReceiveMessageResult {
  private boolean makeCallToPrimary;
  private int retryCount;

  public ReceiveMessageResult(boolean makeCallToPrimary, int retryCount) {
    this.makeCallToPrimary = makeCallToPrimary;
    this.retryCount = retryCount;
  }

  public boolean getMakeCallToPrimary() {
    return makeCallToPrimary;
  }

  public void setMakeCallToPrimary(boolean makeCallToPrimary) {
    this.makeCallToPrimary = makeCallToPrimary;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }
}
