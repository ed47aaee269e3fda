/*
 * Wraps another Destination so that receive calls are answered from a Prefetcher, while every
 * other operation is forwarded unchanged to the delegate. Both fields are set once in the
 * constructor and never reassigned here, so sending, acknowledging and lock changes never involve
 * the prefetcher.
 */
package com.garletia.mq.restclient.impl;

import com.garletia.mq.restclient.api.AnypointMQMessage;
import com.garletia.mq.restclient.api.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.api.CourierObservable;
import com.garletia.mq.restclient.api.Destination;
import com.garletia.mq.restclient.api.Lock;
import com.garletia.mq.restclient.api.LockedMessage;
import com.garletia.mq.restclient.api.MessageIdResult;
import com.garletia.mq.restclient.internal.Prefetcher;

import java.util.List;

public class PrefetchedDestination implements Destination {

    private Destination delegate;
    private Prefetcher prefetcher;

    public PrefetchedDestination(Destination destination, Prefetcher prefetcher) {
        this.delegate = destination;
        this.prefetcher = prefetcher;
    }

    @Override
    public CourierObservable<List<AnypointMQMessage>> receive() {
        // toList gathers the prefetched items into the single List value that this receive yields.
        return new DefaultCourierObservable<>(prefetcher.get().toList());
    }

    @Override
    public CourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl) {
        // The batch size, polling time and lock TTL arguments are ignored, so the result is the
        // same as calling receive().
        return receive();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public CourierObservable<MessageIdResult> send(AnypointMQMessage message) {
        return delegate.send(message);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> send(List<AnypointMQMessage> messages) {
        return delegate.send(messages);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> ack(List<Lock> locks) {
        return delegate.ack(locks);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> nack(List<Lock> locks) {
        return delegate.nack(locks);
    }

    @Override
    public CourierObservable<MessageIdResult> ack(Lock lock) {
        return delegate.ack(lock);
    }

    @Override
    public CourierObservable<MessageIdResult> nack(Lock lock) {
        return delegate.nack(lock);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<AnypointMQMessage> messages, int lockInterval) {
        return delegate.modifyLockInterval(messages, lockInterval);
    }

    @Override
    public CourierObservable<List<MessageIdResult>> modifyLockInterval(List<LockedMessage> lockedMessages) {
        return delegate.modifyLockInterval(lockedMessages);
    }

    @Override
    public AnypointMQMessageBuilder newMessageBuilder() {
        return delegate.newMessageBuilder();
    }

}
