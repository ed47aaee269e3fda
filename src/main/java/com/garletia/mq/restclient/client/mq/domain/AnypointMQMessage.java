package com.garletia.mq.restclient.client.mq.domain;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

/**
 * Interface to describe messages delivered by Anypoint MQ
 */
public interface AnypointMQMessage {

  /**
   * Default charset to convert bytes to strings
   */
  Charset DEFAULT_BODY_CHARSET = StandardCharsets.UTF_8;

  /**
   * A flag recording whether the message went to the fallback destination. Callers set it
   * explicitly through setPublishedToFallback.
   */
  boolean getPublishedToFallback();

  /**
   * Implementations keep this flag apart from the header and property maps. Changing it does not
   * alter either map.
   */
  void setPublishedToFallback(boolean value);

  /**
   * Returns message body as input stream. No encoding is assumed.
   * @return message body
   */
  InputStream getBody();

  /**
   * Set message body input stream data. Useful after manipulating the message body.
   */
  void setBody(InputStream stream);

  /**
   * Returns message body as string. Utility method to avoid working with <code>java.io.InputStream</code>. Assumes
   * UTF-8 encoding.
   * @return body as a string, assumes UTF-8 encoding
   */
  String getBodyAsString();

  /**
   * Retrieve the map of headers for the message. Headers values are Strings and Numbers.
   * @return headers for the message
   */
  Map<String, Object> getHeaders();

  /**
   * Retrieve the map of user properties for the message. Properties values are Strings and Numbers.
   * @return user properties for the message
   */
  Map<String, Object> getProperties();

  /**
   * Retrieve the id of this message
   * @return id of the message
   */
  String getMessageId();

  /**
   * Returns the lock id used to acknowledge the message.
   * @return lock id for the message
   */
  String getLockId();

  /**
   * Retrieves the content type for the message.
   * @return content type
   */
  String getContentType();

  /**
   * Retrieve the number of times this message has been retrieved.
   */
  int getDeliveryCount();

  /**
   * Retrieve the delivery delay of this message, if set.
   */
  Optional<Integer> getDeliveryDelay();

  /**
   * Retrieves the group id for the message.
   * @return the message's group id.
   */
  Optional<String> getMessageGroupId();

}
