/*
 * Wraps another Destination and forwards each of its methods, unchanged, to that wrapped instance,
 * returning the delegate's observable or builder as is. Subclasses override only the calls they
 * want to alter and inherit plain pass-through for the rest. PreservedMessagesDestination, for
 * example, replaces receive, ack and nack, while send, modifyLockInterval, getName and
 * newMessageBuilder still go straight to the delegate.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMqMessage;
import com.garletia.mq.restclient.api.AnypointMqMessageBuilder;
import com.garletia.mq.restclient.api.CourierObservable;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.LockedMessage;
import com.garletia.mq.restclient.api.MessageIdResult;

import java.util.List;

public abstract class AbstractDestinationDelegate implements Destination
{
    /**
     * Protected so subclasses can call the wrapped destination directly, which bypasses their own
     * overrides; it is not final, so a subclass could also replace it after construction.
     */
    protected Destination delegate;

    /**
     * No null check is made here, so a null delegate only surfaces as a NullPointerException on
     * the first forwarded call.
     */
    public AbstractDestinationDelegate(Destination delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public String getName()
    {
        return delegate.getName();
    }

    @Override
    public CourierObservable<MessageIdResult> send(AnypointMqMessage message)
    {
        return delegate.send(message);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> send(List<AnypointMqMessage> messages)
    {
        return delegate.send(messages);
    }

    @Override
    public CourierObservable<List<AnypointMqMessage>> receive()
    {
        return delegate.receive();
    }

    /**
     * The three limits reach the delegate untouched; this layer applies no defaults or range
     * checks.
     */
    @Override
    public CourierObservable<List<AnypointMqMessage>> receive(int batchSize, long poolingTime, long lockTtl)
    {
        return delegate.receive(batchSize, poolingTime, lockTtl);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> ack(List<AnypointMqMessage> messages)
    {
        return delegate.ack(messages);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> nack(List<AnypointMqMessage> messages)
    {
        return delegate.nack(messages);
    }

    @Override
    public CourierObservable<MessageIdResult> ack(AnypointMqMessage message)
    {
        return delegate.ack(message);
    }

    @Override
    public CourierObservable<MessageIdResult> nack(AnypointMqMessage message)
    {
        return delegate.nack(message);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMqMessage> messages, int lockInterval)
    {
        return delegate.modifyLockInterval(messages, lockInterval);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages)
    {
        return delegate.modifyLockInterval(lockedMessages);
    }

    @Override
    public AnypointMqMessageBuilder newMessageBuilder()
    {
        return delegate.newMessageBuilder();
    }
}
