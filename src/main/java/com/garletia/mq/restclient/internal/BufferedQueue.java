package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import java.util.concurrent.TimeUnit;

/**
 * Buffer of received messages: take blocks while it is empty, and poll waits at most the given
 * timeout, then returns null when nothing arrived.
 */
public interface BufferedQueue {

    /**
     * Take an element from the queue.
     * If the queue is empty this call blocks until an element is available.
     *
     * @return the next element in the queue.
     */
    AnypointMQMessage take();

    /**
     * Poll if an element is available within the given timeout.
     *
     * @return An element if available, null otherwise.
     */
    AnypointMQMessage poll(long timeout, TimeUnit unit);

    /**
     * Add a new message
     *
     * @param message new message
     */
    void add(AnypointMQMessage message);

    /**
     * Clears all elements in the queue.
     */
    void clear();

    /**
     * Returns the current queue size.
     */
    int size();
}
