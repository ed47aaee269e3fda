/*
 * Wraps a body stream with header and property maps and derives typed fields by reading fixed
 * keys, as named in AnypointMQHeaders and AnypointMQProperties. The constructor rejects null maps
 * but accepts a null body. The maps are kept and returned by reference. Edits through getHeaders
 * or getProperties, or through the builder that supplied them, change what the getters report. The
 * fallback flag is separate state that starts false and changes only through its setter.
 */
package com.garletia.mq.restclient.client.mq.domain;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class DefaultAnypointMQMessage implements AnypointMQMessage {

  private final static Logger LOGGER = LoggerFactory.getLogger(DefaultAnypointMQMessage.class);

  private InputStream body;
  private final Map<String, Object> headers;
  private final Map<String, Object> properties;
  private transient boolean publishedToFallback;

  public DefaultAnypointMQMessage(InputStream body,
                                  Map<String, Object> headers,
                                  Map<String, Object> properties) {
    Preconditions.checkArgument(headers != null, "Headers map cannot be null");
    Preconditions.checkArgument(properties != null, "Properties map cannot be null");
    this.body = body;
    this.headers = headers;
    this.properties = properties;
  }
  public boolean getPublishedToFallback() {
    return publishedToFallback;
  }

  public void setPublishedToFallback(boolean value) {
    publishedToFallback = value;
  }

  @Override
  public String getMessageId() {
    return (String) headers.get(AnypointMQHeaders.AMQ_MESSAGE_ID);
  }

  @Override
  public String getLockId() {
    return (String) headers.get(AnypointMQHeaders.AMQ_LOCK_ID);
  }

  @Override
  public int getDeliveryCount() {
    // Expects the header as a String. A missing, blank or non-numeric value yields 1. For example,
    // "3" gives 3, while "abc" or " 3" fails parseInt, is logged at debug level and gives 1.
    String deliveryCount = (String) headers.get(AnypointMQHeaders.AMQ_DELIVERY_COUNT);

    if (deliveryCount == null || deliveryCount.trim().isEmpty()) {
      return 1;
    }

    try {
      return Integer.parseInt(deliveryCount);
    } catch (NumberFormatException nfe) {
      LOGGER.debug("Failed to read message '{}' header, using default instead. Received value was: {}", AnypointMQHeaders.AMQ_DELIVERY_COUNT, deliveryCount);
    }

    return 1;
  }

  @Override
  public Optional<Integer> getDeliveryDelay() {
    // A present value that is not a decimal integer throws NumberFormatException from
    // Integer.valueOf instead of returning empty.
    if (headers.get(AnypointMQHeaders.AMQ_DELIVERY_DELAY) == null) {
      return Optional.empty();
    }

    // The builder stores the delay as a decimal string; a number is read through its text too.
    return Optional.of(Integer.valueOf(headers.get(AnypointMQHeaders.AMQ_DELIVERY_DELAY).toString()));
  }

  @Override
  public InputStream getBody() {
    return body;
  }

  @Override
  public void setBody(InputStream stream) {
    body = stream;
  }

  @Override
  public Optional<String> getMessageGroupId() {
    if (headers.get(AnypointMQHeaders.AMQ_MESSAGE_GROUP_ID) == null) {
      return Optional.empty();
    }

    return Optional.of((String)headers.get(AnypointMQHeaders.AMQ_MESSAGE_GROUP_ID));
  }

  @Override
  public Map<String, Object> getHeaders() {
    return headers;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public String getBodyAsString() {
    try {
      // Reads the stream to its end, so a later call or a read through getBody sees the stream
      // already consumed. I/O errors are rethrown as IllegalArgumentException.
      return IOUtils.toString(body, DEFAULT_BODY_CHARSET);
    } catch (IOException e) {
      throw new IllegalArgumentException("Message body cannot be converted to string:" + e.getMessage(), e);
    }
  }

  @Override
  public String getContentType() {
    return (String) properties.get(AnypointMQProperties.AMQ_MESSAGE_CONTENT_TYPE);
  }
}
