/*
 * Unbounded FIFO buffer of messages backed by a LinkedBlockingQueue, where take() never blocks and
 * poll() waits up to a timeout.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleBufferedQueue implements BufferedQueue
{

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleBufferedQueue.class);

    private final BlockingQueue<AnypointMQMessage> bufferQueue;

    public SimpleBufferedQueue()
    {
        this.bufferQueue = new LinkedBlockingQueue<>();
    }

    @Override
    public void add(AnypointMQMessage message)
    {
        LOGGER.debug("Adding message '{}'", message.getMessageId());
        // add on an unbounded LinkedBlockingQueue does not fail for capacity.
        this.bufferQueue.add(message);
    }

    @Override
    public AnypointMQMessage take()
    {
        LOGGER.debug("Taking message from buffer");
        // Non-blocking despite its name: returns null at once when the buffer is empty.
        return this.bufferQueue.poll();
    }

    @Override
    public AnypointMQMessage poll(long timeout, TimeUnit unit)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Polling message from buffer with timeout of {} MILLIS", unit.toMillis(timeout));
        }
        try
        {
            return this.bufferQueue.poll(timeout, unit);
        }
        catch (InterruptedException e)
        {
            // Polling throws this after clearing the thread's interrupt flag; here it is swallowed
            // and returns null, which callers treat like a timeout.
            return null;
        }
    }

    @Override
    public void clear()
    {
        this.bufferQueue.clear();
    }

    @Override
    public int size()
    {
        return this.bufferQueue.size();
    }
}
