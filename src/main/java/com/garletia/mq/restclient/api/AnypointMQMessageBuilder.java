/*
 * Collects a body and two string maps through chained calls that each return this same builder,
 * then build passes them to DefaultAnypointMQMessage. Every specialised header method goes through
 * addHeader, so message id, lock id, delay and group id all get the same null checks. A later
 * value for a key replaces the earlier one.
 */
package com.garletia.mq.restclient.api;

import static com.google.common.base.Preconditions.checkArgument;

import com.garletia.mq.restclient.api.AnypointMQMessage.Headers;
import com.garletia.mq.restclient.internal.DefaultAnypointMQMessage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class AnypointMQMessageBuilder {

	private InputStream body;

	private Map<String, String> headers = new HashMap<>();

	private Map<String, String> properties = new HashMap<>();

	public AnypointMQMessageBuilder withMessageId(String messageId) {
		this.addHeader(Headers.AMQ_MESSAGE_ID, messageId);
		return this;
	}

	public AnypointMQMessageBuilder withDeliveryDelay(Optional<Long> deliveryDelay) {
		// An absent delay adds no header; a present Long is cast to int and written as decimal
		// text, so 1500L becomes the header value "1500".
		deliveryDelay.ifPresent(ms -> this.addHeader(Headers.AMQ_DELIVERY_DELAY, Integer.toString(ms.intValue())));
		return this;
	}

	public AnypointMQMessageBuilder withMessageGroupId(Optional<String> messageGroupId) {
		messageGroupId.ifPresent(groupId -> this.addHeader(Headers.AMQ_MESSAGE_GROUP_ID, groupId));
		return this;
	}

	public AnypointMQMessageBuilder withLockId(String lockId) {
		this.addHeader(Headers.AMQ_LOCK_ID, lockId);
		return this;
	}

	public AnypointMQMessageBuilder withBody(InputStream body) {
		this.body = body;
		return this;
	}

	public AnypointMQMessageBuilder withHeaders(Map<String, String> values) {
		// Each entry goes through addHeader, so a null key or value throws
		// IllegalArgumentException partway through, after earlier entries have already been
		// stored.
		values.entrySet().stream().forEach(e -> addHeader(e.getKey(), e.getValue()));
		return this;
	}

	public AnypointMQMessageBuilder withProperties(Map<String, String> values) {
		values.entrySet().stream().forEach(e -> addProperty(e.getKey(), e.getValue()));
		return this;
	}

	public AnypointMQMessageBuilder addHeader(String name, String value) {
		// Guava's checkArgument throws IllegalArgumentException with this message when the
		// condition is false.
		checkArgument(name != null, "Header name can not be null");
		checkArgument(value != null, "Header value can not be null");
		headers.put(name, value);
		return this;
	}

	public AnypointMQMessageBuilder addProperty(String name, String value) {
		checkArgument(name != null, "Property name can not be null");
		checkArgument(value != null, "Property value can not be null");
		properties.put(name, value);
		return this;
	}

	/**
	 * Hands over this builder's current body and map fields; the body stays null if withBody was
	 * never called.
	 */
	public AnypointMQMessage build() {
		return new DefaultAnypointMQMessage(body, headers, properties);
	}
}
