package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import java.util.List;

/**
 * Keeps message locks alive until they are removed, and reports the ones that lapsed.
 */
public interface MessagePreserver {

    void add(AnypointMQMessage message, long ttl);

    void add(List<AnypointMQMessage> message, long ttl);

    boolean remove(String messageId);

    boolean isExpired(String messageId);

    /**
     * Stops keeping locks alive; no message is added after this.
     */
    void stop();
}
