/*
 * Key names for entries in a message's header map. The builder writes, and
 * DefaultAnypointMQMessage reads, these same strings.
 */
package com.garletia.mq.restclient.client.mq.domain;

public class AnypointMQHeaders {

  public static final String MAP_NAME = "headers";
  public static final String AMQ_LOCK_ID = "lockId";
  public static final String AMQ_DELIVERY_COUNT = "deliveryCount";
  public static final String AMQ_MESSAGE_ID = "messageId";
  public static final String AMQ_DELIVERY_DELAY = "deliveryDelay";
  public static final String AMQ_MESSAGE_GROUP_ID = "messageGroupId";
}
