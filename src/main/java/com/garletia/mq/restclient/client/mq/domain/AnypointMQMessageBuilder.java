/*
 * Collects a body stream and header and property maps through chained calls, then wraps them in a
 * DefaultAnypointMQMessage. Every header or property write goes through addHeader or addProperty.
 * Those methods reject null names and values, accept only strings, numbers and booleans, and store
 * booleans as text. The literal header keys used here match the AnypointMQHeaders constants, so
 * the built message's getters find them.
 */
package com.garletia.mq.restclient.client.mq.domain;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Constructs new messages to be published to Anypoint MQ destination
 */
public class AnypointMQMessageBuilder {

  private InputStream body;
  /**
   * build hands these same map instances to the message, so every message built from one builder
   * shares them, and headers or properties added after build also show up in messages already
   * built.
   */
  private Map<String, Object> headers = new HashMap<>();
  private Map<String, Object> properties = new HashMap<>();


  public AnypointMQMessageBuilder withMessageId(String messageId) {
    addHeader("messageId", messageId);
    return this;
  }

  public AnypointMQMessageBuilder withDeliveryDelay(Optional<Long> deliveryDelay) {
    // An empty Optional adds nothing. A present value is narrowed to int and stored as decimal
    // text, e.g. Optional.of(1500L) becomes header "1500", which getDeliveryDelay parses back.
    deliveryDelay.ifPresent(value -> addHeader("deliveryDelay", Integer.toString(value.intValue())));
    return this;
  }

  public AnypointMQMessageBuilder withMessageGroupId(Optional<String> messageGroupId) {
    messageGroupId.ifPresent(value -> addHeader("messageGroupId", value));
    return this;
  }

  public AnypointMQMessageBuilder withLockId(String lockId) {
    addHeader("lockId", lockId);
    return this;
  }

  public AnypointMQMessageBuilder withBody(InputStream body) {
    this.body = body;
    return this;
  }

  public AnypointMQMessageBuilder withHeaders(Map<String, Object> headers) {
    // Each entry is checked by addHeader, so one bad value throws IllegalArgumentException after
    // earlier entries were already stored. An entry replaces any existing header with the same
    // key.
    headers.entrySet().stream().forEach((entry) -> addHeader(entry.getKey(), entry.getValue()));
    return this;
  }

  public AnypointMQMessageBuilder withProperties(Map<String, Object> properties) {
    properties.entrySet().stream().forEach((entry) -> addProperty(entry.getKey(), entry.getValue()));
    return this;
  }

  public AnypointMQMessageBuilder addHeader(String name, Object value) {
    Preconditions.checkArgument(name != null, "Header name can not be null");
    Preconditions.checkArgument(value != null, "Header value can not be null");
    Preconditions.checkArgument(value instanceof String || value instanceof Number || value instanceof Boolean, "Header value accept only string or number or boolean as values");
    // Booleans are stored as "true" or "false", so readers that cast header values to String get
    // text instead of failing.
    if (value instanceof Boolean) {
      headers.put(name, value.toString());
    } else {
      headers.put(name, value);
    }
    return this;
  }

  public AnypointMQMessageBuilder addProperty(String name, Object value) {
    Preconditions.checkArgument(name != null, "Property name can not be null");
    Preconditions.checkArgument(value != null, "Property value can not be null");
    Preconditions.checkArgument(value instanceof String || value instanceof Number || value instanceof Boolean, "Property value accept only string or number or boolean as values");
    if (value instanceof Boolean) {
      properties.put(name, value.toString());
    } else {
      properties.put(name, value);
    }
    return this;
  }

  /**
   * Constructs a new <code>AnypointMQMessage</code> instance with the current builder settings.
   *
   * @return new message instance
   */
  public AnypointMQMessage build() {
    return new DefaultAnypointMQMessage(body, headers, properties);
  }
}
