/*
 * Describes a queued message as a body, readable as a stream or a string, plus two string maps for
 * headers and properties, with typed getters for common entries. The nested constant interfaces
 * give the map names and the keys under which the builder stores the message id, lock id, delivery
 * delay and group id.
 */
package com.garletia.mq.restclient.api;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

public interface AnypointMQMessage {

	/**
	 * UTF-8 is the charset named by this constant.
	 */
	public static final Charset DEFAULT_BODY_CHARSET = StandardCharsets.UTF_8;

	public interface Headers {

		public static final String MAP_NAME = "headers";
		public static final String AMQ_LOCK_ID = "lockId";
		public static final String AMQ_DELIVERY_COUNT = "deliveryCount";
		public static final String AMQ_MESSAGE_ID = "messageId";
		public static final String AMQ_DELIVERY_DELAY = "deliveryDelay";
		public static final String AMQ_MESSAGE_GROUP_ID = "messageGroupId";

	}

	public interface Properties {

		public static final String MAP_NAME = "properties";
		public static final String AMQ_MESSAGE_CONTENT_TYPE = "contentType";

	}

	InputStream getBody();

	String getBodyAsString();

	Map<String, String> getHeaders();

	Map<String, String> getProperties();

	String getMessageId();

	String getLockId();

	int getDeliveryCount();

	String getContentType();

	Optional<Integer> getDeliveryDelay();

	Optional<String> getMessageGroupId();

}
