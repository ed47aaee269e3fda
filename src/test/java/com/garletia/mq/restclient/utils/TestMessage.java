/*
 * A test message with a fixed id whose body is the stream passed in; every other attribute reports
 * a constant default, and the setters ignore their input.
 */
package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

/**
 * An implementation for an AnypointMQMessage to be used by tests.
 */
public class TestMessage implements AnypointMQMessage {

    private String id;
    private InputStream body;

    public TestMessage(String id, InputStream body) {
        this.id = id;
        this.body = body;
    }

    public boolean getPublishedToFallback() {
        return false;
    }
    public void setPublishedToFallback(boolean publishedToFallback) {

    }

    public InputStream getBody() {
        return body;
    }

    public void setBody(InputStream stream) {

    }

    @Override
    public String getBodyAsString() {
        try {
            // Reads the stream to its end using the interface's default charset, so a second call
            // gets only what is left, which is nothing once the first call has read it all.
            return IOUtils.toString(body, DEFAULT_BODY_CHARSET);
        } catch (IOException e) {
            // The IOException is turned into an unchecked one that carries only its message text,
            // so tests need no throws clause.
            throw new IllegalArgumentException("Message body cannot be converted to string:" + e.getMessage());
        }
    }

    @Override
    public Map<String, Object> getHeaders() {
        return null;
    }

    @Override
    public Map<String, Object> getProperties() {
        return null;
    }

    @Override
    public String getMessageId() {
        return id;
    }

    public String getLockId() {
        return null;
    }

    public int getDeliveryCount() {
        return 0;
    }

    public String getContentType() {
        return null;
    }

    public Optional<String> getMessageGroupId() {
        return null;
    }

    public Optional<Integer> getDeliveryDelay() {
        return null;
    }
}
