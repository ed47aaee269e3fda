/*
 * Mutable pair of a flag that says whether a fallback call should be made and a message text. Both
 * can be updated after construction.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class PublishMessageErrorResult {
  private boolean makeCallToFallback;
  private String msg;

  public PublishMessageErrorResult(boolean makeCallToFallback, String msg) {
    this.makeCallToFallback = makeCallToFallback;
    this.msg = msg;
  }

  public boolean getMakeCallToFallback() {
    return makeCallToFallback;
  }

  public void setMakeCallToFallback(boolean makeCallToFallback) {
    this.makeCallToFallback = makeCallToFallback;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }
}
