/*
 * Holds a received message's body text and its header and property maps; the id, lock id and
 * delivery count are read from header entries. Both maps must be non-null, while the body may be
 * null.
 */
package com.garletia.mq.restclient.internal;

import static com.google.common.base.Preconditions.checkArgument;

import com.garletia.mq.restclient.api.AnypointMqMessage;

import java.util.Map;

public final class DefaultAnypointMqMessage implements AnypointMqMessage
{

    private final String body;
    private final Map<String, String> headers;
    private final Map<String, String> properties;

    public DefaultAnypointMqMessage(String body, Map<String, String> headers, Map<String, String> properties) {
        checkArgument(headers != null, "Headers map cannot be null");
        checkArgument(properties != null, "Properties map cannot be null");

        this.body = body;
        // The maps are stored and later returned as given, not copied, so changes the caller makes
        // afterwards show through.
        this.headers = headers;
        this.properties = properties;
    }

    @Override
    public String getId() {
        return headers.get("messageId");
    }

    @Override
    public String getLockId() {
        return headers.get("lockId");
    }

    @Override
    public int getDeliveryCount() {
        return Utils.toInt(headers.get("deliveryCount"), 1);
    }

    @Override
    public byte[] getBody() {
        // Encodes the string again on every call, returning a new array each time; a null body
        // gives null.
        return body != null ? body.getBytes(DEFAULT_BODY_CHARSET) : null;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public String getBodyAsString() {
        return body;
    }

}
