/*
 * Unbounded FIFO buffer of messages over a LinkedBlockingQueue. take never blocks and returns null
 * when empty. poll waits up to the timeout and returns null on timeout or interrupt, so callers
 * test for null in both cases.
 */
package com.garletia.mq.restclient.internal.impl;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.internal.BufferedQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Very simple BufferedQueue implementation backed by a LinkedBlockingQueue
 *
 */
public class SimpleBufferedQueue implements BufferedQueue {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleBufferedQueue.class);

    private final BlockingQueue<AnypointMQMessage> bufferQueue = new LinkedBlockingQueue<>();

    @Override
    public void add(AnypointMQMessage message) {
        LOGGER.debug("Adding message '{}'", message.getMessageId());
        bufferQueue.add(message);
    }

    @Override
    public AnypointMQMessage take() {
        LOGGER.debug("Taking message from buffer");
        // A null result on an empty queue is what ends the drain loops in the prefetcher.
        return bufferQueue.poll();
    }

    @Override
    public AnypointMQMessage poll(long timeout, TimeUnit unit) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Polling message from buffer with timeout of {} MILLIS", unit.toMillis(timeout));
        }
        try {
            return bufferQueue.poll(timeout, unit);
        } catch (InterruptedException e) {
            // An interrupt is reported like a timeout, as null.
            return null;
        }
    }

    @Override
    public void clear() {
        // Drops every buffered message without touching any preserver entries.
        bufferQueue.clear();
    }

    @Override
    public int size() {
        return bufferQueue.size();
    }
}
