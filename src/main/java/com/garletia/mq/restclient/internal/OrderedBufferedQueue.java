package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.api.AnypointMqMessage;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * This class is responsible for storing the messages on a buffered queue
 * for processing. It leverages on a priority queue to keep the messages
 * sorted. The current implementation does nothing (it is a dummy
 * implementation)
 */
public class OrderedBufferedQueue implements BufferedQueue
{

    private final static int INITIAL_CAPACITY = 10;

    /**
     * PriorityBlockingQueue is unbounded, so INITIAL_CAPACITY only sets the starting array size
     * and add never blocks or rejects for lack of room.
     */
    private final PriorityBlockingQueue<AnypointMqMessage> bufferQueue =
        new PriorityBlockingQueue<AnypointMqMessage>(INITIAL_CAPACITY,
            new Comparator<AnypointMqMessage>()
            {
                @Override
                public int compare(AnypointMqMessage o1, AnypointMqMessage o2)
                {
                    // TODO: This dummy implementation returns always 0.
                    // We need to implement the ordering criteria
                    return 0;
                }
            });

    private String lastRetrievedMessage;

    /**
     * Adds a new message to the buffered queue
     *
     * @param message Message to be added
     */
    @Override
    public void add(AnypointMqMessage message)
    {
        // PriorityBlockingQueue throws NullPointerException for a null message.
        this.bufferQueue.add(message);
    }

    /**
     * Returns the next message that should be processed
     * from the ordered queue. If the next message is not the
     * expected message, the method does not return
     * anything.
     *
     * @return Next message to be processed or null if either
     * there's no message in the queue or it's not the next
     * message in the order.
     */
    @Override
    public AnypointMqMessage take()
    {
        // poll returns null at once on an empty queue instead of waiting, so take never blocks.
        AnypointMqMessage message = this.bufferQueue.poll();
        if (message == null)
        {
            return null;
        }

        // Between poll and the re-add below, other threads can see the queue without this message,
        // so size may briefly be one lower.
        if (isExpectedNextMessage(message))
        {
            this.lastRetrievedMessage = message.getId();
            return message;
        }
        else
        {
            // re-add the message to the buffer
            // as it's not the expected one
            this.bufferQueue.add(message);
        }
        // Null here means either an empty buffer or a message put back for later.
        return null;
    }

    /**
     * Determines if the received message is the next expected
     * message to be processed, based on the message order
     * criteria.
     *
     * @param message Message to be checked
     * @return True if its the next message to be processed
     *         according to the order criteria.
     */
    private boolean isExpectedNextMessage(AnypointMqMessage message)
    {
        // TODO: This dummy implementation always returns true.
        // We need to implement the appropriate order criteria
        return true;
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
