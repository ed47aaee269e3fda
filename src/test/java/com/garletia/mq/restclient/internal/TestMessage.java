/*
 * A fixed message for tests: it returns the id and text body it was built with, reports delivery
 * count 0, and returns null for lock id, properties and headers.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.api.AnypointMqMessage;

import java.util.Map;

public class TestMessage implements AnypointMqMessage {

  private String id;
  private String body;
  
  public TestMessage(String id, String body) {
    this.id = id;
    this.body = body;
  }
  
  @Override
  public String getId() {
    return id;
  }
  
  @Override
  public String getLockId() {
    return null;
  }

  @Override
  public byte[] getBody() {
    // The no-argument getBytes encodes with the platform default charset.
    return body.getBytes();
  }

  @Override
  public String getBodyAsString() {
    return body;
  }

  @Override
  public int getDeliveryCount() {
    return 0;
  }

  @Override
  public Map<String, String> getProperties() {
    return null;
  }

  @Override
  public Map<String, String> getHeaders() {
    return null;
  }

}
