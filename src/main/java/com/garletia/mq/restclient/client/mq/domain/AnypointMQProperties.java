/*
 * Key names for the property map, such as the content type read by DefaultAnypointMQMessage.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class AnypointMQProperties {

  public static final String MAP_NAME = "properties";
  public static final String AMQ_MESSAGE_CONTENT_TYPE = "contentType";

}
