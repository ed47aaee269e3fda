/*
 * Serves receives from a Prefetcher and passes every other operation unchanged to the wrapped
 * Destination. Sends, acks, nacks and lock changes therefore reach the delegate directly, while
 * reading comes from the prefetcher. The delegate and the prefetcher are set once in the
 * constructor and never replaced.
 */
package com.garletia.mq.restclient.internal;

import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessage;
import com.garletia.mq.restclient.client.mq.domain.AnypointMQMessageBuilder;
import com.garletia.mq.restclient.client.mq.domain.Lock;
import com.garletia.mq.restclient.client.mq.domain.MessageIdResult;

import java.util.List;

/**
 * A Destination implementation for Anypoint MQ that receives messages from a {@link Prefetcher}
 * and delegates every other operation to another Destination.
 */
public class PrefetchedDestination implements Destination {
    private Destination delegate;
    private Prefetcher prefetcher;

    public PrefetchedDestination(Destination destination, Prefetcher prefetcher) {
        this.delegate = destination;
        this.prefetcher = prefetcher;
    }

    @Override
    public CourierObservable<List<AnypointMQMessage>> receive() {
        // toList() gathers everything the prefetcher's observable emits into one list once it
        // completes, so single() in DefaultCourierObservable sees one item. A prefetch that emits
        // nothing gives an empty list.
        return new DefaultCourierObservable<>(prefetcher.get().toList());
    }

    @Override
    public CourierObservable<List<AnypointMQMessage>> receive(int batchSize, long pollingTime, long lockTtl) {
        // The batch size, polling time and lock TTL arguments are not used; how many messages come
        // back and how they are locked depends on the prefetcher.
        return receive();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public CourierObservable<MessageIdResult> send(AnypointMQMessage message) {
        // Sends go straight to the delegate and never touch the prefetcher.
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
