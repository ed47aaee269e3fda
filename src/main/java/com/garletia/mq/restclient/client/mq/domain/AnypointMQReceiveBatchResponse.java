package com.garletia.mq.restclient.client.mq.domain;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * One message of a receive answer, as the broker sends it in JSON.
 */
public class AnypointMQReceiveBatchResponse {
  private Map<String, Object> headers;
  private Map<String, Object> properties;
  private String body;

  /**
   * A map missing from the JSON becomes an empty one; the body is read as DEFAULT_BODY_CHARSET.
   */
  public AnypointMQMessage convertToAnypointMQMessage() {
    return new DefaultAnypointMQMessage(body == null ? null : IOUtils.toInputStream(body, AnypointMQMessage.DEFAULT_BODY_CHARSET),
                                        headers == null ? new HashMap<>() : headers,
                                        properties == null ? new HashMap<>() : properties);
  }
}
